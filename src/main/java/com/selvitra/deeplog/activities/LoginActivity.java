/*
 * Collects a username and password, sends them through authManager.login(), and on success stores
 * the returned tokens and moves on to pairing. Clicking the button swaps it for a spinner and
 * locks both fields. Every way back from a failed attempt goes through showError(), which shows
 * the message as the button's own text and unlocks the fields. Typing in either field calls
 * hideError() to restore the normal label. Each resume checks the connection and opens the
 * connectivity screen when there is none.
 */
package com.selvitra.deeplog.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ProgressBar;

import com.selvitra.deeplog.BaseApplication;
import com.selvitra.deeplog.R;
import com.selvitra.deeplog.activities.base.BaseNavigationActivity;
import com.selvitra.deeplog.models.Authentication;
import com.selvitra.deeplog.models.api.ApiResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseNavigationActivity {

    private static String TAG = "LoginActivity";

    /**
     * Set from the "error" extra in onCreate; in the code here it is only logged.
     */
    private boolean hasError = false;


    private AppCompatEditText usernameEditText;
    private AppCompatEditText passwordEditText;
    private ProgressBar spinner;
    private Button loginButton;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate() so they already hold false while the base class's
        // onCreate runs.
        hasDrawerMenu = false;
        hasDrawerIcon = false;
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.activity_login);
        setTitle(getString(R.string.sign_in));

        Log.d(TAG,"onCreate()");


        Intent i = getIntent();

        // check if there was errors
        if(i.hasExtra("error")) {
            hasError = i.getBooleanExtra("error", false);
            if(hasError) {
                Log.e(TAG,"Has error!");
            }
        }

        usernameEditText = findViewById(R.id.username);
        passwordEditText = findViewById(R.id.password);
        spinner = findViewById(R.id.progress_bar);
        // Starting state is button visible and spinner hidden; the click handler and showError()
        // swap these two back and forth.
        spinner.setVisibility(View.GONE);

        loginButton = findViewById(R.id.login_button);
        loginButton.setVisibility(View.VISIBLE);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                spinner.setVisibility(View.VISIBLE);
                loginButton.setVisibility(View.GONE);

                //This line is added to hide keyboard.
                BaseApplication.hideKeyboard(LoginActivity.this);

                // The fields stay disabled while the request is pending. Only showError()
                // re-enables them, so a success leaves them locked as the activity finishes.
                usernameEditText.setEnabled(false);
                passwordEditText.setEnabled(false);

                validateInput();
            }
        });

        // Any edit resets the button's label and background to the sign-in look; it does not
        // change visibility or the enabled state.
        usernameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                hideError();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });


        passwordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                hideError();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Focus and the soft keyboard are requested 300 ms after onCreate, once the views are set
        // up.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                usernameEditText.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(usernameEditText, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 300);

    }

    /**
     * Each failed check reports through showError() and returns before any request is sent. For
     * example, an empty username shows username_empty on the button, re-enables both fields, and
     * authManager.login() is never called.
     */
    private void validateInput() {

        // getText() is checked for null before toString() below; a null or a zero-length username
        // gives the same message.
        if(usernameEditText.getText() == null) {
            showError(getString(R.string.username_empty));
            return;
        }

        if(passwordEditText.getText() == null) {
            showError(getString(R.string.password_empty));
            return;
        }

        String username = usernameEditText.getText().toString();
        String password = passwordEditText.getText().toString();

        // Check if username is empty
        if(username.length() == 0) {
            showError(getString(R.string.username_empty));
            return;
        }

        // Check if password is empty
        if(password.length() == 0) {
            showError(getString(R.string.password_empty));
            return;
        }

        Log.d(TAG, "validateInput() - send credentials");

        // Send credentials
        authManager.login(username, password, loginResponse);
    }

    private void showError(String errorMessage) {

        // The error appears as the button's text on the error background; hideError() undoes both.
        loginButton.setText(errorMessage);
        loginButton.setBackground(getDrawable(R.drawable.login_button_error));

        loginButton.setVisibility(View.VISIBLE);
        spinner.setVisibility(View.GONE);

        usernameEditText.setEnabled(true);
        passwordEditText.setEnabled(true);
    }

    private void hideError() {
        loginButton.setText(getString(R.string.sign_in));
        loginButton.setBackground(getDrawable(R.drawable.login_button));
    }

    /**
     * The check runs on every resume. When it fails, the connectivity screen is started but this
     * activity is not finished.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // controller
        boolean hasConnection = BaseApplication.getInstance().checkInternetConnection();

        if(!hasConnection) {
            Log.e(TAG, "Internet connection not valid");
            BaseApplication.getInstance().startConnectivityProblemActivity();
        }
    }

    @Override
    public void onBackPressed() {
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        backPressed(i);
    }

    // -------------------------
    // ApiResponse
    // -------------------------

    private final ApiResponse loginResponse = new ApiResponse() {
        @Override
        public void onSuccess(JSONObject response) {

            Log.i(TAG,"onSuccess()");

            // The existing authentication object from authManager is filled in place. Username is
            // not set here, so whatever value it already holds is passed on with the new tokens.
            Authentication authentication = authManager.authentication;

            try {
                // A missing or mistyped key throws JSONException, which is routed to onError(-1).
                // That shows the same wrong-credentials message and skips updateAuthentication().
                authentication.token = response.getString("token");
                authentication.refresh_token = response.getString("refresh_token");
                authentication.token_expire = response.getLong("token_expire");
                authentication.type = response.getInt("type");
                authentication.level = response.getInt("level");
            } catch (JSONException e) {
                e.printStackTrace();
                onError(-1);
                return;
            }


            // Persisted before pairing starts; finish() then removes the login screen.
            authManager.updateAuthentication(authentication);

            BaseApplication.getInstance().startPairingActivity();

            finish();

        }

        @Override
        public void onUnauthorized() {
            Log.e(TAG,"onUnauthorized()");
            showError(getString(R.string.username_or_password_wrong));
        }

        // onUnauthorized, onError and onConnectionError all show username_or_password_wrong, so on
        // screen a network failure looks the same as bad credentials.
        @Override
        public void onError(int error) {
            Log.e(TAG,"onError() - " + error);
            showError(getString(R.string.username_or_password_wrong));
        }

        @Override
        public void onConnectionError() {
            Log.e(TAG,"onConnectionError()");
            showError(getString(R.string.username_or_password_wrong));
        }
    };
}
