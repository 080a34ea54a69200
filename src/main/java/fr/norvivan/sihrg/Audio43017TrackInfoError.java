/*
 * A Runnable that ends a failed track-info lookup on Audio43017: the progress dialog is removed
 * and a long toast says the track info could not be fetched.
 */
package fr.norvivan.sihrg;

import android.widget.Toast;

final class Audio43017TrackInfoError implements Runnable {
    final Audio43017 activity;

    Audio43017TrackInfoError(Audio43017 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the toast so it does not stay on screen after the failure.
        this.activity.removeDialog(Audio43017.DIALOG_TRACK_INFO_PROGRESS);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
