package fr.norvivan.sihrg;

import android.os.AsyncTask;

/**
 * Common base of the track-info tasks (InfoLoaderTask, AssetInfoTask, RemoteInfoTask), so a screen
 * keeps whichever one is running in one field and cancels it with cancel(true) when the wait
 * dialog is cancelled or the screen goes away. Each task reads one source on the worker thread,
 * keeps what it found, and hands it to its callback in onPostExecute, on the main thread. A
 * cancelled task never calls back, because AsyncTask runs onCancelled instead of onPostExecute.
 */
public abstract class InfoTask<Params> extends AsyncTask<Params, Void, Void> {
}
