/*
 * Shows the metadata fetched for one item. It closes DIALOG_TRACK_INFO_PROGRESS and stops the
 * blinking, then takes title and description from the item and artist, album and year from the
 * metadata. It clears the shoutcast field, updates the views, marks track info as showing,
 * refreshes the playlist and opens DIALOG_TRACK_INFO.
 */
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
		activity.removeDialog(Audio43016.DIALOG_TRACK_INFO_PROGRESS);
		activity.stopBlinking();
		activity.trackInfoTitle = item.title;
		// Null metadata leaves artist, album and year as empty strings rather than null.
		if (metadata != null) {
			activity.trackInfoArtist = metadata.artist;
			activity.trackInfoAlbum = metadata.album;
			activity.trackInfoYear = metadata.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.refreshPlaylistView();
		activity.showDialog(Audio43016.DIALOG_TRACK_INFO);
	}//onTrackMetadata
	
}//class Audio43016TrackInfoCallback
