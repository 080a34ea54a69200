/*
 * Receives the metadata lookup for one item and shows it in Audio43017's track-info dialog. The
 * progress dialog goes, the fields are rebuilt from the item and the metadata, the views are
 * refilled, and then the info dialog opens.
 */
package fr.norvivan.sihrg;

final class Audio43017TrackInfoCallback implements TrackInfoCallback {
    final Audio43017 activity;
    final AudioItem item;

    Audio43017TrackInfoCallback(Audio43017 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackMetadata(TrackMetadata trackMetadata) {
        // Dialog 3 is removed before the views are refilled, and dialog 2 is shown only after they
        // are filled.
        this.activity.removeDialog(Audio43017.DIALOG_TRACK_INFO_PROGRESS);
        this.activity.clearTrackInfo();
        // Title and description always come from the item and never from the metadata, even when
        // metadata is present.
        this.activity.trackInfoTitle = this.item.title;
        // Without metadata, artist, album and year are blanked so values from an earlier track do
        // not show.
        if (trackMetadata != null) {
            this.activity.trackInfoArtist = trackMetadata.artist;
            this.activity.trackInfoAlbum = trackMetadata.album;
            this.activity.trackInfoYear = trackMetadata.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Shoutcast info does not apply to a track read from metadata.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.fillTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.stopBlink();
        // The blinking stops only once the views hold the new values, just before the dialog
        // opens.
        this.activity.showDialog(Audio43017.DIALOG_TRACK_INFO);
    }
}
