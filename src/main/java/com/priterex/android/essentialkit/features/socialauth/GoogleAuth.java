package com.priterex.android.essentialkit.features.socialauth;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.tasks.Task;
import com.priterex.android.essentialkit.common.ConnectorFragment;

/**
 * Signs in to Google Play Games and loads the current player. One instance per process; each
 * getInstance call hands it the context to work with.
 */
public class GoogleAuth
{
    private static GoogleAuth instance;
    private Context context;
    private Player player;
    private String playerAccountId;

    public static synchronized GoogleAuth getInstance(Context context)
    {
        if (instance == null)
            instance = new GoogleAuth();
        instance.context = context;
        return instance;
    }

    /**
     * True while the loaded player belongs to the account that is signed in now.
     */
    public boolean isSignedIn()
    {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        return account != null && account.getId().equals(playerAccountId);
    }

    public String getPlayerId()
    {
        return player == null ? null : player.getPlayerId();
    }

    /**
     * Signs in silently. When that fails and silent is false, the sign-in screen is shown; context
     * must then be an Activity and this must run on its UI thread.
     */
    public void Authenticate(final IAuthenticationListener listener, final boolean silent)
    {
        final GoogleSignInClient client = GoogleSignIn.getClient(context, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);
        client.silentSignIn().addOnCompleteListener(task -> {
            if (task.isSuccessful() || silent) {
                onSignInFinished(task, listener);
            } else {
                ConnectorFragment.launchIntent(client.getSignInIntent(), (Activity) context, (requestCode, intent, isUserCancelled) -> {
                    if (isUserCancelled) {
                        listener.onFailure("Sign-in cancelled by the user");
                    } else {
                        onSignInFinished(GoogleSignIn.getSignedInAccountFromIntent(intent), listener);
                    }
                });
            }
        });
    }

    private void onSignInFinished(Task<GoogleSignInAccount> signInTask, final IAuthenticationListener listener)
    {
        if (!signInTask.isSuccessful()) {
            listener.onFailure(signInTask.getException().getMessage());
            return;
        }
        final GoogleSignInAccount account = signInTask.getResult();
        Games.getPlayersClient(context, account).getCurrentPlayer().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                player = task.getResult();
                playerAccountId = account.getId();
                listener.onSuccess(player);
            } else {
                listener.onFailure(task.getException().getMessage());
            }
        });
    }
}
