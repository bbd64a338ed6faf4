// Stand-in for Google Play Games (not rebuilt): hands out the clients for an account.
package com.google.android.gms.games;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public class Games
{
    public static SnapshotsClient getSnapshotsClient(Context context, GoogleSignInAccount account)
    {
        return new SnapshotsClient(account);
    }

    public static PlayersClient getPlayersClient(Context context, GoogleSignInAccount account)
    {
        return new PlayersClient(account);
    }
}
