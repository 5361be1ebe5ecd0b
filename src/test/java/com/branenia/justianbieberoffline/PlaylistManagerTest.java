/*
 * Runs PlaylistManager's save, load, expand and cancel commands on a one-track playlist. Each test
 * checks the current playlist, the file written in the app's file area, the stored PlaylistStatus
 * and the broadcast each command sends. Every test starts from the same playlist set as current,
 * with its four lists of files, titles, descriptions and track types at equal length. Commands go
 * to PlaylistManager through run, except in the cancel test, where one instance gets a CANCEL
 * start command and then a load. Status is read in two ways: from the STATUS extra of the latest
 * broadcast, and from the status stored for the app.
 */
package com.branenia.justianbieberoffline;

import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class PlaylistManagerTest extends AndroidHostTest {
    /**
     * Set as current before each test. Later checks compare loaded or expanded playlists against
     * it.
     */
    private Playlist playlist;

    @Before
    public void listenToTheManager() {
        // Listens for all five actions the manager broadcasts, so receivedActions gives the full
        // order of outcomes.
        listen("com.branenia.justianbieberoffline.Audioplayer_1591934967_ab74d44a97.PlaylistManager.broadcast.PLAYLIST_LOADED",
                "com.branenia.justianbieberoffline.Audioplayer_1591934967_ab74d44a97.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
                "com.branenia.justianbieberoffline.Audioplayer_1591934967_ab74d44a97.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
                "com.branenia.justianbieberoffline.Audioplayer_1591934967_ab74d44a97.PlaylistManager.broadcast.PLAYLIST_SAVED",
                "com.branenia.justianbieberoffline.Audioplayer_1591934967_ab74d44a97.PlaylistManager.broadcast.ERROR");
        playlist = new Playlist("favourites", "Favourites");
        // One entry in each list keeps the parallel lists aligned at index 0.
        playlist.files.add("first.mp3");
        playlist.titles.add("First");
        playlist.descriptions.add("The first");
        playlist.trackTypes.add("audio");
        PlaylistManager.setCurrentPlaylist(playlist);
    }

    private void handle(Intent intent) {
        run(PlaylistManager.class, intent);
    }

    /**
     * Builds a command from an action suffix, such as SAVE or LOAD, with the file name as an
     * extra. A null name, as in the CANCEL call, is passed as is.
     */
    private static Intent intent(String action, String fileName) {
        return new Intent("com.branenia.justianbieberoffline.Audioplayer_1591934967_ab74d44a97.PlaylistManager.action." + action)
                .putExtra("com.branenia.justianbieberoffline.PlaylistManager.extra.FILENAME", fileName);
    }

    /**
     * Reads the most recent broadcast, so it must follow a command that sent one. With no
     * broadcasts the index is -1 and get throws.
     */
    private String lastStatus() {
        return broadcasts.get(broadcasts.size() - 1).getStringExtra("com.branenia.justianbieberoffline.PlaylistManager.extra.STATUS");
    }

    private PlaylistStatus status() {
        return PlaylistManager.getStatus(app);
    }

    @Test
    public void saveWritesTheCurrentPlaylist() {
        // Saving writes a file named "list" and stores the SAVED status.
        handle(intent("SAVE", "list"));
        assertTrue(app.getFileStreamPath("list").exists());
        assertEquals(PlaylistStatus.SAVED, status());
        assertEquals("com.branenia.justianbieberoffline.Audioplayer_1591934967_ab74d44a97.PlaylistManager.broadcast.PLAYLIST_SAVED", broadcasts.get(0).getAction());

        // With no current playlist there is nothing to save, so the manager broadcasts ERROR with
        // status ERROR_SAVING.
        PlaylistManager.setCurrentPlaylist(null);
        handle(intent("SAVE", "list"));
        assertEquals("com.branenia.justianbieberoffline.Audioplayer_1591934967_ab74d44a97.PlaylistManager.broadcast.ERROR", broadcasts.get(1).getAction());
        assertEquals("ERROR_SAVING", lastStatus());
    }

    @Test
    public void loadMakesTheSavedPlaylistCurrent() {
        handle(intent("SAVE", "list"));
        PlaylistManager.setCurrentPlaylist(null);

        // Loading restores every field saved above, and the stored status becomes FRESH.
        // PLAYLIST_LOADED sits at index 1 because the save's broadcast came first.
        handle(PlaylistManager.createLoadIntent(app, "list"));

        Playlist loaded = PlaylistManager.getCurrentPlaylist();
        assertEquals("favourites", loaded.id);
        assertEquals("Favourites", loaded.name);
        assertEquals(playlist.files, loaded.files);
        assertEquals(playlist.titles, loaded.titles);
        assertEquals(playlist.descriptions, loaded.descriptions);
        assertEquals(playlist.trackTypes, loaded.trackTypes);
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals("com.branenia.justianbieberoffline.Audioplayer_1591934967_ab74d44a97.PlaylistManager.broadcast.PLAYLIST_LOADED", broadcasts.get(1).getAction());
    }

    @Test
    public void aMissingOldUnreadableOrUnnamedPlaylistIsNotLoaded() throws Exception {
        // A file that was never written reports NOT_FOUND.
        handle(intent("LOAD", "missing"));
        assertEquals("NOT_FOUND", lastStatus());

        handle(intent("SAVE", "old"));
        // Waits 20 ms so that the saved file is older than the 10 ms maximum age passed with the
        // load: an age of at least 20 exceeds 10, which gives STALE.
        Thread.sleep(20);
        handle(intent("LOAD", "old").putExtra("com.branenia.justianbieberoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 10L));
        assertEquals("STALE", lastStatus());

        OutputStream out = app.openFileOutput("unreadable", Context.MODE_PRIVATE);
        // "{" is an incomplete document. The load is reported as PLAYLIST_NOT_LOADED, and the
        // status in that broadcast is LOADING.
        out.write("{".getBytes("UTF-8"));
        out.close();
        handle(intent("LOAD", "unreadable"));
        assertEquals("LOADING", lastStatus());

        // An empty file name is the only case here that is sent as ERROR rather than
        // PLAYLIST_NOT_LOADED.
        handle(intent("LOAD", ""));
        assertEquals("ERROR_LOADING", lastStatus());
        assertEquals(Arrays.asList(
                "com.branenia.justianbieberoffline.Audioplayer_1591934967_ab74d44a97.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
                "com.branenia.justianbieberoffline.Audioplayer_1591934967_ab74d44a97.PlaylistManager.broadcast.PLAYLIST_SAVED",
                "com.branenia.justianbieberoffline.Audioplayer_1591934967_ab74d44a97.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
                "com.branenia.justianbieberoffline.Audioplayer_1591934967_ab74d44a97.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
                "com.branenia.justianbieberoffline.Audioplayer_1591934967_ab74d44a97.PlaylistManager.broadcast.ERROR"), receivedActions());
        // None of the failed loads replaced the current playlist.
        assertEquals(playlist, PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void expandAppendsTheArraysTracksAndSavesTheResult() throws IOException {
        // The four resource arrays are appended as new tracks after the current one, and
        // SAVE_AFTER_EXPANDING writes the result to "expanded".
        handle(intent("EXPAND", "expanded")
                .putExtra("com.branenia.justianbieberoffline.PlaylistManager.extra.FILES_RES_ID", R.array.playlist_files)
                .putExtra("com.branenia.justianbieberoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.playlist_titles)
                .putExtra("com.branenia.justianbieberoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra("com.branenia.justianbieberoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra("com.branenia.justianbieberoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true));

        Playlist expanded = PlaylistManager.getCurrentPlaylist();
        assertEquals("favourites", expanded.id);
        // The arrays add two tracks to the one already there, giving 3 entries in every list.
        assertEquals(Arrays.asList("First", "Track 1", "Track 2"), expanded.titles);
        assertEquals(3, expanded.files.size());
        assertEquals(3, expanded.descriptions.size());
        assertEquals(3, expanded.trackTypes.size());
        // The original playlist's titles still hold one entry, so the expansion leaves the lists
        // of the playlist it started from unchanged.
        assertEquals(1, playlist.titles.size());
        // The expanded playlist must also be the very object held in AudioService's static
        // playlist field.
        assertSame(expanded, ReflectionHelpers.getStaticField(AudioService.class, "playlist"));
        // Reading the file back on its own checks what was written, not just what is current.
        Playlist.PlaylistStore saved = new Playlist.PlaylistStore();
        saved.load(app, "expanded");
        assertEquals(expanded.files, saved.files);
        assertEquals("com.branenia.justianbieberoffline.Audioplayer_1591934967_ab74d44a97.PlaylistManager.broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals("com.branenia.justianbieberoffline.Audioplayer_1591934967_ab74d44a97.PlaylistManager.broadcast.PLAYLIST_SAVED", broadcasts.get(1).getAction());

        // Expanding with no current playlist fails with ERROR_EXPANDING.
        PlaylistManager.setCurrentPlaylist(null);
        handle(intent("EXPAND", "expanded"));
        assertEquals("ERROR_EXPANDING", lastStatus());
    }

    @Test
    public void aLoadAfterCancelIsReportedCancelled() {
        handle(intent("SAVE", "list"));
        // A separate instance, so that the CANCEL start command and the later load reach the same
        // object.
        ServiceController<PlaylistManager> controller =
                Robolectric.buildService(PlaylistManager.class).create();
        controller.withIntent(intent("CANCEL", null)).startCommand(0, 1);
        PlaylistManager.setCurrentPlaylist(null);

        // onHandleIntent is called directly on that instance. The earlier cancel makes this load
        // report CANCELLED_LOADING and leave the current playlist null.
        controller.get().onHandleIntent(PlaylistManager.createLoadIntent(app, "list"));
        idle();

        assertEquals("CANCELLED_LOADING", lastStatus());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        assertNull(PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void statusQueriesReadTheStoredStatus() throws IOException {
        // Before any command has run, the stored status is UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, status());
        OutputStream out = app.openFileOutput("unreadable", Context.MODE_PRIVATE);
        // As with the unreadable file in the test above, loading this content leaves the stored
        // status at LOADING.
        out.write("[]".getBytes("UTF-8"));
        out.close();
        handle(intent("LOAD", "unreadable"));

        assertEquals(PlaylistStatus.LOADING, status());
        // The static queries agree with the stored status: only isLoading is true.
        assertTrue(PlaylistManager.isLoading(app));
        assertFalse(PlaylistManager.isSaving(app));
        assertFalse(PlaylistManager.isExpanding(app));
        // A later save replaces the stored status, so isLoading turns false.
        handle(intent("SAVE", "list"));
        assertFalse(PlaylistManager.isLoading(app));
    }
}
