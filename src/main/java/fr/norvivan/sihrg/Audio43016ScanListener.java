package fr.norvivan.sihrg;

/**
 * Hands an InfoLoaderTask result for one playlist item back to the Audio43016 activity.
 */
final class Audio43016ScanListener implements InfoLoaderTask.Callback {
	final Audio43016 activity;
	final AudioItem item;
	
	Audio43016ScanListener(final Audio43016 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}//Audio43016ScanListener

	@Override
	public final void onInfoLoaded(final ShoutcastInfo info) {
		activity.showTrackInfo(item, info);
	}//onInfoLoaded

	@Override
	public final void onLoadError(final String content, final int status) {
		// Only statuses -1 and -3 store the returned content in lastBadHtml. Every failure then shows
		// the item's own title and description.
		switch (status) {
		case -1:
		case -3:
			activity.lastBadHtml = content;
			break;
		}
		activity.runOnUiThread(new Audio43016ShowTrackInfo(activity, item));
	}//onLoadError
	
}//class Audio43016ScanListener
