package fr.norvivan.sihrg;

final class Audio43017$17 implements TrackInfoCallback {
    final Audio43017 outer;
    final AudioItem item;

    Audio43017$17(Audio43017 outer, AudioItem audioItem) {
        this.outer = outer;
        this.item = audioItem;
    }

    @Override
    public final void onTrackMetadata(TrackMetadata trackMetadata) {
        // Dialog 3 is removed before the views are refilled, and dialog 2 is shown only after they
        // are filled.
        this.outer.removeDialog(3);
        this.outer.clearTrackInfo();
        this.outer.trackInfoTitle = this.item.title;
        // Without metadata, artist, album and year are blanked so values from an earlier track do
        // not show.
        if (trackMetadata != null) {
            this.outer.trackInfoArtist = trackMetadata.artist;
            this.outer.trackInfoAlbum = trackMetadata.album;
            this.outer.trackInfoYear = trackMetadata.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // Shoutcast info does not apply to a track read from metadata.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.fillTrackInfoViews();
        this.outer.showingTrackInfo = true;
        this.outer.stopBlink();
        this.outer.showDialog(2);
    }
}
