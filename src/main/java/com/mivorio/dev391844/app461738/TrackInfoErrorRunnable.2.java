package com.mivorio.dev391844.app461738;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    private final Audio61092 owner;

    TrackInfoErrorRunnable(Audio61092 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and shows a long toast. No track info dialog is opened.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
