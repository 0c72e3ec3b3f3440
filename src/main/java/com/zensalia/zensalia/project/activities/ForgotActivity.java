/*
 * Sends a password-reset request for the email the user types. onClickSend checks the field first
 * for emptiness, then for format, and shows an alert and logs a failed login event for either
 * problem. Only a well-formed address reaches ApiManager.forgotPassword. A spinner stays up while
 * the request runs; the callback logs the outcome to Answers and shows a success popup or an error
 * popup chosen from the error code.
 */
package com.zensalia.zensalia.project.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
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

public class ForgotActivity extends AppCompatActivity {

    EditText emailField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot);
        emailField = findViewById(R.id.email_field);

        // The keyboard is hidden as soon as focus leaves the only input field.
        emailField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus)
                    hideKeyboard(view);
            }
        });

        Answers.getInstance().logContentView(new ContentViewEvent()
                .putContentName("ForgotPasswordView")
                .putContentType("Login"));
    }

    public void onClickSend(View view){
        // Counted on every tap, before any validation, so it includes attempts that fail the
        // checks below.
        Answers.getInstance().logCustom(new CustomEvent("ForgotPasswordView")
                .putCustomAttribute("TotalForgotPasswordNb", "forgotPassword"));
        // Used as typed, without trimming, so a field of spaces is non-empty and goes on to the
        // format check.
        String email = emailField.getText().toString();
        if (email.isEmpty()){
            Answers.getInstance().logLogin(new LoginEvent()
                    .putMethod("ForgotPassword")
                    .putSuccess(false)
                    .putCustomAttribute("Failure", "forgotPasswordIncompleteForm"));

            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.email_empty)
                    .setCancelable(false)
                    .setPositiveButton("OK", null);
            // runOnUiThread runs the dialog code on the UI thread whichever thread calls it; the
            // callback popups below rely on the same call.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    builder.create().show();
                }
            });

        /* VALID FORMAT FOR EMAIL */
        } else if (FunctionTools.isValidEmail(email)){
            // Not cancelable, so the spinner stays until the callback dismisses it at its end,
            // after either popup is posted.
            final ProgressDialog progress = new ProgressDialog(ForgotActivity.this, R.style.ProgressIndicator);
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progress.setCancelable(false);

            ForgotActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progress.show();
                }
            });

            ApiManager.getInstance().forgotPassword(email, new CompletionHandlerInterface() {
                @Override
                public void handle(Boolean result, ANError error) {
                    super.handle(result, error);
                    /* Check result / error and display / logging the proper information */
                    if (!result || error != null) {
                        // This branch covers result false as well as any non-null error.
                        Answers.getInstance().logLogin(new LoginEvent()
                                .putMethod("ForgotPassword")
                                .putSuccess(false)
                                .putCustomAttribute("Failure", "forgotPasswordCCForgotPasswordError"));

                        /* Analysing error message */
                        final int errorCode = error != null ? error.getErrorCode() : 0;
                        // Without an error object the code is 0 and the default message is kept:
                        // 400 gives email_unknown, 403 gives email_already, and 500 or 0 give
                        // reset_fail.
                        int errorMessage = R.string.reset_fail;
                        switch (errorCode) {
                            case 400:
                                errorMessage = R.string.email_unknown;
                                break;
                            case 403:
                                errorMessage = R.string.email_already;
                                break;
                        }
                        // Copied into a final local so the Runnable below can capture it.
                        final int errorId = errorMessage;

                        /* Error Popup */
                        ForgotActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                final AlertDialog.Builder builder = new AlertDialog.Builder(ForgotActivity.this);
                                builder.setMessage(ForgotActivity.this.getString(errorId))
                                        .setCancelable(false)
                                        .setPositiveButton("OK", null);
                                builder.create().show();
                            }
                        });

                    } else { /* No Errors */
                        Answers.getInstance().logLogin(new LoginEvent()
                                .putMethod("ForgotPassword")
                                .putSuccess(true));

                        /* Success popup */
                        ForgotActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                final AlertDialog.Builder builder = new AlertDialog.Builder(ForgotActivity.this);
                                builder.setTitle(R.string.reset_success_title)
                                        .setMessage(R.string.reset_success_body)
                                        .setCancelable(false)
                                        .setPositiveButton("OK", null);
                                builder.create().show();
                            }
                        });
                    }

                    // Reached in both branches, so the spinner closes whatever the outcome.
                    progress.dismiss();
                }
            });

        } else { // Invalid Email Format
            // Logs the same failure attribute as the empty-field case, so the two are not told
            // apart in the login events.
            Answers.getInstance().logLogin(new LoginEvent()
                    .putMethod("ForgotPassword")
                    .putSuccess(false)
                    .putCustomAttribute("Failure", "forgotPasswordIncompleteForm"));

            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.email_invalid)
                    .setCancelable(false)
                    .setPositiveButton("OK", null);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    builder.create().show();
                }
            });
        }
    }

    /**
     * Hides the soft keyboard attached to the view's window; flags 0 puts no condition on hiding
     * it.
     */
    public void hideKeyboard(View view){
        InputMethodManager inputManager = (InputMethodManager)
                this.getSystemService(INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(view.getWindowToken(),
                0);
    }
}
