// Stand-in for Google Sign-In's client (not rebuilt): silent sign-in succeeds with the account
// signed in on this device, see GoogleSignIn.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient
{
    private final Context context;

    GoogleSignInClient(Context context)
    {
        this.context = context;
    }

    public Task<GoogleSignInAccount> silentSignIn()
    {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        return new Task<>(account, account == null ? new Exception("Sign-in required") : null);
    }

    public Intent getSignInIntent()
    {
        return new Intent("stub.signin.SIGN_IN");
    }
}
