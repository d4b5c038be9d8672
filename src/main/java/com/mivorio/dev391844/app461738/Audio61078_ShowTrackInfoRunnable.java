/*
 * Opens this screen's info dialog for an item that has neither tags nor a stream status. It goes
 * through the static wrappers of Audio61078 because those steps are private there.
 */
package com.mivorio.dev391844.app461738;

/**
 * Opens the same info dialog as a null TrackInfo would, filled only from the item's title and
 * description.
 */
final class Audio61078_ShowTrackInfoRunnable implements Runnable {
    final Audio61078 activity;
    final AudioItem item;

    Audio61078_ShowTrackInfoRunnable(Audio61078 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio61078.resetTrackState(this.activity);
        // The fade starts here before the fields are filled, whereas the track info listener fades
        // after the text refresh.
        Audio61078.startRefreshAnimation(this.activity);
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoYear = "";
        // fill gets empty strings here, not the nulls left by the reset.
        this.activity.infoShoutcast = "";
        this.activity.infoDescription = this.item.description;
        Audio61078.refreshTrackInfoText(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
