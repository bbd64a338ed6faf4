// Stand-in for Google Sign-In's account (not rebuilt): an account is its id.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount
{
    private final String id;

    GoogleSignInAccount(String id)
    {
        this.id = id;
    }

    public String getId()
    {
        return id;
    }
}
