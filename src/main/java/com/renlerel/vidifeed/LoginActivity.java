package com.renlerel.vidifeed;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Local sign-in: keeps the name and email in the preferences and sets "login".
 */
public class LoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        final EditText nameText = (EditText) findViewById(R.id.name);
        final EditText emailText = (EditText) findViewById(R.id.email);

        findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String name = nameText.getText().toString().trim();
                String email = emailText.getText().toString().trim();
                if (name.isEmpty() || email.isEmpty()) {
                    Toast.makeText(LoginActivity.this, "Please enter your name and email", Toast.LENGTH_SHORT).show();
                    return;
                }
                SharedPreferences.Editor editor = App.getInstance().getPrefs().edit();
                editor.putString("name", name);
                editor.putString("email", email);
                editor.putBoolean("login", true);
                editor.commit();
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
