/*
 * Turns the tag lookup for one item into Audio61078's info dialog. It removes dialog 3 and clears
 * the old fields, then takes the title and description from the item and the artist, album and
 * year from the result. After that it refreshes the text, marks the info as shown, fades the view
 * in and opens dialog 2.
 */
package com.mivorio.dev391844.app461738;

final class Audio61078_TrackInfoListener implements TrackInfoListener {
    final Audio61078 activity;
    final AudioItem item;

    Audio61078_TrackInfoListener(Audio61078 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audio61078.resetTrackState(this.activity);
        // The title always comes from the item, never from the tags, so it is set even for a null
        // result.
        this.activity.infoTitle = this.item.title;
        // A null TrackInfo still opens the info dialog. Artist, album and year are blanked so
        // values from an earlier item are not shown.
        if (trackInfo != null) {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoYear = trackInfo.year;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoYear = "";
        }
        // The shoutcast section is cleared on every path.
        this.activity.infoShoutcast = "";
        this.activity.infoDescription = this.item.description;
        Audio61078.refreshTrackInfoText(this.activity);
        // The flag is set before showDialog so that it is already in place when the dialog opens.
        this.activity.showingTrackInfo = true;
        Audio61078.startRefreshAnimation(this.activity);
        this.activity.showDialog(2);
    }
}
