/*
 * Fills the owner's track-info fields from the item's own title and description only, blanking
 * artist, album, year and Shoutcast, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev391844.app461738;

final class ShowTrackInfoRunnable implements Runnable {
    private final Audio61091 owner;
    private final AudioItem item;

    ShowTrackInfoRunnable(Audio61091 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public void run() {
        // Show the info for this item
        owner.removeDialog(3);
        owner.initTrackInfoExtrasList();
        // The extras list is initialised, then cleared before it is shown, so no entries from an
        // earlier item remain.
        owner.clearTrackInfoExtrasList();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showTrackInfoExtrasList();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
