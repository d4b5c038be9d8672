package com.mivorio.dev391844.app461738;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio61095 outer;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio61095 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio61095.resetTrackInfo(outer);
        Audio61095.stopTitleBlink(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio61095.prepareTrackInfo(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
