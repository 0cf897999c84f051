package com.renlerel.vidifeed;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serves a prebuilt SQLite file bundled in assets as vidifeed.db. The helper's schema version
 * stays 1, and a separate "version" preference decides when the bundled copy is written again.
 */
public class DatabaseHelper extends SQLiteOpenHelper{
	 
    private static String DATABASE_NAME = "vidifeed.db";
    
    private static String TAG = "DataBaseHelper";
  
    private static String databasePath = "";
    private SQLiteDatabase database; 
  
    private final Context context;
    
    private SharedPreferences prefs;
  
    /**
     * Constructor
     * Takes and keeps a reference of the passed context in order to access to the application assets and resources.
     */
    public DatabaseHelper(Context context) {
  
    	super(context, DATABASE_NAME, null, 1);

    	// Both paths end in a slash because the file name is appended directly to them.
    	if (Build.VERSION.SDK_INT >= 17) {
    	    databasePath = context.getApplicationInfo().dataDir + "/databases/";
    	}
    	else {
    	    databasePath = "/data/data/" + context.getPackageName() + "/databases/";
    	}
    	
    	this.context = context;
    	prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }	
  
  /**
    * Creates a empty database on the system and rewrites it with your own database information
    * */
    public void initializeDatabase() throws IOException {

    	boolean dbExist = databaseExists(); //check if the database exists
	    if(dbExist){
	    	
	    	Log.d("", "version code="+this.getReadableDatabase().getVersion());
	    	// The handle opened for the log is released, so a recopy never overwrites an open file.
	    	this.close();
	    	//copy the  database to override the existing one.
	    	if(prefs.getInt("version", 1) != 2){
	    		// A stored version other than 2 triggers a recopy. The default of 1 treats a
	    		// missing key as outdated.
	    		copyDatabaseFromAssets();
	    		// Set only after the copy returns; an IOException skips this, so the next call
	    		// retries.
	    		prefs.edit().putInt("version", 2).commit();
	    	}
	    }
	 
    	if(!dbExist){
	    	//save the current version
	    	prefs.edit().putInt("version", 2).commit();
		    // Opening through the helper creates the databases folder and an empty file, so the
		    // FileOutputStream has a directory to write into. Closing releases the handle before
		    // the copy overwrites it.
		    getReadableDatabase();	
	        this.close();
	        try {
	    		copyDatabaseFromAssets();
	    		Log.e(TAG, "createDatabase database created");
	    	} catch (IOException mIOException) {
	    		throw new Error("ErrorCopyingDataBase");
	    	}
		}
	}
 
    /**
     * Check if the database already exist
     * @return TRUE if it exists, FALSE if not
     */
    private boolean databaseExists() {
     
    	File file = new File(databasePath + DATABASE_NAME);
    	return file.exists();
    }
  
    /**
     * Copies your database from your app assets-folder to the just created empty database in the system database-folder
     * */
    private void copyDatabaseFromAssets() throws IOException{
    	
    	InputStream mInput = context.getAssets().open(DATABASE_NAME);

		String outFileName = databasePath + DATABASE_NAME;
		
		OutputStream mOutput = new FileOutputStream(outFileName);
		byte[] mBuffer = new byte[1024];//1k buffer
		int mLength;
		while ((mLength = mInput.read(mBuffer))>0)
		{
			mOutput.write(mBuffer, 0, mLength);
		}
		mOutput.flush();
		mOutput.close();
		mInput.close();
    }
  
    public boolean openDatabase() throws SQLException {
    	
    	String path = databasePath + DATABASE_NAME;
    	// CREATE_IF_NECESSARY turns a missing file into a new empty database instead of failing.
    	database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.CREATE_IF_NECESSARY);
    	return database != null;
    }
  
    @Override
	public synchronized void close() {

    	if(database != null)
    		database.close();

    	super.close();
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d("","onupgrade");
		
    	// With the file gone, initializeDatabase takes the not-exists branch and copies a fresh
    	// file.
    	File file = new File(databasePath + DATABASE_NAME);
    	file.delete();		
    	try {
			initializeDatabase();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}     
}
