package com.mivorio.dev391844.app461738;

final class Audio61089_TrackInfoListener implements TrackInfoListener {
    final Audio61089 outer$0;
    final AudioItem val$item;

    Audio61089_TrackInfoListener(final Audio61089 this$0, final AudioItem val$item) {
        this.outer$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.outer$0.removeDialog(3);
        this.outer$0.resetTrackState();
        this.outer$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.outer$0.trackInfoArtist = trackInfo.artist;
            this.outer$0.trackInfoAlbum = trackInfo.album;
            this.outer$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.outer$0.trackInfoArtist = "";
            this.outer$0.trackInfoAlbum = "";
            this.outer$0.trackInfoYear = "";
        }
        // Every field is assigned before the text refresh and the dialog show that follow.
        this.outer$0.trackInfoShoutcast = "";
        this.outer$0.trackInfoDescription = this.val$item.description;
        this.outer$0.refreshTrackInfoText();
        this.outer$0.showingTrackInfo = true;
        this.outer$0.startRefreshAnimation();
        this.outer$0.showDialog(2);
    }
}
