/*
 * Fills the owner's track-info fields from the item's title and description plus the received
 * artist, album and year, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev391844.app461738;

/**
 * Loaded listener for loading and displaying track info.
 * Displays track details in a dialog.
 */
final class TrackInfoLoadedListener implements TrackInfoListener {

    private final Audio61091 owner;
    private final AudioItem item;
    
    TrackInfoLoadedListener(Audio61091 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.initTrackInfoExtrasList();
        owner.trackInfoTitle = item.title;
        // A null info blanks artist, album and year, so the dialog still opens with only the
        // item's own title and description.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showTrackInfoExtrasList();
        owner.showingTrackInfo = true;
        // Here the list is cleared after showTrackInfoExtrasList, the reverse of the order used in
        // ShowTrackInfoRunnable.
        owner.clearTrackInfoExtrasList();
        owner.showDialog(2);
    }

}
