/*
 * Exercises the playlist manager service through real Android intents under Robolectric. Each test
 * starts the service with an explicit intent, blocks on the host until a reply broadcast arrives,
 * then checks the reply's action and status extra. The service keeps the current playlist in
 * static state, read through getCurrentPlaylist and also set on AudioService.playlist, so setUp
 * clears it before every test. Playlists reach app storage either directly through
 * Playlist.PlaylistLoader or through the service's save and expand actions. Tests load them back
 * to prove the round trip, and read the persisted status separately through readStatus.
 */
package com.norretor.songs.fnichelb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The names are spelled out in full instead of taken from the service's constants, so a change
     * to the strings it uses fails these tests.
     */
    private static final String PREFIX = "com.norretor.songs.fnichelb.Audioplayer_1589305403_76e5df0257.PlaylistManager.";
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    private static final String LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ERROR = PREFIX + "broadcast.ERROR";
    /**
     * These two extras use a shorter prefix, without the Audioplayer segment.
     */
    private static final String EXTRA_MAX_AGE = "com.norretor.songs.fnichelb.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.norretor.songs.fnichelb.PlaylistManager.extra.PLAYLIST_ID";

    private AndroidHost host;

    @Before
    public void setUp() {
        // The current playlist is static, so without this reset one loaded by an earlier test
        // would change the outcome of the expand, save and cancel tests.
        Audioplayer_1589305403_76e5df0257_PlaylistManager.setCurrentPlaylist(null);
        // The host records these five broadcasts in arrival order in host.broadcasts, which the
        // tests index and clear.
        host = new AndroidHost(RuntimeEnvironment.getApplication()).listen(LOADED, NOT_LOADED, EXPANDED, SAVED, ERROR);
    }

    @After
    public void tearDown() {
        host.shutdown();
    }

    private Intent intent(final String action) {
        // Naming the service class makes the intent explicit, so startService reaches the playlist
        // manager for any action.
        return new Intent(action, null, host.app, Audioplayer_1589305403_76e5df0257_PlaylistManager.class);
    }

    private void start(final Intent intent) {
        host.app.startService(intent);
    }

    private PlaylistStatus status() {
        return Audioplayer_1589305403_76e5df0257_PlaylistManager.readStatus(host.app);
    }

    private void saveTwoTrackPlaylist(final String filename) throws Exception {
        // The first argument is the playlist id that a load reports back ("mix"); the four arrays
        // are parallel, one entry per track.
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("mix", "Mix");
        expander.title = "Two tracks";
        final Playlist playlist = expander.expand(new String[]{"http://localhost/1.wav", "http://localhost/2.wav"},
                new String[]{"One", "Two"}, new String[]{"first", "second"}, new String[]{"audio/wav", "audio/wav"}).build();
        new Playlist.PlaylistLoader(playlist).save(host.app, filename);
    }

    private Intent load(final String filename) {
        start(Audioplayer_1589305403_76e5df0257_PlaylistManager.createLoadIntent(host.app, filename));
        // Waits for the first reply of any kind and returns the latest broadcast, so a refused or
        // cancelled load returns its reply instead of hanging.
        host.await(() -> host.last(LOADED) != null || host.last(NOT_LOADED) != null || host.last(ERROR) != null);
        return host.broadcasts.get(host.broadcasts.size() - 1);
    }

    private Intent expand(final String filename) {
        final Intent intent = intent(Audioplayer_1589305403_76e5df0257_PlaylistManager.ACTION_EXPAND);
        // These extras carry resource ids of string arrays, not the strings; the test later
        // compares against the same arrays read from resources.
        intent.putExtra(Audioplayer_1589305403_76e5df0257_PlaylistManager.EXTRA_FILES_RESID, R.array.track_files);
        intent.putExtra(Audioplayer_1589305403_76e5df0257_PlaylistManager.EXTRA_TITLES_RESID, R.array.track_titles);
        intent.putExtra(Audioplayer_1589305403_76e5df0257_PlaylistManager.EXTRA_DESCRIPTIONS_RESID, R.array.track_descriptions);
        intent.putExtra(Audioplayer_1589305403_76e5df0257_PlaylistManager.EXTRA_TRACK_TYPES_RESID, R.array.track_types);
        intent.putExtra(Audioplayer_1589305403_76e5df0257_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        intent.putExtra(Audioplayer_1589305403_76e5df0257_PlaylistManager.EXTRA_FILENAME, filename);
        return intent;
    }

    @Test
    public void loadsASavedPlaylist() throws Exception {
        saveTwoTrackPlaylist("mix.json");

        final Intent loaded = load("mix.json");

        assertEquals(LOADED, loaded.getAction());
        assertEquals("mix", loaded.getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals(PlaylistStatus.FRESH, status());
        final Playlist current = Audioplayer_1589305403_76e5df0257_PlaylistManager.getCurrentPlaylist();
        assertEquals("Two tracks", current.title);
        assertArrayEquals(new String[]{"One", "Two"}, current.trackTitles);
        assertArrayEquals(new String[]{"http://localhost/1.wav", "http://localhost/2.wav"}, current.trackFiles);
        assertEquals(current, AudioService.playlist);
        assertFalse(Audioplayer_1589305403_76e5df0257_PlaylistManager.isLoadingOrExpanding(host.app));
    }

    @Test
    public void loadReportsMissingStaleAndUnnamedFiles() throws Exception {
        Intent reply = load("missing.json");
        assertEquals(NOT_LOADED, reply.getAction());
        // A missing file gives NOT_LOADED with NOT_FOUND, not an ERROR broadcast.
        assertEquals("NOT_FOUND", reply.getStringExtra(Audioplayer_1589305403_76e5df0257_PlaylistManager.EXTRA_STATUS));

        saveTwoTrackPlaylist("old.json");
        // The file is then at least 20 ms old against a 10 ms maximum age, so the load is refused
        // as STALE and no playlist is set: saved at 0, checked at 20 or later, and 20 > 10.
        Thread.sleep(20);
        // Clearing keeps the earlier NOT_LOADED reply from answering the next wait.
        host.broadcasts.clear();
        start(intent(ACTION_LOAD).putExtra(Audioplayer_1589305403_76e5df0257_PlaylistManager.EXTRA_FILENAME, "old.json")
                .putExtra(EXTRA_MAX_AGE, 10L));
        reply = host.awaitBroadcast(NOT_LOADED);
        assertEquals("STALE", reply.getStringExtra(Audioplayer_1589305403_76e5df0257_PlaylistManager.EXTRA_STATUS));
        assertNull(Audioplayer_1589305403_76e5df0257_PlaylistManager.getCurrentPlaylist());

        host.broadcasts.clear();
        // An empty filename is not treated as a missing file: it ends in ERROR with ERROR_LOADING.
        start(intent(ACTION_LOAD).putExtra(Audioplayer_1589305403_76e5df0257_PlaylistManager.EXTRA_FILENAME, ""));
        reply = host.awaitBroadcast(ERROR);
        assertEquals("ERROR_LOADING", reply.getStringExtra(Audioplayer_1589305403_76e5df0257_PlaylistManager.EXTRA_STATUS));
    }

    @Test
    public void expandsFromTheResourceArraysAndSaves() {
        // Expanding needs a current playlist to expand; an empty one is enough.
        Audioplayer_1589305403_76e5df0257_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("base", "Base").build());

        start(expand("expanded.json"));
        // Waiting for SAVED suffices because EXPANDED is broadcast before it, as the next two
        // assertions check by position.
        host.awaitBroadcast(SAVED);

        assertEquals(EXPANDED, host.broadcasts.get(0).getAction());
        assertEquals(SAVED, host.broadcasts.get(1).getAction());
        final String[] titles = host.app.getResources().getStringArray(R.array.track_titles);
        final String[] files = host.app.getResources().getStringArray(R.array.track_files);
        final Playlist expanded = Audioplayer_1589305403_76e5df0257_PlaylistManager.getCurrentPlaylist();
        assertArrayEquals(titles, expanded.trackTitles);
        assertArrayEquals(files, expanded.trackFiles);
        assertEquals(expanded, AudioService.playlist);
        // After an expand with saving, the persisted status is SAVED, where a load gives FRESH.
        assertEquals(PlaylistStatus.SAVED, status());

        // Clearing the current playlist first proves the titles and descriptions below come from
        // the saved file.
        Audioplayer_1589305403_76e5df0257_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(LOADED, load("expanded.json").getAction());
        assertArrayEquals(titles, Audioplayer_1589305403_76e5df0257_PlaylistManager.getCurrentPlaylist().trackTitles);
        assertArrayEquals(host.app.getResources().getStringArray(R.array.track_descriptions),
                Audioplayer_1589305403_76e5df0257_PlaylistManager.getCurrentPlaylist().trackDescriptions);
    }

    @Test
    public void expandWithoutAPlaylistIsAnError() {
        // setUp left no current playlist, so expanding fails and, despite the save flag, no file
        // is written.
        start(expand("never.json"));

        final Intent error = host.awaitBroadcast(ERROR);

        assertEquals("ERROR_EXPANDING", error.getStringExtra(Audioplayer_1589305403_76e5df0257_PlaylistManager.EXTRA_STATUS));
        assertFalse(host.app.getFileStreamPath("never.json").exists());
    }

    @Test
    public void savesTheCurrentPlaylist() throws Exception {
        saveTwoTrackPlaylist("mix.json");
        load("mix.json");

        start(intent(ACTION_SAVE).putExtra(Audioplayer_1589305403_76e5df0257_PlaylistManager.EXTRA_FILENAME, "copy.json"));

        assertEquals("copy.json", host.awaitBroadcast(SAVED).getStringExtra(Audioplayer_1589305403_76e5df0257_PlaylistManager.EXTRA_FILENAME));
        // A fresh loader reads the copy back apart from the service's in-memory playlist, and its
        // timestamp must be set.
        final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(host.app, "copy.json");
        assertArrayEquals(new String[]{"One", "Two"}, loader.getPlaylist(host.app).trackTitles);
        assertTrue(loader.timestamp > 0);
    }

    @Test
    public void saveWithoutAPlaylistIsAnError() {
        start(intent(ACTION_SAVE).putExtra(Audioplayer_1589305403_76e5df0257_PlaylistManager.EXTRA_FILENAME, "copy.json"));

        assertEquals("ERROR_SAVING", host.awaitBroadcast(ERROR).getStringExtra(Audioplayer_1589305403_76e5df0257_PlaylistManager.EXTRA_STATUS));
        assertFalse(host.app.getFileStreamPath("copy.json").exists());
    }

    @Test
    public void aLoadAfterCancelEndsCancelled() throws Exception {
        saveTwoTrackPlaylist("mix.json");
        // The cancel arrives before any load runs, yet it still applies to the load started next,
        // which ends in ERROR with CANCELLED_LOADING and sets no playlist.
        start(intent(ACTION_CANCEL));

        final Intent reply = load("mix.json");

        assertEquals(ERROR, reply.getAction());
        assertEquals("CANCELLED_LOADING", reply.getStringExtra(Audioplayer_1589305403_76e5df0257_PlaylistManager.EXTRA_STATUS));
        assertNull(Audioplayer_1589305403_76e5df0257_PlaylistManager.getCurrentPlaylist());
    }
}
