/*
 * Passes the outcome of an info load for one item to the Audio43017 screen. Loaded info goes
 * straight to showTrackInfo; an error instead posts Audio43017ShowTrackInfo to the UI thread, so
 * the item's own text is shown.
 */
package fr.norvivan.sihrg;

final class Audio43017ScanListener implements InfoLoaderTask.Callback {
    final Audio43017 activity;
    final AudioItem item;

    Audio43017ScanListener(Audio43017 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo shoutcastInfo) {
        this.activity.showTrackInfo(this.item, shoutcastInfo);
    }

    @Override
    public final void onLoadError(String html, int code) {
        // The HTML is kept only for failure codes -3 and -1. Whatever the code, the wait ends on the
        // item's own title and description.
        if (code == -3 || code == -1) {
            this.activity.lastBadHtml = html;
        }
        this.activity.runOnUiThread(new Audio43017ShowTrackInfo(this.activity, this.item));
    }
}
