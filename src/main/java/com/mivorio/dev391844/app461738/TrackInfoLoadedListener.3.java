package com.mivorio.dev391844.app461738;

final class TrackInfoLoadedListener implements TrackTagsCallback {
    final Audio61095 outer;
    final AudioItem item;

    TrackInfoLoadedListener(Audio61095 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackTags(TrackTags trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown, so both are never up together.
        outer.removeDialog(3);
        Audio61095.resetTrackInfo(outer);
        outer.trackInfoTitle = item.title;
        // Null tags blank artist, album and year, so values from an earlier track are not shown.
        // The Shoutcast field is always blank here.
        if (null != trackInfo) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio61095.prepareTrackInfo(outer);
        outer.showingTrackInfo = true;
        Audio61095.stopTitleBlink(outer);
        outer.showDialog(2);
    }
}
