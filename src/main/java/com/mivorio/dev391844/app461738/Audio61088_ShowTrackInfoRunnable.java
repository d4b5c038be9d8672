package com.mivorio.dev391844.app461738;

final class Audio61088_ShowTrackInfoRunnable implements Runnable
{
    final Audio61088 outer$0;
    final AudioItem val$item;
    
    Audio61088_ShowTrackInfoRunnable(final Audio61088 this$0, final AudioItem val$item) {
        this.outer$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void run() {
        this.outer$0.removeDialog(3);
        this.outer$0.resetTrackState();
        // Here the animation starts before the fields are set, unlike the track info listener.
        this.outer$0.startRefreshAnimation();
        this.outer$0.trackInfoTitle = this.val$item.title;
        this.outer$0.trackInfoArtist = "";
        this.outer$0.trackInfoAlbum = "";
        this.outer$0.trackInfoYear = "";
        this.outer$0.trackInfoShoutcast = "";
        this.outer$0.trackInfoDescription = this.val$item.description;
        this.outer$0.refreshTrackInfoText();
        this.outer$0.showingTrackInfo = true;
        this.outer$0.showDialog(2);
    }
}
