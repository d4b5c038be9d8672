/*
 * Closes the metadata progress dialog on the given Audio61095 and shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev391844.app461738;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
    final Audio61095 outer;

    UnableToGetTrackInfoRunnable(Audio61095 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audio61095.DLG_METADATA_PROGRESS);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
