package com.mivorio.dev391844.app461738;

final class TrackInfoLoadedListener implements TrackInfoListener {
    private final AudioItem item;
    private final Audio61092 owner;

    TrackInfoLoadedListener(Audio61092 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        // The dialog is closed and the pending load cancelled before the fields are filled. A null
        // result leaves artist, album and year empty.
        owner.removeDialog(3);
        Audio61092.cancelTrackInfoLoad(owner);
        owner.trackInfoTitle = item.title;
        if(result != null) {
            owner.trackInfoArtist = result.artist;
            owner.trackInfoAlbum = result.album;
            owner.trackInfoYear = result.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio61092.beforeShowTrackInfo(owner);
        // The flag is set before the views are refreshed and dialog 2 is shown.
        owner.showingTrackInfo = true;
        Audio61092.refreshTrackInfoViews(owner);
        owner.showDialog(2);
    }
}
