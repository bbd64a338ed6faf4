/*
 * Gets the outcome of GoogleAuth sign-in: the loaded player or an error message.
 */
package com.priterex.android.essentialkit.features.socialauth;

import com.google.android.gms.games.Player;

public interface IAuthenticationListener
{
    void onSuccess(Player player);

    void onFailure(String error);
}
