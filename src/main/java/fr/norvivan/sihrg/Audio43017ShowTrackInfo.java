package fr.norvivan.sihrg;

final class Audio43017ShowTrackInfo implements Runnable {
    final Audio43017 outer;
    final AudioItem item;

    Audio43017ShowTrackInfo(Audio43017 outer, AudioItem audioItem) {
        this.outer = outer;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Same sequence as the metadata callback, with every metadata field blank; only the item's
        // title and description are shown.
        this.outer.removeDialog(Audio43017.DIALOG_TRACK_INFO_PROGRESS);
        this.outer.clearTrackInfo();
        this.outer.stopBlink();
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.fillTrackInfoViews();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(Audio43017.DIALOG_TRACK_INFO);
    }
}
