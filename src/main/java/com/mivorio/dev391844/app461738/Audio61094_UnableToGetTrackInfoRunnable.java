package com.mivorio.dev391844.app461738;

import android.widget.Toast;

/**
 * The literal 1 is Toast.LENGTH_LONG.
 */
final class Audio61094_UnableToGetTrackInfoRunnable implements Runnable
{
	final Audio61094 this$0;

	Audio61094_UnableToGetTrackInfoRunnable(Audio61094 audio61094)
	{
		this.this$0 = audio61094;
	}

	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
