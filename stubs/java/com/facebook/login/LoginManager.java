/*
 * Stand-in for the Facebook sign-in SDK's LoginManager. The stand-in's LoginButton hands its token
 * straight to the callback and keeps no Facebook session, so logOut() has nothing to end.
 */
package com.facebook.login;

public class LoginManager {

    private static final LoginManager INSTANCE = new LoginManager();

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void logOut() {
    }
}
