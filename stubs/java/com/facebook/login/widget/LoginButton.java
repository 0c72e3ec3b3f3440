/*
 * Stand-in for the Facebook sign-in SDK's LoginButton. A click signs in the one local Facebook
 * identity (user id "fb-local-user", with a token derived from it) and calls onSuccess of the
 * callback given to registerCallback with its token.
 */
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

import java.util.List;

public class LoginButton extends Button {

    private static final String LOCAL_USER_ID = "fb-local-user";
    private static final String LOCAL_TOKEN = "fb-local-token-" + LOCAL_USER_ID;

    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getText().length() == 0) {
            setText("Continue with Facebook");
        }
    }

    /**
     * The local identity grants every permission, so the list is not kept.
     */
    public void setReadPermissions(List<String> permissions) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        if (callback != null) {
            callback.onSuccess(new LoginResult(new AccessToken(LOCAL_TOKEN, LOCAL_USER_ID)));
        }
        return true;
    }
}
