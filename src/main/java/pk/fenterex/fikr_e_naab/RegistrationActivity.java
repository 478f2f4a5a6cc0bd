/*
 * Collects a name, education and address for the phone number passed in the launching intent and
 * submits them as a new account. onCreate binds the views, builds a UserService tied to this
 * activity and hooks the button to register. register checks the name, packs the fields into a
 * string map and runs UserService.createAccount on a background task while a loader view is shown.
 * The returned string decides whether MainActivity opens with a toast message or an error dialog
 * is shown through the same service.
 */
package pk.fenterex.fikr_e_naab;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;

import java.util.HashMap;
import java.util.Map;

public class RegistrationActivity extends AppCompatActivity {
    Button proceedButton;
    EditText nameText, edText, addrText;

    String phoneNumber;
    UserService service;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);

        proceedButton = findViewById(R.id.reg_button);
        nameText = findViewById(R.id.reg_val_name);
        edText = findViewById(R.id.reg_val_ed);
        addrText = findViewById(R.id.reg_val_addr);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("Registration");
        actionBar.setDisplayHomeAsUpEnabled(true);

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // The number comes from the "phone" extra; if it is absent this stays null and is sent
        // that way in the "phn" field.
        phoneNumber = getIntent().getStringExtra("phone");

        service = new UserService(this);
        setPhoneNumber();

        proceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register();
            }
        });
    }

    /**
     * Parses the stored number with region code "pk"; the parsed result is not kept, and any
     * exception is only printed, so onCreate always goes on.
     */
    protected void setPhoneNumber() {
        try {
            PhoneNumberUtil instance = PhoneNumberUtil.createInstance(this);
            instance.parse(phoneNumber, "pk");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void register() {
        // Only plain spaces are stripped, so a name of "   " becomes length 0 and is rejected,
        // while tabs or newlines still count as content.
        if (nameText.getText().toString().replace(" ", "").length() == 0) {
            service.showDialog("Error", "Please enter you name.", "", "Cancel", null, null);
        } else {
            // Final because the anonymous task below reads it from another thread.
            final Map<String, String> data = new HashMap<>();

            data.put("phn", phoneNumber);
            data.put("name", nameText.getText().toString());
            data.put("education", edText.getText().toString());
            data.put("address", addrText.getText().toString());

            // Captured as final so onPostExecute can hide it once the request returns.
            final View loader = findViewById(R.id.reg_loader);
            loader.setVisibility(View.VISIBLE);
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    // Runs off the main thread, and the string that createAccount returns is
                    // handed to onPostExecute.
                    return service.createAccount(data);
                }

                @Override
                protected void onPostExecute(String s) {
                    // The loader is hidden before branching, so both the success and error paths
                    // clear it.
                    loader.setVisibility(View.GONE);
                    if (s == "") {
                        Intent intent = new Intent(RegistrationActivity.this, MainActivity.class);
                        intent.putExtra("toast", "You are successfully registered");
                        startActivity(intent);
                    } else {
                        service.showDialog("Error", s, "", "Cancel", null, null);
                    }
                }
            }.execute();
        }
    }
}
