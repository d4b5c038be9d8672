/*
 * Turns the tag lookup for one item into Audio61089's info dialog. Dialog 3 is removed and the
 * state reset. The title and description come from the item; the artist, album and year come from
 * the result, or are blank when it is null. Then the text is refreshed, the info is marked as
 * shown, the fade starts and dialog 2 opens.
 */
package com.mivorio.dev391844.app461738;

final class Audio61089_TrackInfoListener implements TrackInfoListener {
    final Audio61089 activity;
    final AudioItem item;

    Audio61089_TrackInfoListener(final Audio61089 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.resetTrackState();
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Every field is assigned before the text refresh and the dialog show that follow.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.refreshTrackInfoText();
        this.activity.showingTrackInfo = true;
        this.activity.startRefreshAnimation();
        this.activity.showDialog(2);
    }
}
