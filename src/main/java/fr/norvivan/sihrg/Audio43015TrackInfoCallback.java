/*
 * Shows the metadata fetched for one item. It closes dialog 3 and stops the blink, then takes
 * title and description from the item and artist, album and year from the metadata. It clears the
 * shoutcast field, updates the views, marks track info as showing, refreshes the playlist and
 * opens dialog 2.
 */
package fr.norvivan.sihrg;

final class Audio43015TrackInfoCallback implements TrackInfoCallback {
	final Audio43015 activity;
	final AudioItem item;
	
	Audio43015TrackInfoCallback(final Audio43015 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}//Audio43015TrackInfoCallback
	
	@Override
	public final void onTrackMetadata(final TrackMetadata metadata) {
		activity.removeDialog(3);
		activity.stopBlink();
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
		activity.showDialog(2);
	}//onTrackMetadata
	
}//class Audio43015TrackInfoCallback
