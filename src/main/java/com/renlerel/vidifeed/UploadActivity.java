package com.renlerel.vidifeed;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class UploadActivity extends AppCompatActivity {
    static final int PICK_VIDEO = 1;
    App app;
    EditText titleText;
    TextView chosenText;
    Button uploadButton;
    Uri videoUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload);
        app = App.getInstance();

        titleText = (EditText) findViewById(R.id.title);
        chosenText = (TextView) findViewById(R.id.chosen);
        uploadButton = (Button) findViewById(R.id.upload);

        findViewById(R.id.pick).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("video/*");
                startActivityForResult(intent, PICK_VIDEO);
            }
        });

        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String title = titleText.getText().toString().trim();
                if (title.isEmpty()) {
                    Toast.makeText(UploadActivity.this, "Please enter a title", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (videoUri == null) {
                    Toast.makeText(UploadActivity.this, "Please choose a video", Toast.LENGTH_SHORT).show();
                    return;
                }
                new UploadTask(title, videoUri).execute();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_VIDEO && resultCode == RESULT_OK && data != null && data.getData() != null) {
            videoUri = data.getData();
            chosenText.setText(videoUri.getLastPathSegment());
        }
    }

    /**
     * Posts title, email, name and the video file as multipart/form-data; the result is the answer's text, or null.
     */
    class UploadTask extends AsyncTask<Void, Void, String> {
        String title, email, name, key, pkg, url;
        Uri uri;

        UploadTask(String title, Uri uri) {
            SharedPreferences prefs = app.getPrefs();
            this.title = title;
            this.uri = uri;
            email = prefs.getString("email", "");
            name = prefs.getString("name", "");
            key = app.getSignatureHash();
            pkg = app.getPackageName();
            url = app.getBaseUrl() + "api/upload.php";
        }

        @Override
        protected void onPreExecute() {
            uploadButton.setEnabled(false);
            Toast.makeText(UploadActivity.this, "Uploading...", Toast.LENGTH_SHORT).show();
        }

        @Override
        protected String doInBackground(Void... params) {
            String boundary = "----vidifeed" + System.currentTimeMillis();
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setChunkedStreamingMode(0);
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

                DataOutputStream out = new DataOutputStream(conn.getOutputStream());
                writeField(out, boundary, "key", key);
                writeField(out, boundary, "package", pkg);
                writeField(out, boundary, "title", title);
                writeField(out, boundary, "email", email);
                writeField(out, boundary, "name", name);

                String type = getContentResolver().getType(uri);
                out.writeBytes("--" + boundary + "\r\n");
                out.writeBytes("Content-Disposition: form-data; name=\"video\"; filename=\"" + uri.getLastPathSegment() + "\"\r\n");
                out.writeBytes("Content-Type: " + (type != null ? type : "video/mp4") + "\r\n\r\n");
                InputStream in = getContentResolver().openInputStream(uri);
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                in.close();
                out.writeBytes("\r\n--" + boundary + "--\r\n");
                out.close();

                InputStream answer = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                while ((read = answer.read(buffer)) != -1) {
                    text.write(buffer, 0, read);
                }
                answer.close();
                return text.toString("UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            } finally {
                if (conn != null)
                    conn.disconnect();
            }
        }

        void writeField(DataOutputStream out, String boundary, String field, String value) throws IOException {
            out.writeBytes("--" + boundary + "\r\n");
            out.writeBytes("Content-Disposition: form-data; name=\"" + field + "\"\r\n\r\n");
            out.write(value.getBytes("UTF-8"));
            out.writeBytes("\r\n");
        }

        @Override
        protected void onPostExecute(String result) {
            uploadButton.setEnabled(true);
            boolean uploaded = false;
            try {
                uploaded = new JSONObject(result).getString("status").equals("success");
            } catch (Exception e) {
                e.printStackTrace();
            }
            Toast.makeText(getApplicationContext(), uploaded ? "Video uploaded" : "Upload failed", Toast.LENGTH_SHORT).show();
        }
    }
}
