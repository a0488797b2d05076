package com.mivorio.dev794332.app931159;

import android.widget.Toast;

/**
 * Reports that the track info could not be fetched.
 */
final class Audio530021$19 implements Runnable
{
    final Audio530021 activity;

    Audio530021$19(Audio530021 activity)
    {
        this.activity = activity;
    }

    /**
     * Close dialog 3 and display information that getting track info
     * has failed
     */
    public void run()
    {
        // Dialog 3 is removed before the toast so it does not stay open after the failure.
        activity.removeDialog(3);

                Toast.makeText(activity,
                        R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
