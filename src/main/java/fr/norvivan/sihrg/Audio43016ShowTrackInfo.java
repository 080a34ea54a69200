/*
 * Runnable that ends a track-info wait without fetched metadata. It closes
 * DIALOG_TRACK_INFO_PROGRESS, stops the blinking and refreshes the playlist view. It fills the
 * track-info fields from the item's title and description, leaves artist, album, year and
 * shoutcast empty, and shows DIALOG_TRACK_INFO.
 */
package fr.norvivan.sihrg;

final class Audio43016ShowTrackInfo implements Runnable {
	final Audio43016 activity;
	final AudioItem item;
	
	Audio43016ShowTrackInfo(final Audio43016 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}//Audio43016ShowTrackInfo
	
	@Override
	public final void run() {
		activity.removeDialog(Audio43016.DIALOG_TRACK_INFO_PROGRESS);
		activity.stopBlinking();
		activity.refreshPlaylistView();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(Audio43016.DIALOG_TRACK_INFO);
	}//run
	
}//class Audio43016ShowTrackInfo
