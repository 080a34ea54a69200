/*
 * Runs an Android service that tracks audio URLs against locally cached files, starts downloads
 * for them, and keeps that tracking map persisted under a named cache file. Clients reach it
 * through a binder or through start intents. Downloading, saving, loading and updating another
 * cache file are handed to other services by intent, and their outcomes come back as local
 * broadcasts to four inner receivers registered in onCreate. Those receivers update the live
 * AudioCacheMap, the pending-URL set and the active download count, and re-announce each event
 * under this service's own BROADCAST_ actions. A static map keyed by cache file name passes
 * AudioCacheMap instances by name, and lastChangeTime compared with lastSaveTime decides whether a
 * save is needed.
 */
package fr.norvivan.sihrg;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService 
       extends Service 
       implements CacheRequest {

  /**
   * Actions accepted by onStartCommand; ACTION_START and ACTION_SET_ITEM are matched there but do
   * nothing.
   */
  private static final String ACTION_START = "fr.norvivan.sihrg.AudioCache.action.START";
  private static final String ACTION_SAVE_CACHE = "fr.norvivan.sihrg.AudioCache.action.SAVE_CACHE";
  private static final String ACTION_LOAD_CACHE = "fr.norvivan.sihrg.AudioCache.action.LOAD_CACHE";
  private static final String ACTION_SET_ITEM = "fr.norvivan.sihrg.AudioCache.action.SET_ITEM";
  private static final String ACTION_DOWNLOAD = "fr.norvivan.sihrg.AudioCache.action.DOWNLOAD";
  private static final String ACTION_DELETE = "fr.norvivan.sihrg.AudioCache.action.DELETE";

  /**
   * Actions this service sends through LocalBroadcastManager, so only receivers in the same
   * process get them; each intent also carries CATEGORY_DEFAULT.
   */
  private static final String BROADCAST_CACHE_DOWNLOADED = "fr.norvivan.sihrg.AudioCache.broadcast.DOWNLOADED";
  private static final String BROADCAST_CACHE_ALREADY_DOWNLOADED = "fr.norvivan.sihrg.AudioCache.broadcast.ALREADY_IN_CACHE";
  private static final String BROADCAST_CACHE_DOWNLOADING = "fr.norvivan.sihrg.AudioCache.broadcast.DOWNLOADING";
  private static final String BROADCAST_CACHE_DELETED = "fr.norvivan.sihrg.AudioCache.broadcast.DELETED";
  private static final String BROADCAST_CACHE_CANCELLED = "fr.norvivan.sihrg.AudioCache.broadcast.CANCELLED";
  private static final String BROADCAST_CACHE_LOADED = "fr.norvivan.sihrg.AudioCache.broadcast.LOADED";
  private static final String BROADCAST_CACHE_SAVED = "fr.norvivan.sihrg.AudioCache.broadcast.SAVED";
  private static final String BROADCAST_CACHE_STATUS_CHANGE = "fr.norvivan.sihrg.AudioCache.broadcast.STATUS_CHANGE";
  private static final String BROADCAST_CACHE_ERROR = "fr.norvivan.sihrg.AudioCache.broadcast.ERROR";

  /**
   * The cancel action is sent to FileDownloader; the other four are the broadcasts
   * FileDownloaderReceiver registers for in onCreate.
   */
  private static final String DOWNLOADER_ACTION_CANCEL = "fr.norvivan.sihrg.FileDownloader.action.CANCEL";
  private static final String DOWNLOADER_DOWNLOADED = "fr.norvivan.sihrg.FileDownloader.broadcast.DOWNLOADED";
  private static final String DOWNLOADER_DOWNLOADING = "fr.norvivan.sihrg.FileDownloader.broadcast.DOWNLOADING";
  private static final String DOWNLOADER_PROGRESS = "fr.norvivan.sihrg.FileDownloader.broadcast.PROGRESS";
  private static final String DOWNLOADER_CANCELLED = "fr.norvivan.sihrg.FileDownloader.broadcast.CANCELLED";
  private static final String DOWNLOADER_ERROR = "fr.norvivan.sihrg.FileDownloader.broadcast.ERROR";

  /**
   * Outcomes of a save, handled by AudioCacheSaverReceiver.
   */
  private static final String SAVER_SAVED = "fr.norvivan.sihrg.AudioCacheSaver.broadcast.SAVED";
  private static final String SAVER_CANCELLED = "fr.norvivan.sihrg.AudioCacheSaver.broadcast.CANCELLED";
  private static final String SAVER_ERROR = "fr.norvivan.sihrg.AudioCacheSaver.broadcast.ERROR";

  /**
   * Outcomes of a load, handled by AudioCacheLoaderReceiver; each may carry
   * EXTRA_MERGE_AND_DELETE, which selects a different path there.
   */
  private static final String LOADER_LOADED = "fr.norvivan.sihrg.AudioCacheLoader.broadcast.LOADED";
  private static final String LOADER_FILE_NOT_FOUND = "fr.norvivan.sihrg.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
  private static final String LOADER_CANCELLED = "fr.norvivan.sihrg.AudioCacheLoader.broadcast.CANCELLED";
  private static final String LOADER_ERROR = "fr.norvivan.sihrg.AudioCacheLoader.broadcast.ERROR";

  /**
   * SET_DOWNLOADED asks AudioCacheUpdater to mark a URL downloaded in a cache file other than the
   * current one; the three broadcasts are its outcomes.
   */
  private static final String UPDATER_ACTION_SET_DOWNLOADED = "fr.norvivan.sihrg.AudioCacheUpdater.action.SET_DOWNLOADED";
  private static final String UPDATER_SAVED = "fr.norvivan.sihrg.AudioCacheUpdater.broadcast.SAVED";
  private static final String UPDATER_CANCELLED = "fr.norvivan.sihrg.AudioCacheUpdater.broadcast.CANCELLED";
  private static final String UPDATER_ERROR = "fr.norvivan.sihrg.AudioCacheUpdater.broadcast.ERROR";

  /**
   * Extra keys used both in requests to the helper services and in their replies;
   * EXTRA_AUDIO_CACHE_FILENAME tags a download with the cache file that asked for it, so replies
   * can be matched to currentFile.
   */
  private static final String EXTRA_FILE = "fr.norvivan.sihrg.extra.FILE";
  private static final String EXTRA_STATUS = "fr.norvivan.sihrg.extra.STATUS";
  private static final String EXTRA_FILENAME = "fr.norvivan.sihrg.extra.FILENAME";
  private static final String EXTRA_AUDIO_CACHE_FILENAME = "fr.norvivan.sihrg.extra.AUDIO_CACHE_FILENAME";
  private static final String EXTRA_FROM_URI = "fr.norvivan.sihrg.extra.FROM_URI";
  private static final String EXTRA_TO_PATH = "fr.norvivan.sihrg.extra.TO_PATH";
  private static final String EXTRA_KEY = "fr.norvivan.sihrg.extra.KEY";
  private static final String EXTRA_PATH = "fr.norvivan.sihrg.extra.PATH";
  private static final String EXTRA_ACCEPT_HEADER = "fr.norvivan.sihrg.extra.ACCEPT_HEADER";
  private static final String EXTRA_AUTOPLAY = "fr.norvivan.sihrg.extra.AUTOPLAY";
  private static final String EXTRA_AUTOPLAY_INTENT = "fr.norvivan.sihrg.extra.AUTOPLAY_INTENT";
  private static final String EXTRA_TIMESTAMP = "fr.norvivan.sihrg.extra.TIMESTAMP";
  private static final String EXTRA_OVERWRITE = "fr.norvivan.sihrg.extra.OVERWRITE";
  private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "fr.norvivan.sihrg.extra.UNACCEPTABLE_MIME_TYPES";
  private static final String EXTRA_ERROR_MESSAGE = "fr.norvivan.sihrg.extra.ERROR_MESSAGE";
  private static final String EXTRA_MERGE_AND_DELETE = "fr.norvivan.sihrg.extra.MERGE_AND_DELETE";
  private static final String EXTRA_ONLY_IF_CHANGED = "fr.norvivan.sihrg.extra.ONLY_IF_CHANGED";
  private static final String EXTRA_PROGRESS_BYTES = "fr.norvivan.sihrg.extra.PROGRESS_BYTES";
  private static final String EXTRA_TOTAL_BYTES = "fr.norvivan.sihrg.extra.TOTAL_BYTES";

  /**
   * Notification channel created in onCreate on API 26 and later and used by the download
   * notification builder.
   */
  private static final String CHANNEL_ID = "audio_cache";

  private static final String PREFERENCES = "AudioCacheService";
  /**
   * Prefix for a boolean in the PREFERENCES file; "notfound_" plus a cache file name marks that
   * file as merged and deleted, and loadAndMerge skips any file so marked.
   */
  private static final String KEY_NOTFOUND = "notfound_";

  /**
   * Name of the cache file the live cache belongs to; empty until setCurrentFile or switchCache
   * sets it, and saves with no name fall back to it.
   */
  private String currentFile = "";
  /**
   * Name of the load in flight; loadFile refuses to start a second load of the same name, and
   * loader replies for other names are ignored. Reset to empty in onCreate and onDestroy.
   */
  private String loadingFile;
  /**
   * Name of the save in flight; startSaver refuses a second save of the same name, and saver
   * replies are handled only when their name matches this.
   */
  private String savingFile;
  /**
   * File to load once the running save ends, whatever its outcome; cleared when that load starts.
   */
  private String nextFile = "";
  /**
   * Stamped on every status change and after loads; the cache needs saving while this is later
   * than lastSaveTime.
   */
  private long lastChangeTime;
  private long lastSaveTime;
  /**
   * Time the latest save was started; copied into lastSaveTime only when that save reports
   * success.
   */
  private long saveStartTime;
  /**
   * Process-wide registry of caches by file name, created on first putCache as a
   * ConcurrentHashMap. It is static so a map can be handed over by name alongside an intent that
   * carries only the name.
   */
  private static Map<String, AudioCacheMap> caches;
  /**
   * Set in onCreate; every broadcast helper assumes onCreate has already run.
   */
  LocalBroadcastManager localBroadcastManager;
  /**
   * When set, it receives each status change after the local broadcast has gone out.
   */
  private CacheRequest.StatusListener externalListener;

  /**
   * URLs whose download was started and has not reached a final outcome. The set is replaced by
   * null when it empties, so null and empty mean the same, and isPending handles both.
   */
  private Set<String> pendingDownloads;
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  /**
   * Downloads started and not yet finished. startDownload increments it, and each final outcome
   * decrements it; at zero the count is clamped, a dirty cache is saved and the foreground
   * notification is removed.
   */
  private int activeDownloads;
  private NotificationCompat.Builder notificationBuilder;
  private NotificationManager notificationManager;

  /**
   * Given to every AudioCacheMap this service uses, so the map's own deletions turn into a DELETED
   * broadcast on success or an error broadcast naming the file on failure.
   */
  private AudioCacheMap.DeleteListener deleteListener =
      new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDelete(String url, String filePath, boolean deleted) {
          if (deleted) {
            broadcastDeleted(url, filePath);
          }
          else {
            broadcastFileError(url, getString(R.string.unable_to_delete_file, filePath));
          }
        }
      };

  /**
   * Live cache for currentFile; onCreate replaces it when it is null or the shared default, and
   * onDestroy sets it to null.
   */
  AudioCacheMap cache = new AudioCacheMap(deleteListener);

  /**
   * Attached to the live cache. Each state change stamps lastChangeTime, which makes needsSave
   * true, then broadcasts STATUS_CHANGE with the state's enum name and the URL.
   */
  private CacheRequest.StatusListener statusListener =
      new CacheRequest.StatusListener() {
        @Override
        public final void onStatusChanged(String url, CacheItem.CacheState state) {
          lastChangeTime = System.currentTimeMillis();
          Intent intent = new Intent();
          intent.setAction(BROADCAST_CACHE_STATUS_CHANGE);
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          intent.putExtra(EXTRA_STATUS, state.name());
          intent.putExtra(EXTRA_FILE, url);
          localBroadcastManager.sendBroadcast(intent);
          if (externalListener != null) {
            externalListener.onStatusChanged(url, state);
          }
        }
      };

  /**
   * Null or empty keys are ignored; a null value removes the key, so putCache("a", null) drops the
   * map registered as "a".
   */
  public static void putCache(String key, AudioCacheMap value) {

    if (key != null && key.length() > 0) {
      if (caches == null) {
        caches = new ConcurrentHashMap<String, AudioCacheMap>();
      }
      if (caches != null) {
        if (value != null) {
          caches.put(key, value);
        }
        else {
          caches.remove(key);
        }
      }
    }
  }

  /**
   * Returns null for an empty key, for an unknown key, or before any putCache has created the
   * registry.
   */
  public static AudioCacheMap getCache(String key) {
    AudioCacheMap map = null;

    if (key != null && key.length() > 0 && caches != null) {
      map = caches.get(key);
    }
    return map;
  }

  /**
   * Called when the active download count reaches zero and from onDestroy, so changes are written
   * once at the end of a burst of downloads.
   */
  private void saveIfDirty() {
    if (needsSave()) { // lastChangeTime > lastSaveTime
      // Hand the current cache to AudioCacheSaver.
      startSaver(currentFile, cache);
    }
  }

  /**
   * Static so it needs only a Context. Writes through apply, so the flag is committed in the
   * background while the in-memory value changes at once.
   */
  private static void markNotFound(Context context, String filename) {

    if (filename != null && filename.length() > 0) {
      SharedPreferences preferences =
          context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putBoolean(KEY_NOTFOUND + filename, true);
          editor.apply();
        }
      }
    }
  }

  /**
   * Registers the map under the file name before starting the saver, since the intent carries only
   * that name. A second request for the name already in savingFile is dropped. saveStartTime is
   * taken here, so a change made while the save runs still leaves the cache dirty after success.
   */
  private void startSaver(String filename, AudioCacheMap map) {

    if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFile)) {
      Intent intent = new Intent(this, AudioCacheSaver.class);
      AudioCacheService.putCache(filename, map);
      intent.putExtra(EXTRA_FILENAME, filename);
      savingFile = filename;
      saveStartTime = System.currentTimeMillis();
      ContextCompat.startForegroundService(this, intent);
    }
  }

  /**
   * If no map is registered under the name, an empty map gets the listeners, is registered and
   * becomes live at once while the loader is asked to fill that name. When the load reports
   * success, switchCache runs again for the same name, takes the map then registered and, with
   * merging, folds the placeholder's entries into it. currentFile is updated on both paths.
   */
  private void switchCache(String filename, boolean mergeCaches) {
    AudioCacheMap map = getCache(filename);
    if (map == null) {
      // Switch caches, there is no cache for the named file.
      cache = new AudioCacheMap(deleteListener);
      cache.statusListener = statusListener;
      AudioCacheService.putCache(filename, cache);
      loadFile(filename);
    }
    else {
      map.deleteListener = deleteListener;
      map.statusListener = statusListener;
      if (mergeCaches && cache != null && map != cache) {
        // Merge the previous cache into this one.
        map.mergeFrom(cache);
      }
      cache = map;
    }
    currentFile = filename;
  }

  /**
   * Example: a change at 1000 after a save started at 900 and succeeded gives lastSaveTime 900, so
   * this stays true until the next save.
   */
  private boolean needsSave() {
    return lastChangeTime > lastSaveTime;
  }

  /**
   * Built once and reused, so progress updates change only the text and bar of one ongoing
   * notification, and setOnlyAlertOnce keeps those updates from alerting again.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      notificationBuilder =
          new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
              .setContentTitle(getString(R.string.status_downloading))
              .setCategory(NotificationCompat.CATEGORY_SERVICE)
              .setSmallIcon(android.R.drawable.stat_sys_download)
              .setTicker("")
              .setOnlyAlertOnce(true)
              .setOngoing(true)
              .setShowWhen(false);
    }
    return notificationBuilder;
  }

  /**
   * Saves the live cache under the given name, which need not be currentFile.
   */
  private void saveFile(String filename) {
    startSaver(filename, cache);
  }

  /**
   * ArraySet ignores duplicates, so a URL is held once however many times it is added.
   */
  private void addPending(String url) {
    if (pendingDownloads == null) {
      pendingDownloads = new ArraySet<String>();
    }
    pendingDownloads.add(url);
  }

  /**
   * Generic error with an empty EXTRA_FILE and no message; used when a reply gives no detail.
   */
  final void broadcastError() {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_CACHE_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILE, "");
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Loads use startService, while saves use startForegroundService. Empty names and the name
   * already loading are ignored, and starting the chained nextFile clears it so it is not loaded
   * twice.
   */
  final void loadFile(String filename) {
    Intent intent;

    if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
      intent = new Intent(this, AudioCacheLoader.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      loadingFile = filename;
      startService(intent);
      if (filename.equals(nextFile)) {
        nextFile = "";
      }
    }
  }

  /**
   * setProgress, setStatus and setDownloaded forward to the live cache and do nothing once
   * onDestroy has cleared it.
   */
  public final void setProgress(String url, int progress) {
    if (cache != null) {
      cache.setProgress(url, progress);
    }
  }

  public final void setStatus(String url, CacheItem.CacheState status) {
    if (cache != null) {
      cache.setState(url, status);
    }
  }

  /**
   * Announces a finished download with the source URL and its local path.
   */
  final void broadcastDownloaded(String fromUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_CACHE_DOWNLOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FROM_URI, fromUri);
    intent.putExtra(EXTRA_TO_PATH, toPath);
    localBroadcastManager.sendBroadcast(intent);
  }

  public final void setDownloaded(String url, boolean flag) {
    if (cache != null) {
      cache.setDownloaded(url, flag);
    }
  }

  /**
   * Checks run in order: a pending URL returns true at once; a cached URL whose file still exists
   * returns true without downloading unless overwrite is set; otherwise, when caching is enabled,
   * the download is queued and true is returned. False means no live cache, an empty URL, or
   * caching disabled. A URL marked cached whose file is gone falls through and downloads again.
   */
  public final boolean startDownload(String url, boolean overwrite, boolean autoplay,
                               PendingIntent autoplayIntent) {
    // A download requested earlier for this URL has not finished yet.
    if (isPending(url)) {
      return true;
    }
    if (cache != null && url != null && url.length() > 0) {
      if (!overwrite && cache.isCached(url)) {
        final String toPath = cache.getFilePath(url);
        if (new File(toPath).exists()) {
          // Example: a cached URL with its file present and overwrite false becomes READY,
          // ALREADY_IN_CACHE is broadcast, the autoplay intent is sent now, and no downloader is
          // started.
          cache.setState(url, CacheItem.CacheState.READY);
          Intent intent = new Intent();
          intent.setAction(BROADCAST_CACHE_ALREADY_DOWNLOADED);
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          intent.putExtra(EXTRA_FROM_URI, url);
          intent.putExtra(EXTRA_TO_PATH, toPath);
          localBroadcastManager.sendBroadcast(intent);
          // A file that is already here plays at once when it was asked for.
          if (autoplay && autoplayIntent != null) {
            try {
              autoplayIntent.send();
            } catch (PendingIntent.CanceledException e) {
              ; // No big deal.
            }
          }
          return true;
        }
      }
      // The URL goes to QUEUED before the downloader starts, and the target directory is created
      // first so the downloader can write into it.
      if (CacheSettings.isEnabled()) {
        cache.setState(url, CacheItem.CacheState.QUEUED);
        (new File(cache.getDirectory())).mkdirs();
        // The temp path is stored on the item before the download starts, while the final path
        // goes to the downloader as EXTRA_TO_PATH.
        String tempPath = cache.getTempPath(url);
        cache.setTempPath(url, tempPath);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra(EXTRA_FROM_URI, url);
        intent.putExtra(EXTRA_TO_PATH, cache.getFilePath(url));
        intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
        intent.putExtra(EXTRA_AUTOPLAY, autoplay);
        // Tags the request with the current cache file so replies can be told apart if currentFile
        // changes meanwhile.
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
        intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
        if (autoplayIntent != null) {
          intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }
        intent.putExtra(EXTRA_OVERWRITE, overwrite);
        ArrayList<String> unacceptableTypes = new ArrayList<String>();
        unacceptableTypes.add("text/html");
        intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableTypes);
        startService(intent);
        addPending(url);
        final Notification notification =
            getNotificationBuilder()
                .setContentText("")
                .build();
        // Paired with the decrement done on each final outcome. startForeground uses one
        // notification id for every download, so further calls update the same notification.
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
        return true;
      }
    }
    return false;
  }

  /**
   * Announces a removed file with its URL and former path.
   */
  final void broadcastDeleted(String fromUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_CACHE_DELETED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FROM_URI, fromUri);
    intent.putExtra(EXTRA_TO_PATH, toPath);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Asks the loader to read another cache file so it can be merged with the live cache and then
   * deleted; AudioCacheLoaderReceiver does the merge. Files flagged in preferences and the current
   * file are skipped. filename must be non-null, since its length is read at once.
   */
  public final void loadAndMerge(String filename) {
    Intent intent;

    if (filename.length() > 0) {
      boolean notFound = false;
      if (filename.length() > 0) {
        SharedPreferences preferences =
            getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (preferences != null) {
          notFound = preferences.getBoolean(KEY_NOTFOUND + filename, false);
        }
      }
      if (!notFound && !filename.equals(currentFile)) {
        intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
        startService(intent);
      }
    }
  }

  /**
   * Error broadcast that names the URL concerned and carries a readable message.
   */
  final void broadcastFileError(String url, String error) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_CACHE_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_ERROR_MESSAGE, error);
    intent.putExtra(EXTRA_FILE, url);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Empty names are ignored and the same name returns at once. With a prior named file, its map is
   * registered and saved, then the new file's cache is taken without merging. With no prior name,
   * whatever was collected in the unnamed cache is merged into the new file's cache. Example:
   * currentFile "a", setCurrentFile("b") saves "a" and switches to "b".
   */
  public final void setCurrentFile(String filename) {

    if (filename.length() > 0) {
      if (cache != null) {
        if (filename.equals(currentFile)) {
          // Already using the specified cache.
          return;
        }
        else if (currentFile != null && currentFile.length() > 0) {
          // Save the prior cache, then switch without merging it.
          putCache(currentFile, cache);
          saveFile(currentFile);
          switchCache(filename, false);
        }
        else {
          // Merge any previous data into the new current file's cache.
          switchCache(filename, true);
        }
      }
      else {
        // Switch caches, there is no prior cache.
        switchCache(filename, false);
      }
    }
  }

  /**
   * False for a null URL or when nothing is pending.
   */
  final boolean isPending(String url) {
    return pendingDownloads != null && url != null &&
           pendingDownloads.contains(url);
  }

  /**
   * Plain download: no overwrite and no autoplay, so a URL already on disk is reported as already
   * cached.
   */
  public final boolean downloadFile(String url) {
    return startDownload(url, false, false, null);
  }

  /**
   * Only QUEUED or DOWNLOADING items are cancelled, and the state changes only when
   * FileDownloader's CANCELLED broadcast comes back. The timestamp and cache file name go with the
   * request, as they do when the download is started.
   */
  public final void cancelDownload(String url) {
    if (cache != null && url != null && url.length() > 0) {
      CacheItem.CacheState state = cache.getState(url);
      if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
        final Intent intent =
            new Intent(DOWNLOADER_ACTION_CANCEL, null, getApplicationContext(), FileDownloader.class);
        intent.putExtra(EXTRA_FROM_URI, url);
        intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
        startService(intent);
      }
    }
  }

  /**
   * Returns true when a delete was started or there was nothing on disk to delete; false when
   * caching is disabled, there is no live cache, the URL is empty or it is not cached. An existing
   * file is deleted by FileDeleteTask, and the item is reset only in its callback; a missing file
   * resets the item at once with no broadcast.
   */
  public final boolean deleteCachedFile(String url) {
    boolean success = false;

    if (cache != null && url != null && url.length() > 0 && CacheSettings.isEnabled()) {
      if (cache.isCached(url)) {
        final String path = cache.getFilePath(url);
        if (path != null && path.length() > 0) {
          final File file = new File(path);
          if (file.exists()) {
            final FileDeleteTask task =
                new FileDeleteTask(
                    new FileDeleteTask.DeleteCallback() {
                      @Override
                      public final void onResult(boolean status) {
                        if (status) {
                          cache.setDownloaded(url, false);
                          cache.setState(url, CacheItem.CacheState.READY);
                          broadcastDeleted(url, path);
                        }
                        else {
                          broadcastFileError(url, getString(R.string.unable_to_delete_file, path));
                        }
                      }
                    });
            task.execute(path);
            success = true;
          }
          else {
            cache.setDownloaded(url, false);
            cache.setState(url, CacheItem.CacheState.READY);
            success = true;
          }
        }
        else {
          success = true; // No cached content to delete.
        }
      }
    }
    return success;
  }

  /**
   * Falls back to an empty item when there is no live cache; isTracked, isCached and getFilePath
   * fall back to false, false and "".
   */
  public final CacheItem getItem(String url) {
    if (cache != null) {
      return cache.getItem(url);
    }
    return CacheItem.empty();
  }

  public final boolean isTracked(String url) {
    if (cache != null) {
      return cache.isTracked(url);
    }
    return false;
  }

  public final boolean isCached(String url) {
    if (cache != null) {
      return cache.isCached(url);
    }
    return false;
  }

  public final String getFilePath(String url) {
    if (cache != null) {
      return cache.getFilePath(url);
    }
    return "";
  }

  /**
   * Announces that a cache file's contents have been applied.
   */
  final void broadcastLoaded(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_CACHE_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Announces a cancelled save or load of the named file.
   */
  final void broadcastCancelled(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_CACHE_CANCELLED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Each bind gets a new binder around this instance; onUnbind returns true, so later binds call
   * onRebind.
   */
  @Override
  public IBinder onBind(Intent intent) {
    return new ServiceBinder<AudioCacheService>(AudioCacheService.this);
  }

  /**
   * Creates a quiet notification channel (low importance, hidden on the lock screen, no badge,
   * lights or vibration), gives the live cache its listeners and registers the four receivers.
   * Each receiver is registered only when its field is null, and registering the saver and loader
   * receivers resets savingFile and loadingFile.
   */
  @Override
  public void onCreate() {
    super.onCreate();
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    notificationManager =
        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      final NotificationChannel channel =
          new NotificationChannel(
              CHANNEL_ID,
              getString(R.string.audio_manager_notification_channel),
              NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }
    // Listeners are never attached to AudioCacheMap.DEFAULT_CACHE; a fresh map takes its place.
    if (cache == null || cache == AudioCacheMap.DEFAULT_CACHE) {
      cache = new AudioCacheMap(deleteListener);
    }
    cache.statusListener = statusListener;
    //
    // Register for the broadcasts of the downloader, saver,
    // loader and updater services.
    //
    if (downloaderReceiver == null) {
      IntentFilter filter = new IntentFilter(DOWNLOADER_DOWNLOADED);
      filter.addAction(DOWNLOADER_DOWNLOADING);
      filter.addAction(DOWNLOADER_PROGRESS);
      filter.addAction(DOWNLOADER_CANCELLED);
      filter.addAction(DOWNLOADER_ERROR);
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        localBroadcastManager.registerReceiver(downloaderReceiver, filter);
      }
    }
    if (saverReceiver == null) {
      IntentFilter filter = new IntentFilter(SAVER_SAVED);
      filter.addAction(SAVER_CANCELLED);
      filter.addAction(SAVER_ERROR);
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        localBroadcastManager.registerReceiver(saverReceiver, filter);
        savingFile = "";
      }
    }
    if (loaderReceiver == null) {
      IntentFilter filter = new IntentFilter(LOADER_LOADED);
      filter.addAction(LOADER_FILE_NOT_FOUND);
      filter.addAction(LOADER_CANCELLED);
      filter.addAction(LOADER_ERROR);
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        localBroadcastManager.registerReceiver(loaderReceiver, filter);
        loadingFile = "";
      }
    }
    if (updaterReceiver == null) {
      IntentFilter filter = new IntentFilter(UPDATER_SAVED);
      filter.addAction(UPDATER_CANCELLED);
      filter.addAction(UPDATER_ERROR);
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) {
        localBroadcastManager.registerReceiver(updaterReceiver, filter);
      }
    }
  }

  /**
   * Receivers are unregistered first, so no reply arriving later changes state. A save still
   * starts if the cache is dirty, but its reply is not handled by this instance. Listeners are
   * then detached and the cache cleared, so the public methods fall back to their defaults.
   */
  @Override
  public void onDestroy() {
    if (downloaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      localBroadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFile = "";
    }
    if (loaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFile = "";
    }
    if (updaterReceiver != null) {
      localBroadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    saveIfDirty();
    if (cache != null) {
      cache.statusListener = null;
      cache.deleteListener = null;
    }
    cache = null;
    super.onDestroy();
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  /**
   * intent and its action are read without null checks. START_NOT_STICKY means the system does not
   * restart the service after killing it, so calls come from explicit starts.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent.getAction();

    if (action.equals(ACTION_START)) {
    }
    else if (action.equals(ACTION_SAVE_CACHE)) {
      // No file specified.
      // Use the current one instead.
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      if (filename == null || filename.length() == 0) {
        if (currentFile != null && currentFile.length() > 0) {
          filename = currentFile;
        }
      }
      // Honor the ONLY_IF_CHANGED flag when deciding to save (or not).
      if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || this.needsSave()) {
        saveFile(filename);
      }
    }
    else if (action.equals(ACTION_LOAD_CACHE)) {
      // No file specified.
      // Use the current one instead.
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      // Falls back to currentFile when no name is given; loadFile ignores a name that is still
      // empty.
      if (filename == null || filename.length() == 0) {
        if (currentFile != null && currentFile.length() > 0) {
          filename = currentFile;
        }
        loadFile(filename);
      }
      else {
        loadFile(filename);
      }
    }
    else if (action.equals(ACTION_SET_ITEM)) {
    }
    else if (action.equals(ACTION_DOWNLOAD)) {
      //
      // Download a URL.
      //
      String url = intent.getStringExtra(EXTRA_FROM_URI);
      boolean overwrite = intent.getBooleanExtra (EXTRA_OVERWRITE, false);
      boolean isAutoplay =
        intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
      PendingIntent pendingIntent =
        (PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
      startDownload(url, overwrite, isAutoplay, pendingIntent);
    }
    else if (action.equals(ACTION_DELETE)) {
      //
      // Delete the associated file then update the cache map.
      //
      deleteCachedFile(intent.getStringExtra(EXTRA_FROM_URI));
    }
    return START_NOT_STICKY;
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public boolean onUnbind(Intent intent) {
    return true; // Allow rebinding.
  }

  /**
   * Each downloader reply carries the cache file that asked for it. A reply is applied to the live
   * cache when that file is currentFile or the live cache tracks the URL. Final outcomes clear the
   * URL from the pending set and decrement activeDownloads.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
      boolean isCurrentFile = (filename != null && filename.equals(AudioCacheService.this.currentFile));

      if (DOWNLOADER_DOWNLOADING.equals(action)) {
        // Download is in progress.
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        if (uri != null && uri.length() > 0 &&
            (isCurrentFile || cache.isTracked(uri))) {
          String path = intent.getStringExtra(EXTRA_TO_PATH);
          cache.setState(uri, CacheItem.CacheState.DOWNLOADING);
          addPending(uri);
          Intent downloadingIntent = new Intent();
          downloadingIntent.setAction(BROADCAST_CACHE_DOWNLOADING);
          downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
          downloadingIntent.putExtra(EXTRA_FROM_URI, uri);
          downloadingIntent.putExtra(EXTRA_TO_PATH, path);
          localBroadcastManager.sendBroadcast(downloadingIntent);
        }
      }
      // Marks the item downloaded, fires any autoplay intent, clears the pending entry, broadcasts
      // DOWNLOADED, and stops the foreground state once no download is active.
      if (DOWNLOADER_DOWNLOADED.equals(action)) {
        // Download has finished
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        if (uri != null && uri.length() > 0) {
          if (isCurrentFile || cache.isTracked(uri)) {
            String path = intent.getStringExtra(EXTRA_TO_PATH);
            cache.setDownloaded(uri, true);
            cache.setState(uri, CacheItem.CacheState.DOWNLOADED);

            final boolean autoplay =
                intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            if (autoplay) {
              final PendingIntent pendingIntent =
                  (PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
              if (pendingIntent != null) {
                try {
                  pendingIntent.send();
                }
                catch (PendingIntent.CanceledException e) {
                  ; // No big deal.
                }
              }
            }

            // Computed before the URL is removed, since isPending would be false afterwards.
            final boolean removePending = isCurrentFile || isPending(uri);
            if (pendingDownloads != null) {
              pendingDownloads.remove(uri);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            broadcastDownloaded(uri, path);
            if (removePending) {
              if (--activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfDirty();
                stopForeground(true);
              }
            }
          }
          // A download made for another cache file is passed to AudioCacheUpdater with all
          // original extras plus key and path, so that file is updated too; the updater's SAVED
          // reply finishes the pending bookkeeping if this branch did not.
          if (!isCurrentFile) {
            final String path = intent.getStringExtra(EXTRA_TO_PATH);
            if (filename != null && !filename.isEmpty() &&
                uri != null && !uri.isEmpty() &&
                path != null && !path.isEmpty()) {
              // Delegate updating the target cache to AudioCacheUpdater.
              final Intent updateIntent =
                  new Intent(UPDATER_ACTION_SET_DOWNLOADED, null, getApplicationContext(), AudioCacheUpdater.class);
              if (intent != null) {
                updateIntent.putExtras(intent.getExtras());
              }
              updateIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
              updateIntent.putExtra(EXTRA_KEY, uri);
              updateIntent.putExtra(EXTRA_PATH, path);
              ContextCompat.startForegroundService(AudioCacheService.this,
                                                   updateIntent);
            }
          }
        }
      }
      else if (DOWNLOADER_PROGRESS.equals(action)) { // Update progress
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        if (uri != null && uri.length() > 0 &&
            (isCurrentFile || cache.isTracked(uri))) {
          long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
          long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
          String name = "";
          String path = intent.getStringExtra(EXTRA_TO_PATH);
          if (path != null) {
            // Takes the last path segment, trying '/' then '\\'. Example: "/a/b/song.mp3" gives
            // "song.mp3"; a path with neither separator is used whole.
            int index = path.lastIndexOf('/');
            if (index < 0) {
              index = path.lastIndexOf('\\');
            }
            if (index >= 0) {
              name = path.substring(index + 1);
            }
            else {
              name = path;
            }
          }
          final Notification notification =
            getNotificationBuilder()
              .setContentText(name)
              .setProgress((int) total, (int) progress, false)
              .build();
          notificationManager.notify(R.id.audio_download_notification, notification);
        }
      }
      else if (DOWNLOADER_CANCELLED.equals(action)) {
        // Cancel download(s)
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        boolean removePending = false;

        if (uri != null && uri.length() > 0 &&
            (isCurrentFile || cache.isTracked(uri))) {
          // The item becomes CANCELLED even when it was not pending, but the count and pending set
          // change only for pending URLs or the current file.
          cache.setState(uri, CacheItem.CacheState.CANCELLED);
          removePending = isCurrentFile || isPending(uri);
          if (removePending) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(uri);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            if (--activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfDirty();
              stopForeground(true);
            }
          }
        }
      }
      else if (DOWNLOADER_ERROR.equals(action)) {
        String uri = intent.getStringExtra(EXTRA_FROM_URI);

        if (uri != null && uri.length() > 0 &&
            (isCurrentFile || cache.isTracked(uri))) {
          boolean removePending = false;
          // A message from the downloader is forwarded in an error broadcast without EXTRA_FILE;
          // without one, the generic error is sent.
          cache.setState(uri, CacheItem.CacheState.ERROR);
          String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
          if (message != null && message.length() > 0) {
            Intent errorIntent = new Intent();
            errorIntent.setAction(BROADCAST_CACHE_ERROR);
            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
            errorIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
            localBroadcastManager.sendBroadcast(errorIntent);
          }
          else {
            broadcastError();
          }
          removePending = isCurrentFile || isPending(uri);
          if (removePending) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(uri);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            if (--activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfDirty();
              stopForeground(true);
            }
          }
        }
      }
    }
  }

  /**
   * Saver replies are applied only when their name equals savingFile; each outcome clears it and
   * then starts any load waiting in nextFile.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (SAVER_SAVED.equals(action)) {
        // Saved, announce it and load any file waiting for the save.
        String name = intent.getStringExtra(EXTRA_FILENAME);
        if (name != null && name.equals(savingFile)) {
          // Only a successful save with the expected name moves lastSaveTime, to the time the save
          // started, so a change made while it ran still counts as unsaved. Replies for other
          // names are ignored.
          lastSaveTime = saveStartTime;
          Intent savedIntent = new Intent();
          savedIntent.setAction(BROADCAST_CACHE_SAVED);
          savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          savedIntent.putExtra(EXTRA_FILENAME, name);
          localBroadcastManager.sendBroadcast(savedIntent);
          savingFile = "";
          if (nextFile != null && nextFile.length() > 0) {
            loadFile(nextFile);
            nextFile = "";
          }
        }
      }
      else if (SAVER_CANCELLED.equals(action)) {
        // Cancelled completely.
        String name = intent.getStringExtra(EXTRA_FILENAME);
        if (name != null && name.equals(savingFile)) {
          broadcastCancelled(name);
          savingFile = "";
          if (nextFile != null && nextFile.length() > 0) {
            loadFile(nextFile);
            nextFile = "";
          }
        }
      }
      else if (SAVER_ERROR.equals(action)) {
        // Error saving the cache.
        String name = intent.getStringExtra(EXTRA_FILENAME);
        if (name != null && name.equals(savingFile)) {
          broadcastError();
          savingFile = "";
          if (nextFile != null && nextFile.length() > 0) {
            loadFile(nextFile);
            nextFile = "";
          }
        }
      }
    }
  }

  /**
   * Plain loads are applied only when they are for currentFile. Merge-and-delete loads fold the
   * live cache into the loaded map, and the file they came from is then removed.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (LOADER_LOADED.equals(action)) {
        String name = intent.getStringExtra(EXTRA_FILENAME);
        if (name != null && name.length() > 0) {
          final boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
          // Example: currentFile "b" and loadAndMerge("a") make a's loaded map absorb b's entries,
          // become the live cache registered under "b", delete file "a" from the app's private
          // files, flag "a" as not found and drop it from the registry. lastChangeTime is then
          // stamped, so the merged result is saved later.
          if (mergeAndDelete) {
            boolean deleted = false;
            if (name.length() > 0 && !name.equals(currentFile)) {
              AudioCacheMap map = getCache(name);
              if (map != null) {
                if (map != null) {
                  map.deleteListener = deleteListener;
                  map.statusListener = statusListener;
                  if (map != cache && cache != null) {
                    // Merge the current cache into the loaded one.
                    map.mergeFrom(cache);
                  }
                }
                cache = map;
                putCache(currentFile, cache);
                final File file = AudioCacheService.this.getFileStreamPath(name);
                final String path = file.getAbsolutePath();
                if (file.exists()) {
                  final FileDeleteTask task =
                      new FileDeleteTask(
                          new FileDeleteTask.DeleteCallback() {
                            @Override
                            public final void onResult(boolean status) {
                            }
                          });
                  task.execute(path);
                }
                markNotFound(AudioCacheService.this, name);
                if (caches != null) {
                  caches.remove(name);
                }
                deleted = true;
              }
            }
            if (deleted) {
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(name);
            }
          }
          else if (name.equals(currentFile)) {
            // Takes the loaded map registered under this name and merges the placeholder made by
            // switchCache into it; the stamp afterwards marks the result dirty so it is saved
            // again.
            switchCache(name, true);
            if (name.equals(nextFile)) {
              nextFile = "";
            }
            lastChangeTime = System.currentTimeMillis(); // Marks the cache as changed.
            broadcastLoaded(name);
            loadingFile = "";
          }
        }
      }
      else if (LOADER_CANCELLED.equals(action)) {
        // Cancelled completely.
        String name = intent.getStringExtra(EXTRA_FILENAME);
        if (name != null && name.equals(loadingFile)) {
          broadcastCancelled(name);
          loadingFile = "";
        }
      }
      else if (LOADER_FILE_NOT_FOUND.equals(action)) {
        // The cache file does not exist.
        String name = intent.getStringExtra(EXTRA_FILENAME);
        // For a merge-and-delete load, a missing file is only flagged so it is not asked for
        // again; for a plain load it is reported as an error.
        if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
          markNotFound(AudioCacheService.this, name);
        }
        else if (name != null && name.equals(loadingFile)) {
          broadcastError();
          loadingFile = "";
        }
      }
      else if (LOADER_ERROR.equals(action)) {
        // Error loading the cache.
        String name = intent.getStringExtra(EXTRA_FILENAME);
        // Errors in merge-and-delete loads are not reported, and loadingFile is left unchanged.
        if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
          if (name != null && name.equals(loadingFile)) {
            broadcastError();
            loadingFile = "";
          }
        }
      }
    }
  }

  /**
   * Handles AudioCacheUpdater replies for downloads tagged with another cache file. Only URLs
   * still pending change the pending set and activeDownloads, and a SAVED reply broadcasts
   * DOWNLOADED whether or not the URL was pending.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (UPDATER_SAVED.equals(action)) {
        // The target cache was updated with the downloaded file.
        String uri = intent.getStringExtra(EXTRA_KEY);
        if (uri != null && uri.length() > 0) {
          boolean removePending = false;
          String path = intent.getStringExtra(EXTRA_PATH);

          // The autoplay intent comes through because the downloader's extras were copied into the
          // update request.
          final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
          if (autoplay) {
            final PendingIntent pendingIntent =
                (PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            if (pendingIntent != null) {
              try {
                pendingIntent.send();
              }
              catch (PendingIntent.CanceledException e) {
                ; // No big deal.
              }
            }
          }
          removePending = isPending(uri);
          if (removePending) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(uri);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            broadcastDownloaded(uri, path);
            if (--activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfDirty();
              stopForeground(true);
            }
          }
          else {
            // Not tracked here, but still announce the download.
            broadcastDownloaded(uri, path);
          }
        }
      }
      else if (UPDATER_CANCELLED.equals(action)) {
        // Cancelled completely.
        String uri = intent.getStringExtra(EXTRA_KEY);
        // Cancel and error replies only finish the bookkeeping for a pending URL; nothing is
        // broadcast.
        if (uri != null && uri.length() > 0 && isPending(uri)) {
          if (pendingDownloads != null) {
            pendingDownloads.remove(uri);
            if (pendingDownloads.isEmpty()) {
              pendingDownloads = null;
            }
          }
          if (--activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfDirty();
            stopForeground(true);
          }
        }
      }
      else if (UPDATER_ERROR.equals(action)) {
        // Error updating the cache.
        String uri = intent.getStringExtra(EXTRA_KEY);
        if (uri != null && uri.length() > 0 && isPending(uri)) {
          if (pendingDownloads != null) {
            pendingDownloads.remove(uri);
            if (pendingDownloads.isEmpty()) {
              pendingDownloads = null;
            }
          }
          if (--activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfDirty();
            stopForeground(true);
          }
        }
      }
    }
  }
}
