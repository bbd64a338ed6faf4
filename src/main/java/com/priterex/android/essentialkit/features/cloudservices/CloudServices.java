/*
 * Keeps a JSON key-value store in memory and syncs it with a Google Play Games saved-game snapshot
 * named after the signed-in player. Typed setters write only to localSnapshot and mark it dirty.
 * syncronize signs in through GoogleAuth, opens the snapshot, merges the server copy into the
 * local one and reports keys that differed. It then writes the local JSON back only when dirty and
 * commits the accumulated played time. Each step hands on through listener callbacks, and after
 * the first successful sync a background thread repeats the sync every syncInterval while the app
 * is in the foreground.
 */
package com.priterex.android.essentialkit.features.cloudservices;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.priterex.android.essentialkit.common.ByteBuffer;
import com.priterex.android.essentialkit.common.ConnectorFragment;
import com.priterex.android.essentialkit.common.interfaces.IFeature;
import com.priterex.android.essentialkit.common.interfaces.IFragmentResultListener;
import com.priterex.android.essentialkit.features.socialauth.GoogleAuth;
import com.priterex.android.essentialkit.features.socialauth.IAuthenticationListener;
import com.priterex.android.essentialkit.utilities.ApplicationUtil;
import com.priterex.android.essentialkit.utilities.Logger;
import com.priterex.android.essentialkit.utilities.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudServices implements IFeature
{

    /**
     * The snapshot name is this prefix plus "-" plus the player id, so each signed-in player reads
     * and writes a separate snapshot.
     */
    private final String snapshotPrefixName = "cpnp-snapshot";
    private final String TAG = CloudServices.class.getSimpleName();
    /**
     * Stamped into the JSON on every write by closeSnapshot; DataSnapshot reports 1 when the key
     * is absent.
     */
    private final int CLOUD_SERVICES_VERSION_CODE = 2;
    private Context context;
    private ICloudServices.IExternalDataChangedListener externalDataChangedListener;
    private ICloudServices.IOnUserChangedListener userChangedListener;
    /**
     * Serves both as the minimum gap between automatic syncs and as the sleep of the background
     * loop.
     */
    private long syncInterval = 30 * 1000;   //ms
    /**
     * Set by continueOpeningSnapshot and handed to closeSnapshot; openSnapshot reuses it instead
     * of reopening while it is still set.
     */
    private Snapshot currentOpenedSnapshot = null;

    /**
     * Set by every setter and removal, and cleared only when a commit succeeds, so a failed commit
     * retries with the same changes on the next sync.
     */
    boolean isLocalSnapshotDirty;
    ExternalChangeReason changeReason;
    /**
     * Start of the current played-time session: closeSnapshot adds now minus this value to the
     * stored played time, e.g. built at 0 and synced at 45000 adds 45000 ms.
     */
    private long lastSyncTimestamp = 0;
    private DataSnapshot localSnapshot = new DataSnapshot(new JSONObject());
    /**
     * Null until the first open, so the first sync never reports a user change.
     */
    private String previousAccountId = null;

    /**
     * The automatic sync thread; onSyncronizeFinished creates and starts it once.
     */
    Thread syncronizeCaller;
    /**
     * Until the first snapshot opens, each open counts as InitialSync and the automatic thread is
     * not started.
     */
    boolean initialSyncSuccessful;
    boolean isSyncronizing;
    long lastSyncronizeTimestamp;

    /**
     * Every caller waiting on the running sync receives that sync's single result.
     */
    List<ICloudServices.ISyncronizeListener> syncronizeListeners = new ArrayList<>();

    public CloudServices(Context context) {
        this.context = context;
        lastSyncTimestamp = System.currentTimeMillis();
    }

    /**
     * When already signed in, success is reported at once on the calling thread; otherwise
     * authentication runs on the UI thread, which needs the context to be an Activity. interactive
     * is inverted into the silent flag Authenticate takes.
     */
    private void initialise( final ICloudServices.IInitialiseListener listener, boolean interactive) {
        Logger.debug("Connecting...");
        GoogleAuth instance = GoogleAuth.getInstance(context);
        if (!instance.isSignedIn()) {
            Runnable runnable = () -> {
                instance.Authenticate(new IAuthenticationListener() {
                    @Override
                    @SuppressWarnings("unused")
                    public void onSuccess(Player player) {
                        if (listener != null) {
                            // A success callback with no player is reported as a failure.
                            if (player != null) {
                                listener.onSuccess();
                            } else {
                                listener.onFailed("Signout of google play services. Call Syncronize manually again or sign-in again from game services");
                            }
                        }
                    }

                    @Override
                    @SuppressWarnings("unused")
                    public void onFailure(String error) {
                        if (listener != null)
                            listener.onFailed(error);
                    }
                }, !interactive);
            };
            ((Activity) context).runOnUiThread(runnable);
        }else {
            if(listener != null)
                listener.onSuccess();
        }
    }

    @Override
    public String getFeatureName() {
        return "Cloud Services";
    }


    public void setUserChangedListener(ICloudServices.IOnUserChangedListener userChangedListener) {
        this.userChangedListener = userChangedListener;
    }

    public void setExternalDataChangedListener(ICloudServices.IExternalDataChangedListener externalDataChangedListener) {
        this.externalDataChangedListener = externalDataChangedListener;
    }

    /**
     * Reads only the local copy, so server values appear only after a sync; a missing key gives
     * false.
     */
    public boolean getBool(String key) {
        Logger.debug("Get bool : " + localSnapshot.data.optBoolean(key, false));
        return localSnapshot.data.optBoolean(key, false);
    }


    /**
     * optLong gives 0 for a missing or non-numeric key.
     */
    public long getLong(String key) {
        return localSnapshot.data.optLong(key);
    }

    /**
     * optDouble gives NaN for a missing or non-numeric key.
     */
    public double getDouble(String key) {
        return localSnapshot.data.optDouble(key);
    }

    /**
     * optString gives an empty string for a missing key.
     */
    public String getString(String  key) {
        return localSnapshot.data.optString(key);
    }

    /**
     * Bytes are kept as a string decoded with StringUtil.CHAR_SET and turned back into bytes with
     * the same charset.
     */
    public ByteBuffer getByteArray(String key) {
        String str_byteArray = getString(key);
        if(str_byteArray == null){
            return new ByteBuffer(null);
        }
        byte[] buffer = str_byteArray.getBytes(StringUtil.CHAR_SET);
        return new ByteBuffer(buffer);
    }

    /**
     * Setters change only the local JSON; nothing reaches the server until the next sync commits.
     */
    public void setBool(String key, boolean value) {
        try {
            Logger.debug("Set bool : "+value);
            localSnapshot.data.put(key, value);
            isLocalSnapshotDirty = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setLong(String key, long value) {
        try {
            localSnapshot.data.put(key, value);
            isLocalSnapshotDirty = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * JSONObject rejects NaN and infinite doubles, so such a value is logged and the key is left
     * unchanged.
     */
    public void setDouble(String key, double value) {
        try {
            localSnapshot.data.put(key, value);
            isLocalSnapshotDirty = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setString(String key, String value) {
        try {
            localSnapshot.data.put(key, value);
            isLocalSnapshotDirty = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setByteArray(String key, ByteBuffer buffer) {
        String str_byteArray = new String(buffer.getBytes(), StringUtil.CHAR_SET);
        try {
            localSnapshot.data.put(key, str_byteArray);
            isLocalSnapshotDirty = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks the store dirty even when the key was absent, so the next sync commits.
     */
    public void removeKey(String key) {
        localSnapshot.data.remove(key);
        isLocalSnapshotDirty = true;
    }

    /**
     * The tag and version keys stay, so the next sync still sees whether the server copy differs.
     */
    public void removeAllKeys() {
        Iterator<String> keys = localSnapshot.data.keys();
        // Collect the keys first so removal doesn't disturb the iteration
        List<String> keyList = new ArrayList<>();
        while(keys.hasNext()){
            keyList.add(keys.next());
        }
        DataSnapshot.removeMetaKeys(keyList);
        for (String key : keyList) {
            removeKey(key);
        }
        // Marks dirty even when only meta keys were present, so the next sync still writes.
        isLocalSnapshotDirty = true;
    }

    /**
     * Includes the tag and version keys once a commit or a server merge has added them.
     */
    public String getSnapshot() {
        return localSnapshot.data.toString();
    }

    /**
     * Seconds become milliseconds, e.g. 2.5 gives 2500; any fraction of a millisecond is dropped.
     */
    public void setSyncInterval(float interval) {
        syncInterval = (long)(interval * 1000);
    }

    public void syncronize(final ICloudServices.ISyncronizeListener listener) {
        // Callers get interactive sign-in; the automatic thread passes false.
        syncronizeInternal(listener, true);
    }

    private void syncronizeInternal(final ICloudServices.ISyncronizeListener listener, boolean interactive) {

        // The listener is queued before the busy check, so a call made during a running sync still
        // gets that sync's result.
        if(listener != null) {
            syncronizeListeners.add(listener);
        }
        // Checked and set under a lock, as the auto-sync thread calls this too.
        synchronized (this) {
            if(isSyncronizing){
                Logger.debug("Scynronize is already progresss...");
                return;
            }
            isSyncronizing= true;
        }
        Logger.debug("Started syncronizing...");
        initialise(new ICloudServices.IInitialiseListener() {
            @Override
            public void onSuccess() {
                openSnapshot(new ICloudServices.IOpenSnapshotListener() {
                    @Override
                    public void onSuccess() {
                        if(!initialSyncSuccessful)
                            initialSyncSuccessful = true;
                        // Session time is now minus the start of the session, which resets after
                        // each successful commit.
                        closeSnapshot(System.currentTimeMillis() - lastSyncTimestamp, new ICloudServices.ICloseSnapshotListener() {
                            @Override
                            public void onSuccess() {
                                onSyncronizeFinished(null);
                            }

                            @Override
                            public void onFailure(String error) {
                                onSyncronizeFinished(error);
                            }
                        });
                    }

                    @Override
                    public void onFailure(String error) {
                        onSyncronizeFinished(error);
                    }
                });
            }

            @Override
            public void onFailed(String error) {
                onSyncronizeFinished("Unable to login to google play services : "+error);
            }
        }, interactive);
    }

    /**
     * Reached once at the end of every sync path; a null or empty error means success.
     */
    public void onSyncronizeFinished(String error)
    {
        // The queue is taken and cleared first, so a listener may call syncronize again from its
        // callback.
        List<ICloudServices.ISyncronizeListener> listeners = new ArrayList<>(syncronizeListeners);
        syncronizeListeners.clear();
        isSyncronizing = false;
        for (ICloudServices.ISyncronizeListener syn: listeners) {
            if(StringUtil.isNullOrEmpty(error))
            {
                syn.onSuccess();
            } else {
                syn.onFailure(error);
            }
        }
        Logger.debug("Finished syncronizing...  Error = "+error);
        lastSyncronizeTimestamp = System.currentTimeMillis();

        // The thread is started only once, and only after a successful sync that opened a
        // snapshot.
        if(syncronizeCaller == null && StringUtil.isNullOrEmpty(error) && initialSyncSuccessful)
        {
            syncronizeCaller = new Thread(() -> {
                while (true) {
                    // App state 1 : app is in foreground
                    if(System.currentTimeMillis() - lastSyncronizeTimestamp >= syncInterval && !isSyncronizing
                            && ApplicationUtil.getAppState(context) == 1) {
                        Logger.debug("Syncronizing...");
                        // After starting a sync the loop checks again, and since the busy flag is
                        // set by then, it falls through to sleep.
                        syncronizeInternal(null, false);
                        continue;
                    }
                    try {
                        // An interrupt is only logged; the loop has no exit.
                        Thread.sleep(syncInterval);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            });
            syncronizeCaller.start();
        }
    }

    /**
     * Needs a snapshot opened by openSnapshot; otherwise it fails at once. Stored played time plus
     * this session's time becomes the new played time, e.g. 120000 + 45000 = 165000.
     */
    private void closeSnapshot(long timePlayed, final ICloudServices.ICloseSnapshotListener listener)
    {
        if(currentOpenedSnapshot != null)
        {
            Logger.debug("Preparing to commit snapshot...");
            long pastPlayedTime = currentOpenedSnapshot.getMetadata().getPlayedTime();

            Logger.debug("Past played Time : "+pastPlayedTime+" Current Session Time : "+timePlayed);

            // A negative stored played time counts as 0.
            if(pastPlayedTime < 0)
                pastPlayedTime = 0;
            long totalPlayedTime = pastPlayedTime + timePlayed;

            final Snapshot snapshotToWriteTo =
                    currentOpenedSnapshot;
            // Kept so a failed commit can put the previous tag back.
            final long prevSnapshotTag = localSnapshot.getTag();
            
            // A clean store still commits, but only the played time changes. A dirty one gets the
            // commit time as its tag, so other devices see a different tag and merge.
            if(isLocalSnapshotDirty) {
                Logger.debug("New changes found... committing...");
                long tag = System.currentTimeMillis();
                localSnapshot.setTag(tag);
                localSnapshot.setVersionCode(CLOUD_SERVICES_VERSION_CODE);
                snapshotToWriteTo.getSnapshotContents().writeBytes(localSnapshot.data.toString().getBytes(StringUtil.CHAR_SET));
            }

            SnapshotMetadataChange metaChange = new SnapshotMetadataChange.Builder()
                    .setPlayedTimeMillis(totalPlayedTime)
                    .build();

            Logger.debug("Total Played Time - "+totalPlayedTime+"Played time for this session - "+timePlayed);
            Logger.debug("Closing snapshot...");

            final SnapshotsClient client = getSnapshotClient();

            // The commit finishes asynchronously, after this method has returned.
            client.commitAndClose(snapshotToWriteTo, metaChange).addOnCompleteListener(new OnCompleteListener<SnapshotMetadata>() {
                @Override
                public void onComplete(@NonNull Task<SnapshotMetadata> task) {
                    Logger.debug("Finished closing snapshot...");
                    if (task.isSuccessful()) {
                        // The session restarts only on success, so time from a failed commit is
                        // counted in the next one.
                        lastSyncTimestamp = System.currentTimeMillis();
                        isLocalSnapshotDirty = false;
                        listener.onSuccess();
                    }
                    else
                    {
                        Logger.debug("Error committing to snapshot");
                        // Restores the tag so the local copy keeps matching the unchanged server
                        // copy.
                        localSnapshot.setTag(prevSnapshotTag);
                        //Discard changes on error.  we will try next time
                        client.discardAndClose(snapshotToWriteTo);
                        listener.onFailure(task.getException().getMessage());
                    }
                }
            });
            // Cleared as soon as the commit is requested, so the next sync opens a fresh snapshot.
            currentOpenedSnapshot = null;
        } else {
            listener.onFailure("Open snapshot before saving.");
        }
    }

    private SnapshotsClient getSnapshotClient() {
        return Games.getSnapshotsClient(context, GoogleSignIn.getLastSignedInAccount(context));
    }

    /**
     * The reason starts as ServerSync and becomes UserChange when the player id differs from the
     * previous open; the user-changed listener is notified before the open.
     */
    private void openSnapshot(final ICloudServices.IOpenSnapshotListener listener) {

        Logger.debug("Opening snapshot...");

        changeReason = ExternalChangeReason.ServerSync;
        GoogleAuth auth = GoogleAuth.getInstance(context);
        String accountId = auth.getPlayerId();
        //First check for account change
        if (previousAccountId != null && !previousAccountId.equals(accountId)) {
            if (userChangedListener != null) {
                userChangedListener.onChange(accountId);
            }
            changeReason = ExternalChangeReason.UserChange;
        }
        previousAccountId = accountId;

        String snapshotName = snapshotPrefixName +"-"+accountId;
        final SnapshotsClient client = getSnapshotClient();


        if(currentOpenedSnapshot != null){
            Logger.debug("Already opened the snapshot. Yet to get saved.");
            continueOpeningSnapshot(currentOpenedSnapshot, listener);
        } else {
            try {
                // The true flag creates the snapshot when none exists, so a new player starts from
                // empty contents.
                client.open(snapshotName, true, SnapshotsClient.RESOLUTION_POLICY_LONGEST_PLAYTIME)
                        .addOnCompleteListener(new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
                            @Override
                            public void onComplete(@NonNull Task<SnapshotsClient.DataOrConflict<Snapshot>> task) {
                                if (task.isSuccessful()) {
                                    SnapshotsClient.DataOrConflict<Snapshot> result = task.getResult();

                                    if (result.isConflict()) {
                                        // There was a conflict. Resolve it by taking the snapshot with the highest played time.

                                        SnapshotsClient.SnapshotConflict conflict = result.getConflict();
                                        Snapshot conflictingSnapshot = conflict.getConflictingSnapshot();
                                        Snapshot snapshot = conflict.getSnapshot();
                                        Snapshot resolvedSnapshot = conflictingSnapshot;

                                        // On equal played time the snapshot from getSnapshot is
                                        // kept.
                                        if (conflictingSnapshot.getMetadata().getPlayedTime() <= snapshot.getMetadata().getPlayedTime()) {
                                            resolvedSnapshot = snapshot;
                                        }

                                        client.resolveConflict(conflict.getConflictId(), resolvedSnapshot)
                                                .addOnCompleteListener(new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
                                                    @Override
                                                    public void onComplete(@NonNull Task<SnapshotsClient.DataOrConflict<Snapshot>> task)
                                                    {
                                                        // Continues with the snapshot that the resolve
                                                        // task returns. A failed resolve or a new conflict
                                                        // fails this sync, and the next one tries again.
                                                        if (task.isSuccessful() && !task.getResult().isConflict()) {
                                                            continueOpeningSnapshot(task.getResult().getData(), listener);
                                                        } else {
                                                            listener.onFailure(task.isSuccessful() ? "Snapshot conflict" : task.getException().getMessage());
                                                        }
                                                    }
                                                });

                                    } else {
                                        // There was no conflict.
                                        Snapshot snapshot = result.getData();
                                        continueOpeningSnapshot(snapshot, listener);
                                    }
                                } else {
                                    Logger.error("Error while loading: " + task.getException().getMessage());
                                    listener.onFailure(task.getException().getMessage());
                                }
                            }
                        });
            } catch (Exception e) {
                // Exceptions thrown while starting the open fail the sync the same way a failed
                // task does.
                listener.onFailure(e.getMessage());
            }
        }

    }

    /**
     * Opens the Play Games picker titled "Saved Slots" with adding and deleting allowed and at
     * most 5 snapshots shown.
     */
    private void showSavedGamesUI()
    {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        Games.getSnapshotsClient(context, account).getSelectSnapshotIntent("Saved Slots", true,
                true, 5).addOnSuccessListener(new OnSuccessListener<Intent>() {
            @Override
            public void onSuccess(Intent intent) {
                // Use the intent to display the select snapshots UI.
                ConnectorFragment.launchIntent(intent, (Activity) context, new IFragmentResultListener()
                {
                    @Override
                    public void onResult(int requestCode, Intent intent, boolean isUserCancelled)
                    {

                    }
                });
            }
        });
    }

    /**
     * Stores the snapshot for closeSnapshot, reads its contents and merges them when the server
     * tag differs from the local one or on the first sync. Server keys overwrite local ones and
     * local-only keys remain; the listener gets the differing keys and the local values from
     * before the merge.
     */
    private void continueOpeningSnapshot(Snapshot snapshot, final ICloudServices.IOpenSnapshotListener listener)
    {
        try {
            currentOpenedSnapshot = snapshot;

            byte[] data = snapshot
                    .getSnapshotContents().readFully();

            DataSnapshot serverCopy = new DataSnapshot(data);

            if(!initialSyncSuccessful){
                changeReason = ExternalChangeReason.InitialSync;
            }

            // Each commit stamps its time as the tag, so a differing tag means another writer
            // committed, e.g. local 1000 against server 2000.
            if (serverCopy.getTag() != localSnapshot.getTag() || changeReason == ExternalChangeReason.InitialSync)
            {   //Server differs with Local
                Logger.debug(String.format("Server version tag[%d] is different from local version tag[%d]",
                        serverCopy.getTag(),localSnapshot.getTag()));
                // Computed before the merge overwrites the local values.
                List<String> dirtyKeys = getDirtyKeys(serverCopy.data, localSnapshot.data);
                // A deep copy through JSON text, so the listener sees the pre-merge local values.
                JSONObject localClone = new JSONObject(localSnapshot.data.toString());
                Logger.debug("External Copy : "+ serverCopy.data.toString());
                Logger.debug("Local Copy : "+ localClone.toString());
                updateLocalFromServerSnapshot(serverCopy, localSnapshot);
                Logger.debug("Updated local Copy with server copy : "+ localSnapshot.data.toString());

                // On the initial sync the listener fires even when no key differs.
                if (dirtyKeys.size() > 0 || changeReason == ExternalChangeReason.InitialSync){
                    Logger.debug("Found conflicting keys : "+dirtyKeys.size()+ " Change reason : "+changeReason);
                    if (externalDataChangedListener != null) {
                        String[] keyArray = new String[dirtyKeys.size()];
                        externalDataChangedListener.onChange(changeReason, dirtyKeys.toArray(keyArray), localClone);
                    } else {
                        Logger.warning("No external data changed listener found. Set one with setExternalDataChangedListener");
                    }
                }
            }
            else
            {   //Both are same.
                // Stores the tag in the local data, so later compares use a saved value instead of
                // the current-time default.
                localSnapshot.setTag(serverCopy.getTag());
            }
            listener.onSuccess();
        } catch (Exception e) {
            // Any read, parse or listener failure fails this sync; the snapshot stays set, so the
            // next open reuses it.
            Logger.error("Error while reading Snapshot. Try again later..." +e);
            listener.onFailure(e.getMessage());
        }
    }

    /**
     * Only keys in remote are checked. A key missing from local makes get throw and counts as
     * dirty. Values are compared as JSON text, so a number stored as Long equals the same number
     * parsed as Integer. Tag and version keys are never reported.
     */
    private List<String> getDirtyKeys(JSONObject remote, JSONObject local){
        List<String> list = new ArrayList<>();
        Iterator<String> keys = remote.keys();

        while(keys.hasNext()){
            String key = keys.next();
            try {
                // Wrapping each value in a JSONArray turns any type, nested objects included, into
                // comparable text.
                if(!new JSONArray().put(remote.get(key)).toString().equals(new JSONArray().put(local.get(key)).toString()))
                    list.add(key);
            } catch (JSONException e) {
                list.add(key);
            }
        }
        DataSnapshot.removeMetaKeys(list);
        return list;
    }

    /**
     * Every server key, tag and version included, overwrites the local one, so the local tag ends
     * up equal to the server tag; keys that are only local remain.
     */
    private void updateLocalFromServerSnapshot(DataSnapshot server, DataSnapshot local)
    {
        Iterator<String> keys = server.data.keys();

        while (keys.hasNext()) {
            String key = keys.next();
            try {
                local.data.put(key, server.data.get(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
