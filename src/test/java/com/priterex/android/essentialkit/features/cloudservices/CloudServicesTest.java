/*
 * Drives CloudServices through its public calls and checks its local values, the callbacks it
 * fires and what lands in the saved-game store. Helpers sign in an account through a system
 * property, open or commit saved games directly, and collect sync results and change reports. Once
 * an account is signed in, the tests expect each syncronize call to have reported before it
 * returns, so results are read on the next line. Several devices of one player are played by
 * building several CloudServices on fresh Activities.
 */
package com.priterex.android.essentialkit.features.cloudservices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.priterex.android.essentialkit.common.ByteBuffer;
import com.priterex.android.essentialkit.utilities.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * CloudServices as the engine calls it, against the Play services stand-ins in stubs/. Each test
 * signs in its own account, so no test depends on what another left in the saved games.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudServicesTest
{
    /**
     * Makes account names unique across tests, since SnapshotsClient keeps saved games in static
     * maps for the whole process.
     */
    private static int accounts;
    /**
     * The Activity of the latest newDevice call; sign-in tests read the started intents from it
     * and feed results back.
     */
    private Activity activity;

    private static String signIn(String name)
    {
        // For example, the first call with "sync" gives "sync-1". GoogleSignIn reads this property
        // as the signed-in account, so devices built afterwards sign in as it.
        String account = name + "-" + (++accounts);
        System.setProperty(GoogleSignIn.ACCOUNT_PROPERTY, account);
        return account;
    }

    /** A device of the same player: a new Activity with its own CloudServices. */
    private CloudServices newDevice()
    {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        CloudServices device = new CloudServices(activity);
        // Keeps the auto-sync thread that each first sync starts from syncing while later tests run.
        device.setSyncInterval(3600);
        return device;
    }

    /** Syncs and gives null on success, the error on failure, or "pending" when neither came. */
    private static String sync(CloudServices device)
    {
        List<String> results = new ArrayList<>();
        device.syncronize(listener(results));
        // An empty list means neither callback ran before syncronize returned, as when the sign-in
        // screen is still open.
        return results.isEmpty() ? "pending" : results.get(0);
    }

    private static ICloudServices.ISyncronizeListener listener(List<String> results)
    {
        return new ICloudServices.ISyncronizeListener()
        {
            @Override
            public void onSuccess()
            {
                results.add(null);
            }

            @Override
            public void onFailure(String error)
            {
                results.add(error);
            }
        };
    }

    private static SnapshotsClient snapshots()
    {
        // Uses whichever account the property names now; the context is null because
        // getSnapshotsClient only reads the account.
        return Games.getSnapshotsClient(null, GoogleSignIn.getLastSignedInAccount(null));
    }

    private static JSONObject saved(String account) throws Exception
    {
        // Opens without creating, so reading a save never makes an empty one.
        byte[] bytes = snapshots().open("cpnp-snapshot-" + account, false, SnapshotsClient.RESOLUTION_POLICY_LONGEST_PLAYTIME)
                .getResult().getData().getSnapshotContents().readFully();
        // ISO-8859-1 maps each byte to one char, so the stored bytes are read back unchanged.
        return new JSONObject(new String(bytes, StringUtil.CHAR_SET));
    }

    /** What another program writes to a saved game that it opened. */
    private static void commit(Snapshot snapshot, byte[] contents, long playedTime)
    {
        snapshot.getSnapshotContents().writeBytes(contents);
        // The played time decides which copy wins a conflict under the longest-playtime policy.
        snapshots().commitAndClose(snapshot, new SnapshotMetadataChange.Builder().setPlayedTimeMillis(playedTime).build());
    }

    private static Snapshot open(String account)
    {
        return snapshots().open("cpnp-snapshot-" + account, true, SnapshotsClient.RESOLUTION_POLICY_LONGEST_PLAYTIME)
                .getResult().getData();
    }

    private static class Changes implements ICloudServices.IExternalDataChangedListener
    {
        ExternalChangeReason reason;
        String[] keys;
        JSONObject localCopy;

        @Override
        public void onChange(ExternalChangeReason reason, String[] changedKeys, JSONObject localCopy)
        {
            this.reason = reason;
            keys = changedKeys;
            // Sorted in place so assertions compare against a fixed order, whatever order the keys
            // came in.
            Arrays.sort(keys);
            this.localCopy = localCopy;
        }
    }

    private static byte[] everyByte()
    {
        // Covers all 256 values, including those that are negative as Java bytes.
        byte[] bytes = new byte[256];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) i;
        return bytes;
    }

    @Test
    public void keyValueStoreKeepsEachType() throws Exception
    {
        CloudServices device = newDevice();
        device.setBool("sound", true);
        // 1L << 40 is 1099511627776, beyond int range, so a value cut to 32 bits would fail.
        device.setLong("coins", 1L << 40);
        device.setDouble("volume", 0.75);
        device.setString("name", "Ann");
        device.setByteArray("state", new ByteBuffer(everyByte()));

        assertTrue(device.getBool("sound"));
        assertEquals(1L << 40, device.getLong("coins"));
        assertEquals(0.75, device.getDouble("volume"), 0);
        assertEquals("Ann", device.getString("name"));
        assertArrayEquals(everyByte(), device.getByteArray("state").getBytes());
        // getSnapshot is expected to give the store as JSON text.
        assertEquals("Ann", new JSONObject(device.getSnapshot()).getString("name"));
        assertEquals("Cloud Services", device.getFeatureName());
    }

    @Test
    public void missingAndRemovedKeysReadAsDefaults()
    {
        CloudServices device = newDevice();
        device.setString("name", "Ann");
        device.setLong("coins", 3);
        device.removeKey("name");
        // A removed string key reads as the empty string, not null.
        assertEquals("", device.getString("name"));
        // The long under "coins" is gone, so each typed getter gives its default: false, 0, NaN
        // and an empty array.
        device.removeAllKeys();

        assertFalse(device.getBool("coins"));
        assertEquals(0, device.getLong("coins"));
        assertTrue(Double.isNaN(device.getDouble("coins")));
        assertEquals(0, device.getByteArray("coins").getBytes().length);
    }

    @Test
    public void syncMergesServerCopyTellsTheChangesAndCommits() throws Exception
    {
        String account = signIn("sync");
        CloudServices first = newDevice();
        first.setString("name", "first");
        first.setByteArray("state", new ByteBuffer(everyByte()));
        Changes firstChanges = new Changes();
        first.setExternalDataChangedListener(firstChanges);
        // Even a first sync against a newly created, empty save is reported as InitialSync.
        assertNull(sync(first));
        assertEquals(ExternalChangeReason.InitialSync, firstChanges.reason);

        CloudServices second = newDevice();
        second.setString("name", "second");
        second.setString("device", "second");
        Changes changes = new Changes();
        second.setExternalDataChangedListener(changes);
        assertNull(sync(second));

        assertEquals(ExternalChangeReason.InitialSync, changes.reason);
        // Only server keys whose values differ are reported: name and state, not device, which
        // exists only locally.
        assertArrayEquals(new String[]{"name", "state"}, changes.keys);
        // localCopy keeps the pre-merge value, while the getters show the server's name won and
        // the local-only key was kept.
        assertEquals("second", changes.localCopy.getString("name"));
        assertEquals("first", second.getString("name"));
        assertEquals("second", second.getString("device"));
        assertArrayEquals(everyByte(), second.getByteArray("state").getBytes());
        JSONObject saved = saved(account);
        assertEquals("second", saved.getString("device"));
        // After merging, the second device commits, so the save holds its key, the version code 2
        // and its local tag.
        assertEquals(2, saved.getInt(DataSnapshot.SNAPSHOT_VERSION_CODE_KEY));
        assertEquals(new JSONObject(second.getSnapshot()).getLong(DataSnapshot.SNAPSHOT_TAG_KEY),
                saved.getLong(DataSnapshot.SNAPSHOT_TAG_KEY));

        assertNull(sync(first));
        // Only device, which the second device added, counts as changed now.
        assertEquals(ExternalChangeReason.ServerSync, firstChanges.reason);
        assertArrayEquals(new String[]{"device"}, firstChanges.keys);

        // A listener may sync again from its own callback.
        List<String> again = new ArrayList<>();
        // A sync started from onSuccess must also run and report exactly once.
        first.syncronize(new ICloudServices.ISyncronizeListener()
        {
            @Override
            public void onSuccess()
            {
                first.syncronize(listener(again));
            }

            @Override
            public void onFailure(String error)
            {
            }
        });
        assertEquals(Arrays.asList((String) null), again);
    }

    @Test
    public void syncWithNoAccountSignsInThroughTheScreenAndQueuesASecondCall()
    {
        // With no account, silent sign-in fails, so sync has to show the sign-in screen.
        System.clearProperty(GoogleSignIn.ACCOUNT_PROPERTY);
        CloudServices device = newDevice();
        List<String> results = new ArrayList<>();
        device.syncronize(listener(results));
        device.syncronize(listener(results));

        Intent signInScreen = shadowOf(activity).getNextStartedActivity();
        assertNotNull(signInScreen);
        // Only one screen for two calls: the second waits on the first sign-in.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(results.isEmpty());

        // getSignedInAccountFromIntent signs in the fresh name in the extra, after which both
        // waiting calls succeed.
        shadowOf(activity).receiveResult(signInScreen, Activity.RESULT_OK,
                new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT, "chosen-" + (++accounts)));
        assertEquals(Arrays.asList(null, null), results);
    }

    @Test
    public void cancelledSignInFailsTheSyncAndLetsItBeCalledAgain()
    {
        System.clearProperty(GoogleSignIn.ACCOUNT_PROPERTY);
        CloudServices device = newDevice();
        List<String> results = new ArrayList<>();
        device.syncronize(listener(results));

        // A cancelled result with no data reaches the sync listener as a failure.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals(1, results.size());
        assertTrue(results.get(0), results.get(0).startsWith("Unable to login to google play services"));

        // A new sign-in screen shows the cancelled attempt left nothing pending; the null listener
        // does not make the call throw.
        device.syncronize(null);
        assertNotNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void failedCommitRollsTheTagBackAndIsRetried() throws Exception
    {
        String account = signIn("retry");
        CloudServices device = newDevice();
        device.setLong("coins", 1);
        assertNull(sync(device));
        // Changes the save, so the first device's next sync sees an external change and fires its
        // listener mid-sync.
        CloudServices other = newDevice();
        other.setLong("gems", 1);
        assertNull(sync(other));

        device.setLong("level", 3);
        // Signed out after the saved game is opened, so the commit fails.
        device.setExternalDataChangedListener((reason, keys, localCopy) -> System.clearProperty(GoogleSignIn.ACCOUNT_PROPERTY));
        // This is the message commitAndClose gives without an account.
        assertEquals("Sign-in required", sync(device));

        System.setProperty(GoogleSignIn.ACCOUNT_PROPERTY, account);
        device.setExternalDataChangedListener(null);
        device.setLong("coins", 5);
        assertNull(sync(device));
        JSONObject saved = saved(account);
        // level was set only before the failed sync, so it was kept pending and sent again; coins
        // shows the newer local 5 beat the server's 1.
        assertEquals(3, saved.getLong("level"));
        assertEquals(5, saved.getLong("coins"));
        assertEquals(5, device.getLong("coins"));
    }

    @Test
    public void conflictIsResolvedWithTheLongerPlayedCopy()
    {
        String account = signIn("conflict");
        // Both copies open at version 0. The first commit matches and stores version 1, while the
        // second, still at 0, goes to the conflicting map.
        Snapshot shorter = open(account);
        Snapshot longer = open(account);
        commit(shorter, "{\"winner\":\"shorter\"}".getBytes(), 1000);
        // Committed after the other, so it is kept as the conflicting copy.
        commit(longer, "{\"winner\":\"longer\"}".getBytes(), 5000);

        CloudServices device = newDevice();
        assertNull(sync(device));
        // The 5000 ms copy wins over the 1000 ms one, even though the store held it back as the
        // conflict.
        assertEquals("longer", device.getString("winner"));
    }

    @Test
    public void anotherPlayerSignedInGetsTheirOwnSavedGame()
    {
        signIn("before");
        CloudServices device = newDevice();
        device.setString("owner", "before");
        assertNull(sync(device));

        // The property is process-wide, so the first device also finds this account on its next
        // sync.
        String newPlayer = signIn("after");
        CloudServices theirs = newDevice();
        theirs.setString("owner", "after");
        assertNull(sync(theirs));

        List<String> users = new ArrayList<>();
        device.setUserChangedListener(users::add);
        Changes changes = new Changes();
        device.setExternalDataChangedListener(changes);
        assertNull(sync(device));

        // Player takes its id from the account, so the reported id equals the account name.
        assertEquals(Arrays.asList(newPlayer), users);
        assertEquals(ExternalChangeReason.UserChange, changes.reason);
        // The first device now holds the new player's saved game in place of its own owner value.
        assertEquals("after", device.getString("owner"));
    }

    @Test
    public void autoSyncCommitsChangesEveryInterval() throws Exception
    {
        String account = signIn("auto");
        CloudServices device = newDevice();
        // A half-second interval for the auto-sync thread that the first sync starts.
        device.setSyncInterval(0.5f);
        device.setString("name", "Ann");
        assertNull(sync(device));
        // The auto-sync thread sleeps a whole interval after the first sync.
        device.setString("later", "synced");

        // Polls for up to 10 s every 50 ms, since the thread runs on its own schedule.
        long deadline = System.currentTimeMillis() + 10000;
        try {
            while (!saved(account).has("later") && System.currentTimeMillis() < deadline)
                Thread.sleep(50);
        } finally {
            // Keeps this thread from syncing other tests' accounts.
            device.setSyncInterval(3600);
        }
        // Read again after the loop, so a timeout fails showing the saved value, which optString
        // gives as empty when missing.
        assertEquals("synced", saved(account).optString("later"));
    }

    @Test
    public void savedGameInBase64IsRead()
    {
        String account = signIn("base64");
        // The save holds Base64 text of the JSON, which sync is expected to decode.
        commit(open(account), Base64.encode("{\"name\":\"Ann\"}".getBytes(), Base64.DEFAULT), 0);

        CloudServices device = newDevice();
        assertNull(sync(device));
        assertEquals("Ann", device.getString("name"));
    }

    @Test
    public void savedGameNeitherJsonNorBase64IsReplacedByLocalData() throws Exception
    {
        String account = signIn("unreadable");
        // Content that parses as neither is expected to be replaced by the local store without
        // failing the sync.
        commit(open(account), "hello".getBytes(), 0);

        CloudServices device = newDevice();
        device.setString("name", "Ann");
        assertNull(sync(device));
        assertEquals("Ann", saved(account).getString("name"));
    }

    @Test
    public void removeAllKeysReachesTheSavedGame() throws Exception
    {
        String account = signIn("clear");
        CloudServices device = newDevice();
        device.setString("name", "Ann");
        assertNull(sync(device));

        Changes changes = new Changes();
        device.setExternalDataChangedListener(changes);
        device.removeAllKeys();
        assertNull(sync(device));

        // Clearing locally is not an external change: no callback fires and the server's name is
        // not merged back.
        assertNull(changes.reason);
        assertFalse(saved(account).has("name"));
        assertFalse(new JSONObject(device.getSnapshot()).has("name"));
    }

    @Test
    public void unchangedNumbersAreNotReportedAsChanged()
    {
        signIn("numbers");
        CloudServices device = newDevice();
        device.setLong("coins", 5);
        device.setDouble("ratio", 2.0);
        assertNull(sync(device));
        CloudServices other = newDevice();
        // other starts empty and takes coins and ratio from the save, then writes them back with
        // name added.
        assertNull(sync(other));
        other.setString("name", "Ann");
        assertNull(sync(other));

        Changes changes = new Changes();
        device.setExternalDataChangedListener(changes);
        assertNull(sync(device));

        // Only name is reported, so the numbers that passed through another device still compare
        // equal; localCopy, from before the merge, lacks name.
        assertArrayEquals(new String[]{"name"}, changes.keys);
        assertFalse(changes.localCopy.has("name"));
    }
}
