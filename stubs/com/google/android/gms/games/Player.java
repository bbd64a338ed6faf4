// Stand-in for a Play Games player (not rebuilt): its id is the id of its account.
package com.google.android.gms.games;

public class Player
{
    private final String playerId;

    Player(String playerId)
    {
        this.playerId = playerId;
    }

    public String getPlayerId()
    {
        return playerId;
    }
}
