package com.renlerel.vidifeed;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportActivity extends AppCompatActivity {
    App app;
    EditText reasonText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);
        app = App.getInstance();

        reasonText = (EditText) findViewById(R.id.reason);
        findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String reason = reasonText.getText().toString().trim();
                if (reason.isEmpty()) {
                    Toast.makeText(ReportActivity.this, "Please enter a reason", Toast.LENGTH_SHORT).show();
                    return;
                }
                view.setEnabled(false);
                sendReport(reason);
            }
        });
    }

    void sendReport(final String reason) {
        StringRequest request = new StringRequest(Request.Method.POST, app.getBaseUrl() + "api/report.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        boolean sent = false;
                        try {
                            sent = new JSONObject(response).getString("status").equals("success");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        Toast.makeText(getApplicationContext(), sent ? "Report sent" : "Report failed", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                Toast.makeText(getApplicationContext(), "Report failed", Toast.LENGTH_SHORT).show();
                finish();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("key", app.getSignatureHash());
                params.put("package", app.getPackageName());
                params.put("id", getIntent().getStringExtra("vid"));
                params.put("reason", reason);
                params.put("email", app.getPrefs().getString("email", ""));
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(18000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        app.addToRequestQueue(request);
    }
}
