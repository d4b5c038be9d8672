/*
 * Removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.mivorio.dev391844.app461738;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    private final Audio61091 owner;

    TrackInfoErrorRunnable(Audio61091 owner) {
        this.owner = owner;
    }
    
    @Override
    public void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
