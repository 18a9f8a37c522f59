/*
 * Robolectric tests for the PlaylistManager intent service. Each test builds action intents, runs
 * them through a service instance and drains the main looper. It then checks the broadcasts
 * captured by a local receiver, the static current playlist and the stored status. State shared
 * between steps includes the received list, the static playlist reset before each test, files in
 * the app's private storage and the stored status.
 */
package com.velnefen.songs.zahrahits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions and broadcasts are this prefix plus "action." or "broadcast." and a name, and
     * broadcast() strips it by length, so it must match the service's names exactly.
     */
    private static final String PREFIX = "com.velnefen.songs.zahrahits.Audioplayer_1578170335_9ca27b2f80.PlaylistManager.";
    /**
     * Prefix for every extra key the service reads or writes, such as FILENAME, STATUS and
     * PLAYLIST_ID.
     */
    private static final String EXTRA = "com.velnefen.songs.zahrahits.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Collects every matching broadcast in delivery order for the whole test, so indexes in
     * assertions count from the test's first request.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void listen() {
        // Accepts ERROR plus the four playlist broadcasts, and declares the default category so
        // broadcasts carrying it still match.
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.ERROR");
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Every test starts with a current playlist whose id is "pl-1" and extra is "extra", which
        // the save and expand tests rely on.
        PlaylistManager.setCurrentPlaylist(
                new Playlist.PlaylistExpander("pl-1", "extra").build());
    }

    @After
    public void stopListening() {
        // Unregistering keeps this test's receiver from collecting broadcasts sent by the next
        // test.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /** Handles intent in a new service and returns the last broadcast it sent. */
    private Intent handle(Intent intent) {
        // Create, handleIntent and destroy run the work synchronously on a fresh instance. Idling
        // the main looper then delivers the queued local broadcasts. If nothing was sent, get(-1)
        // throws IndexOutOfBoundsException.
        Robolectric.buildIntentService(PlaylistManager.class, intent)
                .create().handleIntent().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        return received.get(received.size() - 1);
    }

    private static Intent action(String name, String fileName) {
        return new Intent(PREFIX + "action." + name).putExtra(EXTRA + "FILENAME", fileName);
    }

    private static Intent expand(String fileName) {
        // Supplies the four array resource ids the expansion reads and asks it to save to fileName
        // afterwards.
        return action("EXPAND", fileName).putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private static String broadcast(Intent intent) {
        // For example, a broadcast.ERROR intent with STATUS "ERROR_SAVING" gives "broadcast.ERROR
        // ERROR_SAVING", and a missing status gives "broadcast.PLAYLIST_SAVED null".
        return intent.getAction().substring(PREFIX.length()) + " " + intent.getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void expandsSavesAndLoadsThePlaylist() {
        // Expanding with saving broadcasts PLAYLIST_EXPANDED first and PLAYLIST_SAVED last.
        Intent expanded = handle(expand("expanded.json"));
        assertEquals("broadcast.PLAYLIST_EXPANDED", received.get(0).getAction().substring(PREFIX.length()));
        assertEquals("pl-1", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("broadcast.PLAYLIST_SAVED null", broadcast(expanded));
        Playlist playlist = PlaylistManager.getCurrentPlaylist();
        assertEquals(2, playlist.entries.size());
        assertSame(playlist, AudioService.playlist);

        // Clearing the static playlist makes the following assertions depend on what the load
        // reads back from the file.
        PlaylistManager.setCurrentPlaylist(null);
        Intent loaded = handle(PlaylistManager.createLoadIntent(app, "expanded.json"));
        assertEquals("broadcast.PLAYLIST_LOADED null", broadcast(loaded));
        assertEquals("pl-1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        playlist = PlaylistManager.getCurrentPlaylist();
        assertEquals("Track 2", playlist.entries.get(1).title);
        assertEquals("extra", playlist.extra);
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(app));
    }

    @Test
    public void reportsMissingUnreadableStaleAndUnnamedPlaylists() throws Exception {
        assertEquals("broadcast.PLAYLIST_NOT_LOADED NOT_FOUND",
                broadcast(handle(PlaylistManager.createLoadIntent(app, "none.json"))));
        // A truncated JSON object makes the load fail while parsing rather than for a missing
        // file.
        try (OutputStream out = app.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            out.write("{\"id\": ".getBytes());
        }
        assertEquals("broadcast.PLAYLIST_NOT_LOADED ERROR_LOADING",
                broadcast(handle(PlaylistManager.createLoadIntent(app, "broken.json"))));
        handle(action("SAVE", "old.json"));
        // Waiting 20 ms makes the saved file older than the 10 ms maximum age passed below, giving
        // STALE.
        Thread.sleep(20);
        assertEquals("broadcast.PLAYLIST_NOT_LOADED STALE", broadcast(handle(
                action("LOAD", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L))));
        // An empty file name is reported as ERROR, not PLAYLIST_NOT_LOADED.
        assertEquals("broadcast.ERROR ERROR_LOADING", broadcast(handle(action("LOAD", ""))));
    }

    @Test
    public void savesTheCurrentPlaylistOrReportsThereIsNone() {
        assertEquals("broadcast.PLAYLIST_SAVED null", broadcast(handle(action("SAVE", "saved.json"))));
        assertTrue(app.getFileStreamPath("saved.json").exists());
        // With no current playlist, the same save now reports ERROR_SAVING.
        PlaylistManager.setCurrentPlaylist(null);
        assertEquals("broadcast.ERROR ERROR_SAVING", broadcast(handle(action("SAVE", "saved.json"))));
    }

    @Test
    public void cancelEndsLaterLoadsAndExpands() {
        handle(action("SAVE", "cancel.json"));
        // One instance serves every step, so the cancel received through onStartCommand still
        // applies to the later direct onHandleIntent calls.
        IntentServiceController<PlaylistManager> controller =
                Robolectric.buildIntentService(PlaylistManager.class).create();
        controller.get().onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        controller.get().onHandleIntent(PlaylistManager.createLoadIntent(app, "cancel.json"));
        // The expand reports CANCELLED_EXPANDING even with an empty file name.
        controller.get().onHandleIntent(expand(""));
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // Index 0 is the PLAYLIST_SAVED broadcast from the first save, so the cancelled load and
        // expand are at 1 and 2.
        assertEquals("broadcast.ERROR CANCELLED_LOADING", broadcast(received.get(1)));
        assertEquals("broadcast.ERROR CANCELLED_EXPANDING", broadcast(received.get(2)));
    }

    @Test
    public void statusQueriesAnswerTheStoredStatus() {
        handle(action("SAVE", "status.json"));
        // A finished save leaves SAVED stored, so both busy queries answer false.
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.readStatus(app));
        assertFalse(PlaylistManager.isSavingOrExpanding(app));
        assertFalse(PlaylistManager.isLoadingOrExpanding(app));
        // An expand without its array ids stops midway, leaving EXPANDING stored
        assertThrows(Resources.NotFoundException.class, () -> handle(action("EXPAND", "")));
        // With EXPANDING stored, all three queries answer true.
        assertTrue(PlaylistManager.isExpanding(app));
        assertTrue(PlaylistManager.isLoadingOrExpanding(app));
        assertTrue(PlaylistManager.isSavingOrExpanding(app));
    }
}
