package fr.norvivan.sihrg;

final class Audio43017TrackInfoCallback implements TrackInfoCallback {
    final Audio43017 outer;
    final AudioItem item;

    Audio43017TrackInfoCallback(Audio43017 outer, AudioItem audioItem) {
        this.outer = outer;
        this.item = audioItem;
    }

    @Override
    public final void onTrackMetadata(TrackMetadata trackMetadata) {
        // Dialog 3 is removed before the views are refilled, and dialog 2 is shown only after they
        // are filled.
        this.outer.removeDialog(Audio43017.DIALOG_TRACK_INFO_PROGRESS);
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
        this.outer.showDialog(Audio43017.DIALOG_TRACK_INFO);
    }
}
