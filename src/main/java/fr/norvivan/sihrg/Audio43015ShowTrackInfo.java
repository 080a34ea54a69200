/*
 * Runnable that ends a track-info wait without fetched metadata. It closes dialog 3, stops the
 * blink and refreshes the playlist view. It then fills the track-info fields from the item's title
 * and description alone, leaving artist, album, year and shoutcast empty, and shows dialog 2.
 */
package fr.norvivan.sihrg;

final class Audio43015ShowTrackInfo implements Runnable {
	final Audio43015 activity;
	final AudioItem item;
	
	Audio43015ShowTrackInfo(final Audio43015 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}//Audio43015ShowTrackInfo
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.stopBlink();
		activity.refreshPlaylistView();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
	}//run
	
}//class Audio43015ShowTrackInfo
