// Stand-in for Google Sign-In (not rebuilt): the account signed in on this device is the system
// property stub.signin.account, unset or empty for none. The sign-in screen's result signs in the
// account that its extra EXTRA_ACCOUNT names.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignIn
{
    public static final String ACCOUNT_PROPERTY = "stub.signin.account";
    public static final String EXTRA_ACCOUNT = "account";

    public static GoogleSignInAccount getLastSignedInAccount(Context context)
    {
        String id = System.getProperty(ACCOUNT_PROPERTY, "");
        return id.isEmpty() ? null : new GoogleSignInAccount(id);
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options)
    {
        return new GoogleSignInClient(context);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data)
    {
        String id = data == null ? null : data.getStringExtra(EXTRA_ACCOUNT);
        if (id == null)
            return new Task<>(null, new Exception("Sign-in failed: no account chosen"));
        System.setProperty(ACCOUNT_PROPERTY, id);
        return new Task<>(new GoogleSignInAccount(id), null);
    }
}
