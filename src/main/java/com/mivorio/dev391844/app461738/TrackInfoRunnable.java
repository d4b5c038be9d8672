/*
 * Replaces the owner's dialog 3 with dialog 2 to show track info from an AudioItem. It cancels any
 * pending track info load and refreshes the views. It then sets title and description from the
 * item, clears artist, album, year and shoutcast, and marks showingTrackInfo before showing the
 * dialog.
 */
package com.mivorio.dev391844.app461738;

final class TrackInfoRunnable implements Runnable {
    private final AudioItem item;
    private final Audio61092 owner;

    TrackInfoRunnable(Audio61092 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio61092.cancelTrackInfoLoad(owner);
        Audio61092.refreshTrackInfoViews(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio61092.beforeShowTrackInfo(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
