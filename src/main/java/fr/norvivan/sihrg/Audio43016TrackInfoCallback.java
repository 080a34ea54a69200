package fr.norvivan.sihrg;

final class Audio43016TrackInfoCallback implements TrackInfoCallback {
	final Audio43016 activity;
	final AudioItem item;
	
	Audio43016TrackInfoCallback(final Audio43016 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}//Audio43016TrackInfoCallback
	
	@Override
	public final void onTrackMetadata(final TrackMetadata metadata) {
		activity.removeDialog(3);
		activity.stopBlinking();
		activity.trackInfoTitle = item.title;
		// If metadata is null, the dialog still opens, with artist, album and year blank instead
		// of null.
		if (metadata != null) {
			activity.trackInfoArtist = metadata.artist;
			activity.trackInfoAlbum = metadata.album;
			activity.trackInfoYear = metadata.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Always cleared here, so a Shoutcast value from an earlier item never lingers.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.refreshPlaylistView();
		activity.showDialog(2);
	}//onTrackMetadata
	
}//class Audio43016TrackInfoCallback
