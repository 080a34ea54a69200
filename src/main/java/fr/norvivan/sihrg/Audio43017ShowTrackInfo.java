/*
 * A Runnable, posted to the UI thread, that ends a track-info wait with no metadata: it closes the
 * progress dialog, fills the track-info fields from the item alone and opens the track-info
 * dialog.
 */
package fr.norvivan.sihrg;

final class Audio43017ShowTrackInfo implements Runnable {
    final Audio43017 activity;
    final AudioItem item;

    Audio43017ShowTrackInfo(Audio43017 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Same sequence as the metadata callback, with every metadata field blank; only the item's
        // title and description are shown.
        this.activity.removeDialog(Audio43017.DIALOG_TRACK_INFO_PROGRESS);
        this.activity.clearTrackInfo();
        // Here stopBlink comes before the fields are set, while the metadata callback calls it
        // only after the views are filled.
        this.activity.stopBlink();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.fillTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio43017.DIALOG_TRACK_INFO);
    }
}
