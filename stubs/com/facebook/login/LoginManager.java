// Stand-in for the Facebook SDK's com.facebook.login.LoginManager (sign-in service). With no sign-in service to reach, a log-in
// request ends at once as cancelled. A login activity result given to a CallbackManager (request code FacebookSdk.CALLBACK_REQUEST_CODE_OFFSET)
// with RESULT_OK and the extras "access_token" (and optionally "permissions", a string array) signs in with that token.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.CallbackManagerImpl;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;

import java.util.Arrays;
import java.util.Collection;

public class LoginManager {
    public static final int LOGIN_REQUEST_CODE = FacebookSdk.CALLBACK_REQUEST_CODE_OFFSET;

    private static final LoginManager instance = new LoginManager();
    private CallbackManager lastCallbackManager;

    public static LoginManager getInstance() {
        return instance;
    }

    public synchronized void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(LOGIN_REQUEST_CODE, new CallbackManagerImpl.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra("access_token") != null) {
                    String[] permissions = data.getStringArrayExtra("permissions");
                    AccessToken token = new AccessToken(data.getStringExtra("access_token"),
                            permissions == null ? null : Arrays.asList(permissions));
                    AccessToken.setCurrentAccessToken(token);
                    callback.onSuccess(new LoginResult(token));
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    callback.onCancel();
                } else {
                    callback.onError(new FacebookException("Log in failed"));
                }
                return true;
            }
        });
        lastCallbackManager = callbackManager;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        cancelLogIn();
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        cancelLogIn();
    }

    private void cancelLogIn() {
        CallbackManager callbackManager;
        synchronized (this) {
            callbackManager = lastCallbackManager;
        }
        if (callbackManager != null) {
            callbackManager.onActivityResult(LOGIN_REQUEST_CODE, Activity.RESULT_CANCELED, null);
        }
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
