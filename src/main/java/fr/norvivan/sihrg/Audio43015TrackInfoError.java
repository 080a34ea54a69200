/*
 * Runnable for a failed track-info request: it closes dialog 3 and shows a long toast with the
 * unable-to-get-track-info message.
 */
package fr.norvivan.sihrg;

import android.widget.Toast;

final class Audio43015TrackInfoError implements Runnable {
	final Audio43015 activity;
	
	Audio43015TrackInfoError(final Audio43015 activity) {
		this.activity = activity;
	}//Audio43015TrackInfoError
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}//run
	
}//class Audio43015TrackInfoError
