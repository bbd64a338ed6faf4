/*
 * Runs one startActivityForResult round trip for code that is not itself a fragment. launchIntent
 * attaches a new headless fragment holding the listener and starts the intent from it. The
 * fragment's onActivityResult then passes the outcome on and detaches it.
 */
package com.priterex.android.essentialkit.common;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;

import com.priterex.android.essentialkit.common.interfaces.IFragmentResultListener;

/**
 * Starts an intent for a result from a fragment added to the given activity, hands the result on
 * and removes itself.
 */
public class ConnectorFragment extends Fragment
{
    private static final String TAG = ConnectorFragment.class.getSimpleName();
    private static final int REQUEST_CODE = 1;
    private IFragmentResultListener listener;

    public static void launchIntent(Intent intent, Activity activity, IFragmentResultListener listener)
    {
        ConnectorFragment fragment = new ConnectorFragment();
        fragment.listener = listener;
        // commitNow attaches the fragment before returning, which Fragment.startActivityForResult
        // on the next line requires; a plain commit would leave it unattached at that point.
        activity.getFragmentManager().beginTransaction().add(fragment, TAG).commitNow();
        fragment.startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only RESULT_CANCELED counts as cancelled; any other result code is passed on as not
        // cancelled, and data may be null.
        listener.onResult(requestCode, data, resultCode == Activity.RESULT_CANCELED);
        // Removed after the listener runs, so each launch leaves no fragment behind once its
        // result arrives.
        getFragmentManager().beginTransaction().remove(this).commit();
    }
}
