/*
 * Signs the user in with email and password or with Facebook, and on success opens MainActivity
 * and closes. The form path trims both fields, checks that they are filled and that the email is
 * well formed, then calls ApiManager.login. The Facebook path chains asynchronous steps: the SDK
 * login, a Graph "me" request, ApiManager.facebookLogin returning a username and password, then
 * ApiManager.login with those. Each outcome is logged as a login event to Answers, and a
 * successful signup started here also closes this screen.
 */
package com.zensalia.zensalia.project.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.androidnetworking.error.ANError;
import com.zensalia.zensalia.R;
import com.zensalia.zensalia.project.Network.ApiManager;
import com.zensalia.zensalia.project.interfaces.CompletionHandlerInterface;
import com.zensalia.zensalia.project.tools.FunctionTools;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.LoginEvent;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import java.util.Arrays;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity{
    private EditText emailField;
    private EditText passwordField;

    private LoginButton fbButton;
    /**
     * Receives Facebook login results, which reach it only because onActivityResult forwards every
     * result to it.
     */
    private CallbackManager callbackManager;

    /**
     * Request code for SignupActivity, matched in onActivityResult.
     */
    private int REQUEST_EXIT = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        fbButton = findViewById(R.id.fb_button);
        callbackManager = CallbackManager.Factory.create();
        emailField = findViewById(R.id.email_field);
        passwordField = findViewById(R.id.password_field);
        // Both listeners hide the keyboard only when focus leaves a field and the other field does
        // not hold it, so moving from email to password keeps the keyboard open.
        emailField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus && !passwordField.hasFocus())
                    hideKeyboard(view);
            }
        });
        passwordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus && !emailField.hasFocus())
                    hideKeyboard(view);
            }
        });

        // Facebook permissions requested for the login: the public profile and the email address.
        fbButton.setReadPermissions(Arrays.asList(
                "public_profile", "email"));

        fbButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            // Runs after the Facebook SDK login succeeds and starts the server side of the login.
            @Override
            public void onSuccess(LoginResult loginResult) {
                Answers.getInstance().logCustom(new CustomEvent("LoginView")
                        .putCustomAttribute("TotalLoginNb", "facebookLogin"));
                Log.d("LOGIN FB", "onSuccess");

                // One non-cancelable spinner covers the Graph request, facebookLogin and the login
                // that follows; each success and failure branch below dismisses it.
                final ProgressDialog progress = new ProgressDialog(LoginActivity.this, R.style.ProgressIndicator);
                progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progress.setCancelable(false);
                LoginActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progress.show();
                    }
                });

                // Final so the Graph callback can read its token string and user id, which are
                // what it sends to facebookLogin.
                final AccessToken token = loginResult.getAccessToken();
                GraphRequest request =  GraphRequest.newMeRequest(
                        loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                Log.d("LOGIN FB", "Graph Request Completed");
                                String fbToken = token.getToken();
                                String userID = token.getUserId();
                                Log.d("LOGIN FB", "userId = " + userID);
                                // Exchanges the Facebook user id and token for account
                                // credentials, then logs in with them as the form path does;
                                // setIsFbUser(true) marks the user before onLogged.
                                ApiManager.getInstance().facebookLogin(userID, fbToken, new CompletionHandlerInterface() {
                                    @Override
                                    public void handle(Boolean result, ANError error, String username, String password) {
                                        super.handle(result, error);
                                        if (result && error == null){
                                            ApiManager.getInstance().login(username,
                                                    password,
                                                    new CompletionHandlerInterface() {
                                                        @Override
                                                        public void handle(Boolean result, ANError error) {
                                                            super.handle(result, error);
                                                            if (result && error == null){
                                                                Answers.getInstance().logLogin(new LoginEvent()
                                                                        .putMethod("Facebook")
                                                                        .putSuccess(true));
                                                                ApiManager.getInstance().setIsFbUser(true, LoginActivity.this);
                                                                onLogged();
                                                            } else {
                                                                Answers.getInstance().logLogin(new LoginEvent()
                                                                        .putMethod("Facebook")
                                                                        .putSuccess(false)
                                                                        .putCustomAttribute("Failure", "facebookLoginCCFacebookLoginError"));
                                                                // When the credential login fails, the Facebook
                                                                // session is also ended here.
                                                                LoginManager.getInstance().logOut();
                                                            }
                                                            progress.dismiss();
                                                        }
                                                    }
                                                    , LoginActivity.this);
                                        } else {
                                            Answers.getInstance().logLogin(new LoginEvent()
                                                    .putMethod("Facebook")
                                                    .putSuccess(false)
                                                    .putCustomAttribute("Failure", "facebookLoginInitialLoginError"));
                                            progress.dismiss();
                                        }
                                    }
                                });
                                // Runs right after facebookLogin is issued, not after it answers,
                                // so the Facebook session ends whatever the backend returns; the
                                // token strings were already read above.
                                LoginManager.getInstance().logOut();
                            }
                        });
                Bundle parameters = new Bundle();
                // Graph fields requested: id, name, first and last name, and email.
                parameters.putString("fields", "id,name,first_name,last_name,email");
                request.setParameters(parameters);
                request.executeAsync();
            }

            // Runs when the user backs out of the Facebook login; it is only logged, with no
            // alert.
            @Override
            public void onCancel() {
                Answers.getInstance().logLogin(new LoginEvent()
                        .putMethod("Facebook")
                        .putSuccess(false)
                        .putCustomAttribute("Failure", "facebookLoginLoginCancelled"));
            }

            // Facebook SDK errors show the same connectivity alert as a form login that fails
            // without an error code.
            @Override
            public void onError(FacebookException exception) {
                Answers.getInstance().logLogin(new LoginEvent()
                        .putMethod("Facebook")
                        .putSuccess(false)
                        .putCustomAttribute("Failure", "facebookLoginfbLoginManager"));
                Log.d("FBLOGIN", "ERROR " + exception.getLocalizedMessage());
                LoginActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                        builder.setTitle(R.string.alert_internet_title)
                                .setMessage(R.string.alert_login_internet_body)
                                .setCancelable(false)
                                .setPositiveButton("OK", null);
                        builder.create().show();
                    }
                });
            }
        });

        Answers.getInstance().logContentView(new ContentViewEvent()
                .putContentName("LoginView")
                .putContentType("Login"));
    }

    /**
     * Opens MainActivity with resetIndex true. FLAG_ACTIVITY_SINGLE_TOP reuses an instance already
     * at the top of the task, which then gets the intent through onNewIntent instead of being
     * recreated. finish removes this screen from the back stack.
     */
    private void onLogged(){
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("resetIndex", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    public void onClickConnect(View view){
        Answers.getInstance().logCustom(new CustomEvent("LoginView")
                .putCustomAttribute("TotalLoginNb", "formLogin"));
        // Both values are trimmed, so a field of only spaces counts as empty and spaces around the
        // email don't fail the format check.
        String emailValue = emailField.getText().toString().trim();
        String passwordValue = passwordField.getText().toString().trim();

        /* NON-EMPTY EMAIL AND PASS SENARIO */
        if (!emailValue.isEmpty() && !passwordValue.isEmpty()){

            if (FunctionTools.isValidEmail(emailValue)){
                final ProgressDialog progress = new ProgressDialog(LoginActivity.this, R.style.ProgressIndicator);
                progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progress.setCancelable(false);
                LoginActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progress.show();
                    }
                });

                ApiManager.getInstance().login(emailValue, passwordValue, new CompletionHandlerInterface() {
                    @Override
                    public void handle(Boolean result, ANError error) {
                        // Dismissed before branching, so the spinner closes first in every
                        // outcome.
                        progress.dismiss();
                        if (result && error == null) {
                            Answers.getInstance().logLogin(new LoginEvent()
                                    .putMethod("Form")
                                    .putSuccess(true));
                            onLogged();
                        } else {
                            Answers.getInstance().logLogin(new LoginEvent()
                                    .putMethod("Form")
                                    .putSuccess(false)
                                    .putCustomAttribute("Failure", "formLoginInitialLoginError"));
                            // An error with a non-zero code shows wrong credentials; a null error
                            // or code 0, for example result false with no error object, shows the
                            // connectivity alert.
                            if (error != null && error.getErrorCode() != 0) {
                                LoginActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        final AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                                        builder.setTitle(R.string.wrong_credentials_title)
                                                .setMessage(R.string.wrong_credentials_body)
                                                .setCancelable(false)
                                                .setPositiveButton("OK", null);
                                        builder.create().show();
                                    }
                                });
                            } else {
                                Log.d("NORMALLOGIN", "ERROR");
                                LoginActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        final AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                                        builder.setTitle(R.string.alert_internet_title)
                                                .setMessage(R.string.alert_login_internet_body)
                                                .setCancelable(false)
                                                .setPositiveButton("OK", null);
                                        builder.create().show();
                                    }
                                });
                            }
                        }
                    }
                }, LoginActivity.this);
                // THE EMAIL FORMAT IS INVALID
            } else {
                // Logs the same failure attribute as missing fields, although the alert shown
                // differs.
                Answers.getInstance().logLogin(new LoginEvent().
                        putMethod("Form")
                        .putSuccess(false)
                        .putCustomAttribute("Failure", "formLoginIncompleteForm"));

                LoginActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                        builder.setMessage(R.string.invalid_email)
                                .setCancelable(false)
                                .setPositiveButton("OK", null);
                        builder.create().show();
                    }
                });
            }

            /* INCOMPLETE INFOS Senario */
        } else {
            Answers.getInstance().logLogin(new LoginEvent()
                    .putMethod("Form")
                    .putSuccess(false)
                    .putCustomAttribute("Failure", "formLoginIncompleteForm"));

            LoginActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                    builder.setMessage(R.string.login_missing_field)
                            .setCancelable(false)
                            .setPositiveButton("OK", null);
                    builder.create().show();
                }
            });
        }
    }

    public void onClickSignup(View view){
        Intent intent = new Intent(this, SignupActivity.class);
        // Started for a result so that a RESULT_OK from signup also finishes this screen in
        // onActivityResult.
        startActivityForResult(intent, REQUEST_EXIT);
    }

    public void onClickForgot(View view){
        startActivity(new Intent(this, ForgotActivity.class));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result is forwarded, since the Facebook button's login result also arrives here;
        // the signup check below runs after it.
        callbackManager.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_EXIT){
            if (resultCode == Activity.RESULT_OK){
                this.finish();
            }
        }
    }

    /**
     * Hides the soft keyboard for the view's window, with flags 0 putting no condition on hiding
     * it.
     */
    public void hideKeyboard(View view){
        InputMethodManager inputManager = (InputMethodManager)
                this.getSystemService(INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(view.getWindowToken(),
                0);
    }
}
