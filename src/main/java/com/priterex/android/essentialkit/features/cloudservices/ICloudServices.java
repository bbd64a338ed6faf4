/*
 * Groups the callbacks of cloud services. Initialise, snapshot open and close, and sync each
 * report either success or an error string. The data listener gets the reason, the keys the server
 * copy changed and the local values from before the merge. The user listener gets the new player's
 * id.
 */
package com.priterex.android.essentialkit.features.cloudservices;

import org.json.JSONObject;

/**
 * Listeners of CloudServices.
 */
public interface ICloudServices
{
    interface IExternalDataChangedListener
    {
        void onChange(ExternalChangeReason reason, String[] changedKeys, JSONObject localCopy);
    }

    interface IOnUserChangedListener
    {
        void onChange(String playerId);
    }

    interface IInitialiseListener
    {
        void onSuccess();

        void onFailed(String error);
    }

    interface IOpenSnapshotListener
    {
        void onSuccess();

        void onFailure(String error);
    }

    interface ICloseSnapshotListener
    {
        void onSuccess();

        void onFailure(String error);
    }

    interface ISyncronizeListener
    {
        void onSuccess();

        void onFailure(String error);
    }
}
