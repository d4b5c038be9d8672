package com.mivorio.dev391844.app461738;

import android.widget.Toast;

final class Audio61089_UnableToGetTrackInfoRunnable implements Runnable
{
    final Audio61089 outer$0;

    Audio61089_UnableToGetTrackInfoRunnable(final Audio61089 outer$0) {
        this.outer$0 = outer$0;
    }

    @Override
    public final void run() {
        this.outer$0.removeDialog(3);
        Toast.makeText(this.outer$0, R.string.unable_to_get_track_info, 1).show();
    }
}
