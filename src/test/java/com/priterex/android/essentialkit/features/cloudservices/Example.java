/*
 * main runs the one test through JUnitCore so the walk-through can start as a plain program, and
 * exits with 0 on success or 1 otherwise. The test prints what both change listeners and the sync
 * listener report, then the store.
 */
package com.priterex.android.essentialkit.features.cloudservices;

import android.app.Activity;

import com.priterex.android.essentialkit.common.ByteBuffer;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The engine's part, under Robolectric: creates CloudServices on the game's Activity, sets the
 * listeners, stores a value of each type, syncs and prints what comes back. See the README.
 */
@RunWith(RobolectricTestRunner.class)
public class Example
{
    public static void main(String[] args)
    {
        Result result = JUnitCore.runClasses(Example.class);
        // runClasses prints nothing itself, so each failure's stack trace is printed here.
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        // Robolectric leaves threads running.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CloudServices cloudServices = new CloudServices(activity);
        cloudServices.setUserChangedListener(playerId -> System.out.println("User changed: " + playerId));
        cloudServices.setExternalDataChangedListener((reason, changedKeys, localCopy) -> System.out.println(
                "External data changed (" + reason + "): " + Arrays.toString(changedKeys) + ", local copy before the merge: " + localCopy));

        cloudServices.setBool("sound", true);
        cloudServices.setLong("coins", 250);
        cloudServices.setDouble("volume", 0.75);
        cloudServices.setString("name", "Ann");
        // (byte) 255 is -1 in Java, so the array includes a byte outside 0-127.
        cloudServices.setByteArray("state", new ByteBuffer(new byte[]{0, 1, (byte) 255}));
        cloudServices.syncronize(new ICloudServices.ISyncronizeListener()
        {
            @Override
            public void onSuccess()
            {
                System.out.println("Sync succeeded");
            }

            @Override
            public void onFailure(String error)
            {
                System.out.println("Sync failed: " + error);
            }
        });
        // Printed after syncronize returns, so it shows the store as JSON text, with whatever the
        // sync had merged by then.
        System.out.println(cloudServices.getFeatureName() + ": " + cloudServices.getSnapshot());
    }
}
