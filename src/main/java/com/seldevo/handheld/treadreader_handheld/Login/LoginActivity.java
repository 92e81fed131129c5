/*
 * Signs the user in and out of a cloud account and starts scan uploads, all through the shared
 * CloudUploader singleton. On create it wires the buttons, then asks the server who is signed in.
 * Both forms stay hidden until that answer arrives. The answer then shows either the login form or
 * the signed-in form with the account email. After a login, success is judged by whether an email
 * is now stored, not by the data the callback receives.
 */
package com.seldevo.handheld.treadreader_handheld.Login;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.seldevo.handheld.treadreader_handheld.CloudUploader.CloudUploader;
import com.seldevo.handheld.treadreader_handheld.CloudUploader.GraphQLCallback;
import com.seldevo.handheld.treadreader_handheld.MainMenu.MainMenuActivity;
import com.seldevo.handheld.treadreader_handheld.R;
import com.seldevo.handheld.treadreader_handheld.Settings.Fragments.TreadDepthCarTab;

public class LoginActivity extends AppCompatActivity {
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_login);

        // Handlers are wired before whoami runs, so the buttons already work once whoami reveals a
        // form.
        this.addEventHandlers();
        this.whoami();
    }

    private void addEventHandlers() {
        FloatingActionButton btnLogin = (FloatingActionButton) findViewById(R.id.login_button);
        Button btnLogout = (Button) findViewById(R.id.logout_button);
        FloatingActionButton btnUploadScansNow =
                (FloatingActionButton) findViewById(R.id.upload_scans_now_button);

        final EditText usernameInput = (EditText) findViewById(R.id.username);
        final EditText passwordInput = (EditText) findViewById(R.id.password);

        // Each button gets a listener only if this layout contains it, so a layout missing one of
        // them still loads without a NullPointerException.
        if (btnLogin != null) {
            btnLogin.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Both fields are read at click time, so the text typed last is sent; empty
                    // strings are passed on as they are.
                    String username = usernameInput.getText().toString();
                    String password = passwordInput.getText().toString();

                    CloudUploader
                        .get()
                        .login(username, password, new GraphQLCallback() {
                            public void call(JsonObject data) {
                                // The callback's data is ignored; a stored last-logged-in email is
                                // what marks the login as having worked.
                                if (CloudUploader.get().haveLastLoggedInEmail()) {
                                    Toast.makeText(getBaseContext(), "Logged in to TreadManager!", Toast.LENGTH_SHORT).show();

                                    // The main menu is started before the upload is requested, and
                                    // this activity is not finished, so Back from the menu returns
                                    // here.
                                    goToMainMenu();

                                    CloudUploader.get().uploadScans();

                                } else {
                                    Toast.makeText(getBaseContext(), "Login error!", Toast.LENGTH_SHORT).show();

                                }}});}});}

        if (btnLogout != null) {
            btnLogout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CloudUploader.get().logout(new GraphQLCallback() {
                        @Override
                        public void call(JsonObject data) {
                            // After logout only the login form is shown, whatever the callback
                            // data holds.
                            toggleForms(true, false);
                        }
                    });
                }
            });
        }

        if (btnUploadScansNow != null) {
            btnUploadScansNow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Toast.makeText(getBaseContext(), "Uploading scans to TreadManager.", Toast.LENGTH_SHORT).show();
                    CloudUploader.get().uploadScans();
                    // finish() runs as soon as uploadScans() returns, so this screen closes and
                    // control goes back to whichever activity started it.
                    LoginActivity.this.finish();
                }
            });
        }}

    private void whoami() {
        // Both forms are hidden while the who-am-i request is pending, so neither can be used
        // before the signed-in state is known.
        this.toggleForms(false, false);

        CloudUploader.get()
            .whoami(new GraphQLCallback() {
                @Override
                public void call(JsonObject data) {
                    // The static isLoggedIn flag, not the callback data, decides which form
                    // appears.
                    if (CloudUploader.isLoggedIn) {
                        String currentUserEmail = CloudUploader.get().getLastLoggedInEmail();

                        Toast.makeText(getBaseContext(), String.format("You are logged in as %s", currentUserEmail), Toast.LENGTH_SHORT).show();

                        TextView currentUserDisplay =
                                (TextView) findViewById(R.id.my_treadmanager_username);
                        currentUserDisplay.setText(currentUserEmail);

                        toggleForms(false, true);
                    } else {
                        toggleForms(true, false);

                        // When signed out, the hint depends on connectivity: with no connection
                        // the user is asked to connect first, otherwise to log in.
                        if (!((CloudUploader.get().isConnected()))) {
                            Toast.makeText(getBaseContext(), "Please connect to the Internet before trying to login.", Toast.LENGTH_SHORT).show();

                        } else {
                            Toast.makeText(getBaseContext(), "Please login to continue.", Toast.LENGTH_SHORT).show();

                        }}}});}

    /**
     * Hidden forms use INVISIBLE, so they keep their space in the layout. The Boolean parameters
     * are unboxed, so passing null throws NullPointerException.
     */
    private void toggleForms(Boolean loginFormVisible, Boolean loggedInFormVisible) {
        View loginForm = findViewById(R.id.login_form);
        View loggedInForm = findViewById(R.id.logged_in_form);
        loginForm.setVisibility(loginFormVisible ? View.VISIBLE : View.INVISIBLE);
        loggedInForm.setVisibility(loggedInFormVisible ? View.VISIBLE : View.INVISIBLE);
    }

    private void setOptionsFromParentGroup() {
        final LoginActivity self = this;

        Log.d("ion", "getting options from parent group.");

        Ion.with(this.getApplicationContext())
                .load("https://www.parent-group.example")
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        Log.d("ion", e != null ? e.toString() : "no error");
                        Log.d("ion", "got options from parent group.");

                        JsonObject newVals = new JsonObject();
                        newVals.addProperty("summerMaxKey", 3.0);
                        newVals.addProperty("summerMinKey", 1.0);
                        newVals.addProperty("winterMaxKey", 5.0);
                        newVals.addProperty("winterMinKey", 4.0);

                        self.updateTreadDepths(newVals);
                    }
                });
    }

    private void updateTreadDepths(JsonObject result) {
        Log.d("ion", "updating treads.");

        SharedPreferences.Editor editor = this.getTreadDepthEditor();

        editor.putLong("summerMaxKey", this.getLongFromJSON(result, "summerMaxKey"));
        editor.putLong("summerMinKey", this.getLongFromJSON(result, "summerMinKey"));
        editor.putLong("winterMaxKey", this.getLongFromJSON(result, "winterMaxKey"));
        editor.putLong("winterMinKey", this.getLongFromJSON(result, "winterMinKey"));
        editor.apply();

        Log.d("ion", "applied treads.");

        this.getTreadDepthEditor();
    }

    /**
     * Reads the four limits with defaults 1.6, 3.0, 3.0 and 4.5 only to log them, then returns an
     * editor on the same private store.
     */
    private SharedPreferences.Editor getTreadDepthEditor() {
        SharedPreferences preferences = getSharedPreferences("treadPreferences", MODE_PRIVATE);

        Double summerMin = TreadDepthCarTab.getDouble(preferences, "summerMinKey", 1.6);
        Double summerMax = TreadDepthCarTab.getDouble(preferences, "summerMaxKey", 3.0);
        Double winterMin = TreadDepthCarTab.getDouble(preferences, "winterMinKey", 3.0);
        Double winterMax = TreadDepthCarTab.getDouble(preferences, "winterMaxKey", 4.5);
        Log.d("ion", "get existing values " + summerMin + " " + summerMax + " " + winterMin + " " + winterMax);

        return preferences.edit();
    }

    /**
     * getAsLong truncates fractional numbers, so 4.5 is stored as 4 and 3.0 as 3; a missing key
     * makes get return null, and this line then throws NullPointerException.
     */
    private long getLongFromJSON(JsonObject result, String key) {
        return result.get(key).getAsLong();
    }

    /**
     * Pushes the main menu on top of this screen; the back stack is left as it is.
     */
    private void goToMainMenu() {
        Intent intent = new Intent(LoginActivity.this, MainMenuActivity.class);
        startActivity(intent);
    }

}
