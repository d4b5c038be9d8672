/*
 * Ends a failed lookup by removing progress dialog 3 and showing a long toast; the info fields and
 * dialog 2 stay as they were.
 */
package com.mivorio.dev391844.app461738;

import android.widget.Toast;

final class Audio61089_UnableToGetTrackInfoRunnable implements Runnable
{
    final Audio61089 activity;

    Audio61089_UnableToGetTrackInfoRunnable(final Audio61089 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
