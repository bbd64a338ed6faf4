/*
 * Why the cloud copy differed locally: first sync, server update or new player.
 */
package com.priterex.android.essentialkit.features.cloudservices;

public enum ExternalChangeReason
{
    InitialSync,
    ServerSync,
    UserChange
}
