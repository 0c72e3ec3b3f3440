/*
 * Runs account creation, either through a name, email and password form or through Facebook login,
 * and opens MainActivity once the user has a session. The form path checks the fields locally and
 * then calls ApiManager.register. The Facebook path has three stages. The SDK reports a login
 * result through callbackManager, which gets it from onActivityResult. A Graph "me" request
 * follows. Finally the Facebook user id and token go to ApiManager.facebookLogin and then
 * ApiManager.login. Both paths show a spinner that cannot be cancelled, log the outcome as an
 * Answers event, and end in onLogged on success.
 */
package com.zensalia.zensalia.project.activities;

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
import com.crashlytics.android.answers.SignUpEvent;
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

public class SignupActivity extends AppCompatActivity {

    /**
     * Created in onCreate and fed from onActivityResult, so it must exist before any Facebook
     * login result can come back; without that forwarding the registered FacebookCallback never
     * fires.
     */
    private CallbackManager callbackManager;

    private EditText nameField;
    private EditText emailField;
    private EditText passwordField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_signup);

        nameField = findViewById(R.id.name_field);
        emailField = findViewById(R.id.email_field);
        passwordField = findViewById(R.id.password_field);

        // One listener is shared by the three fields. It hides the keyboard only when the view
        // losing focus is not followed by any of the three fields holding focus at the moment the
        // callback runs.
        View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus &&
                        !nameField.hasFocus() &&
                        !emailField.hasFocus() &&
                        !passwordField.hasFocus()) {
                    hideKeyboard(view);
                }
            }
        };

        nameField.setOnFocusChangeListener(focusChangeListener);
        emailField.setOnFocusChangeListener(focusChangeListener);
        passwordField.setOnFocusChangeListener(focusChangeListener);

        // Set up Facebook login button
        LoginButton facebookLogin = findViewById(R.id.fb_button);
        callbackManager = CallbackManager.Factory.create();
        // Asks Facebook for the public profile and the email address when the user logs in with
        // this button.
        facebookLogin.setReadPermissions(Arrays.asList("public_profile", "email"));
        facebookLogin.registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(final LoginResult loginResult) {
                        // Counts the attempt as soon as Facebook reports success, before the
                        // backend has been reached, so this event is logged even if the later
                        // exchange or login fails.
                        Answers.getInstance().logCustom(new CustomEvent("CreateAccountView")
                                .putCustomAttribute("TotalLoginNb", "facebookLogin"));

                        Log.d("LOGIN FB", "onSuccess");
                        // This single spinner is captured by every nested callback below, and each
                        // end branch of the chain dismisses it. On the success path it is
                        // dismissed after onLogged has started MainActivity.
                        final ProgressDialog progress = new ProgressDialog(SignupActivity.this, R.style.ProgressIndicator);
                        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progress.setCancelable(false);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progress.show();
                            }
                        });

                        final AccessToken token = loginResult.getAccessToken();
                        // The Graph callback reads neither object nor response; it only uses the
                        // access token captured from the login result.
                        GraphRequest request = GraphRequest.newMeRequest(
                                loginResult.getAccessToken(),
                                new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(
                                            JSONObject object,
                                            GraphResponse response) {

                                        // Recorded as a successful Facebook login once the Graph
                                        // request completes, whatever the response holds, before
                                        // the backend has answered.
                                        Answers.getInstance().logLogin(new LoginEvent()
                                                .putMethod("Facebook")
                                                .putSuccess(true));

                                        Log.d("LOGIN FB", "Graph Request Completed");
                                        // The token string and user id are read into locals here,
                                        // so the Facebook logout further down does not change what
                                        // is sent to the backend.
                                        String tokenStringToSend = token.getToken();
                                        final String userId = token.getUserId();
                                        Log.d("LOGIN FB", "userId = ".concat(userId));

                                        // Two steps: facebookLogin trades the Facebook user id and
                                        // token for a username and password, which login() then uses
                                        // to open the session.
                                        ApiManager.getInstance().facebookLogin(
                                                userId,
                                                tokenStringToSend,
                                                new CompletionHandlerInterface() {
                                                    @Override
                                                    public void handle(Boolean success, ANError error, String username, String password) {
                                                        // Passes only the status and error to the base
                                                        // handler; the username and password returned by the
                                                        // exchange are used just below.
                                                        super.handle(success, error);
                                                        // Both a true flag and a null error are needed to go
                                                        // on. For example, success true with a non-null
                                                        // error is still treated as a failure.
                                                        if (success && error == null) {
                                                            // Proceed with regular login
                                                            ApiManager.getInstance().login(username, password,
                                                                    new CompletionHandlerInterface() {
                                                                        @Override
                                                                        public void handle(Boolean success, ANError error) {
                                                                            super.handle(success, error);
                                                                            if (success && error == null) {
                                                                                Answers.getInstance().logLogin(new LoginEvent()
                                                                                        .putMethod("Facebook")
                                                                                        .putSuccess(true));

                                                                                // Marks the stored session as a Facebook account
                                                                                // before navigation, so later screens can tell it
                                                                                // apart from a form signup.
                                                                                ApiManager.getInstance().setIsFbUser(true, SignupActivity.this);

                                                                                onLogged();
                                                                            } else {
                                                                                Answers.getInstance().logLogin(new LoginEvent()
                                                                                        .putMethod("Facebook")
                                                                                        .putSuccess(false)
                                                                                        .putCustomAttribute("Failure", "facebookLoginInitialLoginError"));
                                                                                // After a failed backend login the Facebook session
                                                                                // is cleared, so the user can press the button again
                                                                                // from a clean state.
                                                                                LoginManager.getInstance().logOut();
                                                                            }
                                                                            progress.dismiss();
                                                                        }
                                                                    }, SignupActivity.this);
                                                        } else {
                                                            Answers.getInstance().logLogin(new LoginEvent()
                                                                    .putMethod("Facebook")
                                                                    .putSuccess(false)
                                                                    .putCustomAttribute("Failure", "facebookLoginInitialLoginError"));
                                                            // A failed exchange only closes the spinner; no
                                                            // dialog is shown on this branch.
                                                            progress.dismiss();
                                                        }
                                                    }
                                                });
                                        // Runs right after the exchange request is issued, without
                                        // waiting for its answer, so the Facebook SDK session is
                                        // already logged out while the backend calls are in
                                        // flight.
                                        LoginManager.getInstance().logOut();
                                    }
                                });
                        // Limits the Graph "me" response to these profile fields.
                        Bundle parameters = new Bundle();
                        parameters.putString("fields", "id,name,first_name,last_name,email");
                        request.setParameters(parameters);
                        // Sends the request asynchronously; the rest of the chain runs in
                        // onCompleted.
                        request.executeAsync();
                    }

                    @Override
                    public void onCancel() {
                        // A cancelled Facebook dialog is logged only; the screen stays as it is
                        // and shows no dialog.
                        Answers.getInstance().logLogin(new LoginEvent()
                                .putMethod("Facebook")
                                .putSuccess(false)
                                .putCustomAttribute("Failure", "facebookLoginLoginCancelled"));
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        Answers.getInstance().logLogin(new LoginEvent()
                                .putMethod("Facebook")
                                .putSuccess(false)
                                .putCustomAttribute("Failure", "facebookLoginfbLoginManager"));
                        Log.d("FB LOGIN", "ERROR");
                        // The dialog is built inside runOnUiThread, so it works whichever thread
                        // delivers the error.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog.Builder builder;
                                AlertDialog alert;
                                builder = new AlertDialog.Builder(SignupActivity.this);
                                builder.setTitle(R.string.alert_internet_title)
                                        .setMessage(R.string.alert_login_internet_body)
                                        .setCancelable(false)
                                        .setPositiveButton("OK", null);
                                alert = builder.create();
                                alert.show();
                            }
                        });
                    }
                });

        // Logged once for each onCreate, including recreations of the activity.
        Answers.getInstance().logContentView(new ContentViewEvent()
                .putContentName("CreateAccountView")
                .putContentType("Login"));
    }

    /**
     * Form signup handler wired from the layout. It logs the attempt, validates the fields in a
     * fixed order, and registers only if all three checks pass.
     */
    public void onClickSubscribe(View view) {

        Answers.getInstance().logCustom(new CustomEvent("CreateAccountView")
                .putCustomAttribute("TotalSignUpNb", "formSignUp"));

        final String name = nameField.getText().toString();
        final String email = emailField.getText().toString();
        String password = passwordField.getText().toString();

        // Only the first failing check shows its message, in the order name, email, password.
        // Every validation failure is logged with the same "formSignUpIncompleteForm" attribute,
        // so the event does not tell which field was wrong.
        if (name.isEmpty()) {

            Answers.getInstance().logSignUp(new SignUpEvent()
                    .putMethod("Form")
                    .putSuccess(false)
                    .putCustomAttribute("Failure", "formSignUpIncompleteForm"));

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder;
                    AlertDialog alert;
                    builder = new AlertDialog.Builder(SignupActivity.this);

                    builder.setMessage(R.string.dialog_invalid_name)
                            .setCancelable(false)
                            .setPositiveButton("OK", null);
                    alert = builder.create();
                    alert.show();
                }
            });
        } else if (!FunctionTools.isValidEmail(email)) {

            Answers.getInstance().logSignUp(new SignUpEvent()
                    .putMethod("Form")
                    .putSuccess(false)
                    .putCustomAttribute("Failure", "formSignUpIncompleteForm"));

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder;
                    AlertDialog alert;
                    builder = new AlertDialog.Builder(SignupActivity.this);

                    builder.setMessage(R.string.dialog_invalid_mail)
                            .setCancelable(false)
                            .setPositiveButton("OK", null);
                    alert = builder.create();
                    alert.show();
                }
            });
        } else if (!FunctionTools.isValidPassword(password)) {

            Answers.getInstance().logSignUp(new SignUpEvent()
                    .putMethod("Form")
                    .putSuccess(false)
                    .putCustomAttribute("Failure", "formSignUpIncompleteForm"));

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder;
                    AlertDialog alert;
                    builder = new AlertDialog.Builder(SignupActivity.this);

                    builder.setMessage(R.string.dialog_invalid_password)
                            .setCancelable(false)
                            .setPositiveButton("OK", null);
                    alert = builder.create();
                    alert.show();
                }
            });
        } else {
            // The spinner is built here but shown through runOnUiThread; the register callback
            // dismisses it.
            final ProgressDialog progress = new ProgressDialog(SignupActivity.this, R.style.ProgressIndicator);
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progress.setCancelable(false);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progress.show();
                }
            });
            // The activity is passed as the last argument together with the handler; the handler
            // decides between navigation and an error dialog.
            ApiManager.getInstance().register(name, email, password, new CompletionHandlerInterface() {
                @Override
                public void handle(Boolean success, ANError error) {
                    super.handle(success, error);
                    // A false success with a null error matches neither branch, so it shows no
                    // dialog and only closes the spinner at the end.
                    if (error == null && success) {
                        Answers.getInstance().logSignUp(new SignUpEvent()
                                .putMethod("Form")
                                .putSuccess(true));
                        progress.dismiss();
                        onLogged();
                    } else if (error != null) {
                        // HTTP 409 Conflict from the server is read as the email already having an
                        // account and gets its own dialog; every other error code shows the
                        // generic connection alert.
                        if (error.getErrorCode() == 409) {

                            Answers.getInstance().logSignUp(new SignUpEvent()
                                    .putMethod("Form")
                                    .putSuccess(false)
                                    .putCustomAttribute("Failure", "formSignUpRegisterEmailTaken"));

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AlertDialog.Builder builder;
                                    AlertDialog alert;
                                    builder = new AlertDialog.Builder(
                                            SignupActivity.this);

                                    builder.setTitle(R.string.email_already_existing_title)
                                            .setMessage(R.string.email_already_existing_body)
                                            .setCancelable(false)
                                            .setPositiveButton("OK", null);
                                    alert = builder.create();
                                    alert.show();
                                }
                            });
                        } else {

                            Answers.getInstance().logSignUp(new SignUpEvent()
                                    .putMethod("Form")
                                    .putSuccess(false)
                                    .putCustomAttribute("Failure", "formSignUpRegisterError"));

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AlertDialog.Builder builder;
                                    AlertDialog alert;
                                    builder = new AlertDialog.Builder(
                                            SignupActivity.this);

                                    builder.setTitle(R.string.alert_internet_title)
                                            .setMessage(R.string.alert_login_internet_body)
                                            .setCancelable(false)
                                            .setPositiveButton("OK", null);
                                    alert = builder.create();
                                    alert.show();
                                }
                            });
                        }
                    }
                    // Reached on every outcome, so the spinner always closes, including on the
                    // success branch where it was already dismissed.
                    progress.dismiss();
                }
            }, this);
        }
    }

    /**
     * Shared end point of the form and Facebook paths, called only once the backend has reported
     * success.
     */
    private void onLogged() {
        Intent intent = new Intent(this, MainActivity.class);
        // NEW_TASK together with TASK_ON_HOME puts MainActivity in a task that returns to the home
        // screen on back, instead of coming back to the signup flow.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        startActivity(intent);

        // RESULT_OK lets the activity that launched this one learn that signup or login succeeded
        // before this screen closes.
        setResult(RESULT_OK, null);
        finish();
    }

    /**
     * Closing this screen returns to whatever launched it; nothing is saved.
     */
    public void onClickAlreadyAccount(View view) {
        finish();
    }

    /**
     * Forwards every activity result to the Facebook CallbackManager, which uses its own request
     * codes to pick out login results and deliver them to the registered callback.
     */
    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        super.onActivityResult(requestCode, responseCode, intent);
        callbackManager.onActivityResult(requestCode, responseCode, intent);
    }


    /**
     * getSystemService can return null, so the call is guarded; flag 0 hides the keyboard with no
     * extra conditions.
     */
    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
