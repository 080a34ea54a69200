package fr.norvivan.sihrg;

/**
 * Hands an InfoLoaderTask result for one playlist item back to the Audio43015 activity.
 */
final class Audio43015ScanListener implements InfoLoaderTask.Callback {
	final Audio43015 activity;
	final AudioItem item;
	
	Audio43015ScanListener(final Audio43015 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}//Audio43015ScanListener

	@Override
	public final void onInfoLoaded(final ShoutcastInfo info) {
		activity.showTrackInfo(item, info);
	}//onInfoLoaded

	@Override
	public final void onLoadError(final String content, final int status) {
		// Only statuses -1 and -3 keep the returned content on the activity. Whatever the status,
		// the wait ends on the item's own title and description.
		switch (status) {
		case -1:
		case -3:
			activity.lastBadHtml = content;
			break;
		}
		activity.runOnUiThread(new Audio43015ShowTrackInfo(activity, item));
	}//onLoadError
	
}//class Audio43015ScanListener
