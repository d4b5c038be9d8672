/*
 * Shows Audio61088's info dialog for an item that has no tags or stream status. The title and
 * description come from the item and the other four texts are empty; dialog 3 is removed first and
 * dialog 2 is opened last.
 */
package com.mivorio.dev391844.app461738;

final class Audio61088_ShowTrackInfoRunnable implements Runnable
{
    final Audio61088 activity;
    final AudioItem item;
    
    Audio61088_ShowTrackInfoRunnable(final Audio61088 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.resetTrackState();
        // Here the animation starts before the fields are set, unlike the track info listener.
        this.activity.startRefreshAnimation();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        // Empty strings, not the nulls left by the reset, reach fill.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.refreshTrackInfoText();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
