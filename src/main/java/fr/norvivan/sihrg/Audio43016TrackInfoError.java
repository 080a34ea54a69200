/*
 * Runnable for a failed track-info request: it closes DIALOG_TRACK_INFO_PROGRESS and shows a long
 * toast with the unable-to-get-track-info message.
 */
package fr.norvivan.sihrg;

import android.widget.Toast;

final class Audio43016TrackInfoError implements Runnable {
	final Audio43016 activity;
	
	Audio43016TrackInfoError(final Audio43016 activity) {
		this.activity = activity;
	}//Audio43016TrackInfoError
	
	@Override
	public final void run() {
		activity.removeDialog(Audio43016.DIALOG_TRACK_INFO_PROGRESS);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}//run
	
}//class Audio43016TrackInfoError
