/*
 * Builds and fills the track info dialogs and the texts shown in them. create wraps an inflated
 * info view in an alert dialog whose OK button and cancel both run the caller's close action.
 * createProgress makes the indeterminate progress dialog shown while info is fetched. streamTitle
 * and streamDetails turn a StreamInfo into the texts for a live stream, and both treat null and
 * the shared StreamInfo.empty() instance as no info. fill writes the texts into the view and hides
 * each empty section, while scrollToTop and fadeIn reset and animate that view when new info
 * arrives; every member is static and no state is kept.
 */
package com.mivorio.dev391844.app461738;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

/**
 * The track info dialogs of the screens that only show track info (Audio61078, Audio61088,
 * Audio61090, Audio61093, Audio61096), built and filled as the playlist screens build and fill
 * theirs: dialog 2 shows the track info from audio_track_info, dialog 3 is the progress dialog
 * shown while the info is fetched. Audio61094 and Audio61095 fill their own info view with fill
 * and scrollToTop.
 */
final class TrackInfoDialog {
    /**
     * Never instantiated; the class only groups static helpers.
     */
    private TrackInfoDialog() {
    }

    /** Dialog 2 around view, inflated from audio_track_info; OK and cancel run onClose. */
    static Dialog create(Context context, View view, final Runnable onClose) {
        return new AlertDialog.Builder(context)
                .setTitle(R.string.track_info_dialog_title)
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK and cancel run the same Runnable, so the caller needs only one close
                        // path for both ways out of the dialog.
                        onClose.run();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        onClose.run();
                    }
                })
                .create();
    }

    /** Dialog 3. Cancelling it removes it, so the next showDialog(3) builds it anew. */
    static Dialog createProgress(final Activity activity) {
        ProgressDialog progress = new ProgressDialog(activity);
        progress.setMessage(activity.getString(R.string.getting_track_info));
        // Indeterminate because no progress figure is known while the info is being fetched.
        progress.setIndeterminate(true);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                activity.removeDialog(3);
            }
        });
        return progress;
    }

    /**
     * The title for a live stream. Example: item "Radio One" with song "Blue Sky" gives "Radio
     * One", an empty line, then "Blue Sky". Without a song, or without info, the item title alone.
     */
    static String streamTitle(AudioItem item, StreamInfo streamInfo) {
        // StreamInfo.empty() is compared by identity, so only that shared instance counts as
        // empty. A song title of "" also falls through, so item "Radio One" with song "" gives
        // just "Radio One".
        if (streamInfo != null && streamInfo != StreamInfo.empty() && streamInfo.getSongTitle().length() > 0) {
            // The platform line separator, written twice to leave one blank line between the
            // station and the song.
            String newLine = System.getProperty("line.separator");
            return item.title + newLine + newLine + streamInfo.getSongTitle();
        }
        return item.title;
    }

    /**
     * The stream's status and figures, one a line; "" without info (null or StreamInfo.empty()),
     * which hides that section. A serverStatus of 0 is shown as offline, any other as online.
     */
    static String streamDetails(Context context, StreamInfo streamInfo) {
        if (streamInfo == null || streamInfo == StreamInfo.empty()) {
            return "";
        }
        String newLine = System.getProperty("line.separator");
        // Only 0 reads as offline, so a serverStatus of 1 or -1 both show online.
        String statusText = context.getString(streamInfo.serverStatus != 0
                ? R.string.metadata_status_online : R.string.metadata_status_offline);
        // Five lines in a fixed order: status, current and unique listeners, peak, max, then
        // bitrate. Each format string takes its numbers as arguments, and the first takes two.
        return statusText + newLine
                + context.getString(R.string.metadata_current_listeners,
                        streamInfo.currentListeners, streamInfo.uniqueListeners)
                + newLine + context.getString(R.string.metadata_peak_listeners, streamInfo.peakListeners)
                + newLine + context.getString(R.string.metadata_max_listeners, streamInfo.maxListeners)
                + newLine + context.getString(R.string.metadata_bitrate, streamInfo.bitrate);
    }

    /**
     * Puts the texts into view. A missing title shows track_has_no_title; every other section
     * shows its divider, heading and text only when its text is not empty.
     */
    static void fill(View view, String title, String artist, String album, String year, String shoutcast,
            String description) {
        TextView titleView = (TextView) view.findViewById(R.id.title_text);
        // Null and "" both count as no title and show the placeholder string.
        if (title == null || title.length() <= 0) {
            titleView.setText(R.string.track_has_no_title);
        } else {
            titleView.setText(title);
        }
        fillSection(view, R.id.artist_line, R.id.artist_heading, R.id.artist_text, artist);
        fillSection(view, R.id.album_line, R.id.album_heading, R.id.album_text, album);
        fillSection(view, R.id.year_line, R.id.year_heading, R.id.year_text, year);
        fillSection(view, R.id.shoutcast_line, R.id.shoutcast_heading, R.id.shoutcast_text, shoutcast);
        fillSection(view, R.id.description_line, R.id.description_heading, R.id.description_text, description);
    }

    private static void fillSection(View view, int lineId, int headingId, int textId, String text) {
        // One visibility for divider, heading and text, so a section is always shown or hidden
        // whole. Null or "" gives GONE, which also frees the section's space.
        int visibility = text == null || text.length() <= 0 ? View.GONE : View.VISIBLE;
        view.findViewById(lineId).setVisibility(visibility);
        view.findViewById(headingId).setVisibility(visibility);
        TextView textView = (TextView) view.findViewById(textId);
        // The text is set even when the section is hidden, so a reused view never keeps a text
        // left from an earlier fill.
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    /** Scrolls the info view back to its top. */
    static void scrollToTop(View view) {
        // Looks up the scrollview inside the info view and resets both axes to 0.
        view.findViewById(R.id.scrollview).scrollTo(0, 0);
    }

    /** Fades view in, so new info is seen to arrive. */
    static void fadeIn(View view) {
        // Loads the platform fade_in animation with the view's own context and starts it on the
        // view.
        view.startAnimation(AnimationUtils.loadAnimation(view.getContext(), android.R.anim.fade_in));
    }
}
