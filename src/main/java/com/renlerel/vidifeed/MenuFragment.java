/*
 * Builds the menu screen, where each row starts an action: a notification preferences dialog,
 * store and publisher pages, a feedback email, video upload, legal pages and app sharing. Every
 * click handler first logs a named event through the App instance, then acts. The notification
 * dialog edits a local array and writes it to shared preferences and OneSignal tags only on Save.
 * Upload opens the upload screen when the stored login flag is true and the login screen
 * otherwise. A banner ad is shown in a container each time the fragment becomes visible to the
 * user.
 */
package com.renlerel.vidifeed;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.onesignal.OneSignal;

import java.util.Arrays;
import java.util.List;

public class MenuFragment extends Fragment {
	
	/**
	 * Set in onCreate, which runs before onCreateView reads preferences from it.
	 */
	App app;
	
	/**
	 * Null until onCreateView runs; setUserVisibleHint fills it with a banner.
	 */
	private RelativeLayout bannerContainer;
	
	SharedPreferences prefs;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		app = App.getInstance();
		
	}	
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fragment_menu, container, false);
		
		prefs = app.getPrefs();

		//notification settings
		view.findViewById(R.id.notification).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				app.logEvent("Notification Setting");
				
				// Any failure while building or showing the dialog is printed and no dialog
				// appears.
				try{					
					
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
					builder.setIcon(R.mipmap.ic_launcher);
					builder.setTitle("Notification Settings");
					
					//list of items
					String[] items = new String[]{
							"Daily Notification","Festival Notification"
					};
					
					//item enabled
					final boolean [] checked = new boolean[]{
							prefs.getBoolean("daily_noti", true),
							prefs.getBoolean("festival_noti", true),
					};
					
					List<String> itemList = Arrays.asList(items);
					
					builder.setMultiChoiceItems(items, checked, new DialogInterface.OnMultiChoiceClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which, boolean isChecked) {
							// Only the local array changes here; nothing is saved until Save, and
							// Cancel discards the edits.
							checked[which] = isChecked;
						}
					});
					
					// Tapping outside does not close the dialog, so the user must choose Save or
					// Cancel.
					builder.setCancelable(false);
					
					builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) { 
							//save the values
							SharedPreferences.Editor editor = prefs.edit();
							editor.putBoolean("daily_noti", checked[0]);
							editor.putBoolean("festival_noti", checked[1]);
							// commit writes the preferences synchronously before the tags are
							// sent.
							editor.commit();
							
							// Sent as the strings "true" or "false", so the push service holds the
							// same choices as the local preferences.
							OneSignal.sendTag("daily_noti", checked[0]+"");
							OneSignal.sendTag("festival_noti", checked[1]+"");
						}
					});
					
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) { 

						}
					});
					
					builder.create().show();
				}
				catch(Exception e){
					e.printStackTrace();
				}	
			}
		});
		
		//rate app
		(view.findViewById(R.id.rate)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				app.logEvent("Rate App");
				
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.renlerel.vidifeed"));
				startActivity(intent);
			}
		});		
		
		(view.findViewById(R.id.moreapps)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				app.logEvent("More Apps");
				
				try{
					// If no app handles the market link, starting it throws; the catch prints the
					// error and nothing opens.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Example+Studio"));
					startActivity(intent);	
				}
				catch(Exception e){
					e.printStackTrace();
				}
				
			}
		});
		
		(view.findViewById(R.id.suggestion)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				app.logEvent("Suggestion");
				
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
				builder.setTitle("Suggestions!")
				.setMessage("Do you have Suggestions for us?")       
				.setPositiveButton("Mail us", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						// SENDTO with a mailto URI limits the chooser to email apps.
						Intent sendIntent = new Intent(Intent.ACTION_SENDTO,
								Uri.fromParts("mailto", "feedback@mail.example", null));
						sendIntent.putExtra(Intent.EXTRA_SUBJECT, "VidiFeed Suggestion");
						sendIntent.putExtra(Intent.EXTRA_TEXT, "");
						startActivity(Intent.createChooser(sendIntent, "Send email..."));
					}
				})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						//canceled.
					}
				})
				.setIcon(android.R.drawable.ic_dialog_info)
				.show();
			}
		});
		
		//upload videos
		(view.findViewById(R.id.upload_videos)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				app.logEvent("Upload Videos Menu");
				
				// The stored "login" flag decides which screen opens; the login screen is started
				// for a result with request code 6.
				if(prefs.getBoolean("login", false)){
					Intent intent = new Intent(getActivity(), UploadActivity.class);
					startActivity(intent);
				}
				else{
					Intent intent = new Intent(getActivity(), LoginActivity.class);
					startActivityForResult(intent, 6);
				}
				
			}
		});
		
		//DMCA
		(view.findViewById(R.id.dmca_copyright)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				app.logEvent("DMCA Policy");
				
				// LegalActivity gets the page title and the address to load as extras; the privacy
				// row below does the same.
				Intent intent = new Intent(getActivity(), LegalActivity.class);
				intent.putExtra("title", "DMCA Policy");
				intent.putExtra("url", "http://www.publisher.example/policy/vidifeed-dmca.html");
				startActivity(intent);
			}
		});
		
		//privacy policy
		(view.findViewById(R.id.privacy_policy)).setOnClickListener(new View.OnClickListener() {
					
			@Override
			public void onClick(View arg0) {
				
				app.logEvent("Privacy Policy");
				
				Intent intent = new Intent(getActivity(), LegalActivity.class);
				intent.putExtra("title", "Privacy Policy");
				intent.putExtra("url", "http://www.publisher.example/policy/vidifeed-policy.html");
				startActivity(intent);
			}
		});
		
		
		//share app
		(view.findViewById(R.id.shareapp)).setOnClickListener(new View.OnClickListener() {
					
			@Override
			public void onClick(View arg0) {
				
				app.logEvent("Share App");
				
				Intent i = new Intent();
				// A plain-text share lets the user pick any app that accepts text.
				i.setAction(Intent.ACTION_SEND);
				i.putExtra(Intent.EXTRA_TEXT, "VidiFeed - Check this awesome app for Video Status\nhttps://play.google.com/store/apps/details?id=com.renlerel.vidifeed");
				i.setType("text/plain");
				startActivity(i);
			}
		});
		
		//banner container
		bannerContainer = (RelativeLayout) view.findViewById(R.id.banner_container);

		return view;
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		
		// The visibility hint can arrive before the fragment is attached, when there is no
		// activity or banner container yet. A new AdManager is made each time it becomes visible.
		if(isAdded()){
			if(isVisibleToUser){
				AdManager adManager = new AdManager(getActivity());
				adManager.showBanner(bannerContainer);
			}
		}
	}
}
