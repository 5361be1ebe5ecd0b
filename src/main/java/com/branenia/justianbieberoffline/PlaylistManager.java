/*
 * Runs playlist loading, expansion and saving one intent at a time on the IntentService worker
 * thread, and hands results back through local broadcasts and a static current playlist. A load
 * intent goes through loadPlaylist, which reads a PlaylistStore, judges the playlist's age and
 * tells AudioService. An expand intent adds string-array resource entries to the current playlist
 * through a PlaylistExpander, and can then call savePlaylist. Each step records its PlaylistStatus
 * in a field and in private shared preferences through setStatus, where getStatus and the is...
 * helpers read it from any context. Cancel requests act on the main thread in onStartCommand, and
 * onHandleIntent checks them only after its work returns, so an expand or save intent needs a
 * current playlist set by an earlier load or by setCurrentPlaylist.
 */
package com.branenia.justianbieberoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.branenia.justianbieberoffline.Playlist.PlaylistExpander;
import com.branenia.justianbieberoffline.Playlist.PlaylistStore;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread, and records its current status in the shared preferences.
 */
public class PlaylistManager extends IntentService {
    /**
     * Extra keys use EXTRA_PREFIX, which lacks the class segment found in PACKAGE_PREFIX, so
     * senders must use these constants rather than build the keys themselves.
     */
    private static final String PACKAGE_PREFIX = "com.branenia.justianbieberoffline.Audioplayer_1591934967_ab74d44a97.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.branenia.justianbieberoffline.PlaylistManager.extra.";

    /**
     * onHandleIntent and onStartCommand compare the incoming action with equals against these, so
     * an intent with any other or a null action does nothing.
     */
    private static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";
    private static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";


    /**
     * Broadcasts sent through the local broadcast manager to report the result of a task.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";//the name of the file that should be loaded/saved
    /**
     * These four hold string-array resource ids as ints, and the expander receives the arrays in
     * the order files, titles, descriptions, track types.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";//the maximum age of
    // a saved playlist that is still accepted when loading.
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Read only for ACTION_EXPAND, together with EXTRA_FILENAME as the save target.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Holds status.name() in the ERROR and PLAYLIST_NOT_LOADED broadcasts, which
     * PlaylistStatus.valueOf turns back into the constant.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * saveStatus writes and getStatus reads the private preference file under this one name, which
     * is how the status reaches code outside the service.
     */
    private static final String PREFS_TAG = "com.branenia.justianbieberoffline.Audioplayer_1591934967_ab74d44a97.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms.
     */
    private static final long MILLISECS_PER_DAY = 24 * 60 * 60 * 1000;

    /**
     * Set in onCreate, which Android runs before any intent reaches onHandleIntent, so every
     * broadcast helper relies on that order.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * These fields are volatile because onStartCommand and onDestroy read and write them on the
     * main thread while onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStore playlistStore;
    private volatile boolean cancelled;
    private volatile PlaylistExpander playlistExpander;
    /**
     * Starts as UNKNOWN for each new instance, while the copy in the preferences outlives the
     * instance, so getStatus can report the last task of an earlier instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * This field is static so the playlist outlives the service, which stops when its queue is
     * empty. getCurrentPlaylist and setCurrentPlaylist reach it from outside.
     */
    private static Playlist currentPlaylist;

    /**
     * IntentService uses the name passed to super for its worker thread.
     */
    public PlaylistManager() {
        super("PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // getInstance returns one manager per process, so receivers registered anywhere in the app
        // with the same action and category get these broadcasts.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * @param intent
     *      An Intent describing the task that should be undertaken by this background service.<br><br>
     *
     *      The intent can contain the following extras (depending on the action being taken):<br>
     *      EXTRA_FILENAME:  The name of the file the playlist is loaded from or saved to.<br>
     *      EXTRA_FILES_RES_ID:  The ID of the StringArray resource with the files to be added (only applicable when expanding)<br>
     *      EXTRA_TITLES_RES_ID:  The ID of the StringArray resource with the titles to be added (only applicable when expanding)<br>
     *      EXTRA_DESCRIPTIONS_RES_ID:  The ID of the StringArray resource with the descriptions to be added (only applicable when expanding)<br>
     *      EXTRA_TRACK_TYPES_RES_ID:  The ID of the StringArray resource with the track types to be added (only applicable when expanding)<br>
     *      EXTRA_SAVE_AFTER_EXPANDING:  Whether the expanded playlist is saved under EXTRA_FILENAME (only applicable when expanding)<br>
     *      EXTRA_MAX_AGE_MILLISECS:  The maximum age of a saved playlist that is accepted, or 0 or less for no limit (only applicable when loading)<br>
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {//if there isn't an intent to respond to, don't do it.
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is recorded before the file name is checked, so even a rejected load passes
            // through LOADING.
            setStatus(PlaylistStatus.LOADING);
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, a saved playlist older than one day is rejected. createLoadIntent
            // passes 0, meaning no limit.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);

            // A null or empty name never reaches the store. The error broadcast then has no file
            // name extra for null, and an empty one for "".
            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                // broadcastError reads the status field, so setStatus must come first; here the
                // broadcast carries ERROR_LOADING.
                broadcastError(fileName, null);
            } else {
                // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING and, for a fresh
                // playlist, has already told AudioService before this returns.
                Playlist result = loadPlaylist(fileName, maxAgeMillis);
                // Cancellation is checked only after loading returns, so a cancelled load is
                // reported as cancelled even if a playlist was read.
                if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    // On this path currentPlaylist keeps its previous value, because the read
                    // playlist is never assigned.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (result != null) {
                    final Intent completionIntent = new Intent();
                    completionIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    completionIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The current playlist is set before the broadcast, so receivers calling
                    // getCurrentPlaylist see the new one.
                    currentPlaylist = result;
                    completionIntent.putExtra(EXTRA_FILENAME, fileName);
                    // Receivers can match the id against getCurrentPlaylist, which already returns
                    // this playlist.
                    completionIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);

                    broadcastManager.sendBroadcast(completionIntent);
                } else {
                    final Intent completionIntent = new Intent();
                    completionIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    completionIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // This carries the status loadPlaylist left behind: NOT_FOUND, STALE or
                    // ERROR_LOADING. It stays LOADING if the store reported FAILED.
                    completionIntent.putExtra(EXTRA_STATUS, status.name());
                    completionIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(completionIntent);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // EXPANDING makes both isLoading and isSaving return true until a later status
            // replaces it.
            setStatus(PlaylistStatus.EXPANDING);

            // The ids stay 0 unless there is a current playlist, since the extras are only read
            // inside that branch.
            int filesResId = 0;
            int titlesResId = 0;
            int descriptionsResId = 0;
            int trackTypesResId = 0;

            // currentPlaylist is read once into a local, so a setCurrentPlaylist call during
            // expansion does not change which playlist is expanded or named in broadcasts.
            final Playlist playlist = currentPlaylist;
            Playlist result = null;

            // Kept outside the if so the error broadcasts after the expansion can still name the
            // playlist.
            String playlistId = null;

            if (playlist != null) {
                playlistId = playlist.id;

                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The save flag defaults to false. It is forced off for an empty name;
                // savePlaylist rejects a null one.
                final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Only the flag is checked before starting. A cancel that arrives during expansion
                // is detected through playlistExpander.isCancelled below.
                if (cancelled) {//check to see if it's been cancelled at the very beginning.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    // The error names the playlist but carries no file name.
                    broadcastError(null, playlist.id);
                } else {
                    final Resources res = getResources();
                    if (res != null) {
                        // A new expander is made for each expansion and kept in the field, so
                        // onStartCommand and onDestroy can cancel it from the main thread.
                        playlistExpander = new PlaylistExpander(playlist.id, playlist.name);

                        // Each of the four extras must name an existing string-array resource.
                        // The default of 0 names none.
                        final String[] files = res.getStringArray(filesResId);
                        final String[] titles = res.getStringArray(titlesResId);
                        final String[] descriptions = res.getStringArray(descriptionsResId);
                        final String[] trackTypes = res.getStringArray(trackTypesResId);
                        // The expander is seeded with the current playlist's contents, so the
                        // resource entries are added to them rather than replacing them.
                        playlistExpander.files = playlist.files;
                        playlistExpander.descriptions = playlist.descriptions;
                        playlistExpander.titles = playlist.titles;
                        playlistExpander.trackTypes = playlist.trackTypes;
                        // expand returns the expander and build turns it into a new Playlist;
                        // result stays null if Resources was null.
                        result = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }

                // result is only assigned after playlistExpander is created, so playlistExpander
                // is never null when this test reaches isCancelled.
                if (result != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (result != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist before currentPlaylist is replaced
                    // and before the broadcast.
                    AudioService.onPlaylistExpanded(result);

                    final Intent completionIntent = new Intent();
                    completionIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    completionIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist becomes current before the broadcast, so receivers
                    // read the expanded version.
                    currentPlaylist = result;//expanded playlist replaces the old playlist
                    completionIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);

                    broadcastManager.sendBroadcast(completionIntent);
                    // Saving happens after the expanded broadcast, so a failed save does not hide
                    // the expansion. It produces its own ERROR broadcast with ERROR_SAVING.
                    if (saveAfterExpanding) {
                        // savePlaylist replaces playlistStore and moves the status to SAVING and
                        // then SAVED or ERROR_SAVING, so the recorded status ends as a save status
                        // rather than EXPANDED.
                        savePlaylist(result, fileName);
                    }
                } else if (!cancelled) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                // Without a current playlist nothing is expanded, and the error carries neither
                // file name nor playlist id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // SAVING is recorded even when savePlaylist rejects its input at once and moves on to
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            // currentPlaylist is read at the moment the save runs; if it is null, savePlaylist
            // reports ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            //cancelling is handled in onStartCommand
        }
    }

    /**
     * Private method to load a playlist from a file.  Sets the status to NOT_FOUND or ERROR_LOADING if the file
     * could not be read, and to STALE if the playlist was older than <code>maxAgeMillis</code>.
     *
     * @param fileName
     * @param maxAgeMillis
     * @return the loaded playlist, or null, if there was no usable playlist.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        // Stays null on every path except a fresh playlist, which is how onHandleIntent tells
        // success from failure.
        Playlist result = null;
        // A new store is made for each load and kept in the field, so onStartCommand and onDestroy
        // can mark it cancelled from the main thread.
        playlistStore = new PlaylistStore();
        try {
            // The time is taken before loading, so the time spent reading the file does not
            // count toward the playlist's age.
            final long now = System.currentTimeMillis();
            playlistStore.load(this, fileName);
            // A cancelled or FAILED store returns null without changing the status, which then
            // stays LOADING.
            if (!playlistStore.isCancelled() && playlistStore.state != PlaylistStore.StoreState.FAILED) {
                final long age = now - playlistStore.savedAtMillis;//age of the playlist in milliseconds.
                // With maxAgeMillis 86,400,000: saved 3,600,000 ms ago gives FRESH, and saved
                // 90,000,000 ms ago gives STALE. A save time after now gives a negative age,
                // which is STALE unless there is no limit.
                if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                    //the playlist was fresh enough (zero or negative maxAgeMillis is interpreted as unlimited).  Let it be the current playlist.
                    result = new Playlist(playlistStore, this, (byte) 0);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent sends the PLAYLIST_LOADED
                    // broadcast.
                    AudioService.onPlaylistLoaded(result);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    /**
     * Rejects a null playlist or a null or empty name with ERROR_SAVING and an ERROR broadcast. On
     * success it sets SAVED and sends PLAYLIST_SAVED; an IOException gives ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // One flag gathers both rejected input and a failed write, so a single block reports
        // either one with the same status and broadcast.
        boolean error = false;
        if (playlist == null || fileName == null || "".equals(fileName)) {//an invalid file name
            error = true;
        } else {
            // SAVING is set here again because the expand path arrives with EXPANDED recorded, not
            // SAVING.
            setStatus(PlaylistStatus.SAVING);
            // The new store is kept in the field, and onDestroy leaves it alone while the status
            // is SAVING.
            playlistStore = new PlaylistStore(playlist);
            try {
                playlistStore.save(this, fileName);//saves the playlist to disk, under this name
                setStatus(PlaylistStatus.SAVED);
                // SAVED is committed before the broadcast, so a receiver that calls getStatus sees
                // SAVED.
                broadcastPlaylistSaved(fileName);
            } catch (IOException e) {
                e.printStackTrace();
                error = true;
            }
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // A null fileName leaves the file name extra out of the error broadcast.
            broadcastError(fileName, null);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //Unlike onHandleIntent, this method is called on the main thread for every start call,
        //so a cancel request can reach the running task.
        if (intent != null) {
            // Only a cancel is acted on here; every other action just goes to the queue.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // Nothing resets this flag, so every later load or expand on this instance is
                // reported as cancelled.
                cancelled = true;
                if (playlistStore != null) {
                    // The store's state is set directly, and loadPlaylist then sees isCancelled
                    // and returns null without setting a status.
                    playlistStore.state = PlaylistStore.StoreState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued through super. onHandleIntent later takes it as a
        // no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the store is left alone, so an unfinished save is not marked
        // cancelled on shutdown.
        if (status != PlaylistStatus.SAVING) {
            //cancel the playlist store if it is still working
            if (playlistStore != null && (playlistStore.state == PlaylistStore.StoreState.PENDING || playlistStore.state == PlaylistStore.StoreState.RUNNING)) {
                playlistStore.state = PlaylistStore.StoreState.CANCELLED;
            }
        }
        // The expander is cancelled on shutdown whatever the status, but only while it is PENDING
        // or RUNNING.
        if (playlistExpander != null && (playlistExpander.state == PlaylistExpander.ExpanderState.PENDING || playlistExpander.state == PlaylistExpander.ExpanderState.RUNNING)) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * The status is kept both in the field, used by broadcasts, and in the preferences, read by
     * getStatus. commit writes it before this returns.
     */
    private void setStatus(PlaylistStatus status) {
        // The field comes first, so a broadcast sent right after setStatus carries the new status.
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    /**
     * Returns null until a load succeeds or setCurrentPlaylist is called, and keeps its value
     * after the service stops.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * @return the package prefix for this class, for use in creating intents and such.:
     * "com.branenia.justianbieberoffline.Audioplayer_1591934967_ab74d44a97.PlaylistManager."
     */
    public static String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }

    /**
     * Retrieves the {@link PlaylistStatus} this playlist manager is currently in.
     *
     * @param context
     * @return the playlist manager status
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Reported when no status has been stored yet.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Opens the same private file that saveStatus writes, so any ContextWrapper in the app
        // reads the status the service committed last.
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_TAG, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            // valueOf throws for a stored name that is no longer a PlaylistStatus constant, so
            // renaming constants breaks statuses that were already saved.
            result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Replaces the playlist that later expand and save intents work on, without changing the
     * stored status.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * @param context
     * @return true if the PlaylistManager is currently expanding its current playlist
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the committed status, so it is true from the start of an expansion until its end
        // status is written.
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * @param context
     * @return true if the PlaylistManager is currently loading or expanding its playlist
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }


    /**
     * @param context
     * @return true if the PlaylistManager is currently saving or expanding its playlist
     */
    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     *
     * @param context
     * @param fileName
     * @return an intent that will load the playlist stored in <code>fileName</code>, in internal storage into the Service
     * under <code>context</code>
     */
    static Intent createLoadIntent(Context context, String fileName) {
        // The explicit component sends the intent to this service whatever its intent filters say;
        // the data URI is left null.
        final Intent result = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, fileName);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);//no age limit
        return result;
    }

    private void saveStatus(String key, PlaylistStatus status) {
        // Always called with PREF_STATUS, so the file holds one entry that each call overwrites.
        SharedPreferences prefs = getSharedPreferences(PREFS_TAG, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String fileName) {
        final Intent completionIntent = new Intent();
        completionIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        completionIntent.addCategory(Intent.CATEGORY_DEFAULT);
        completionIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(completionIntent);
    }

    /**
     * Sends no playlist data, only the current status and whichever identifiers are non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        final Intent completionIntent = new Intent();
        completionIntent.setAction(BROADCAST_ERROR);
        completionIntent.addCategory(Intent.CATEGORY_DEFAULT);
        completionIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            completionIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            completionIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);//for identifying the playlist in which an error occurred
        }
        broadcastManager.sendBroadcast(completionIntent);
    }
}
