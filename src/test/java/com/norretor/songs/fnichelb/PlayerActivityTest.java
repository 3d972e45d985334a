/*
 * Drives the player activity under Robolectric. AndroidHost delivers started services and the
 * bound cache, and TrackHost serves the track downloads. Each test launches the activity, waits
 * until the list shows titles, then taps or long-presses rows. The checks cover: the resource
 * playlist saved and later reloaded without expansion; a tap that downloads and plays, then a
 * second tap that plays the cached path; a failed download's message; the tag dialog and its
 * timeout toast; and ColumnGridLayoutManager's columns on tablet and phone screens.
 */
package com.norretor.songs.fnichelb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    private AndroidHost host;
    private AudioCacheApi cache;
    private TrackHost web;
    private ActivityController<Audioplayer_1589305403_76e5df0257> controller;

    @Before
    public void setUp() throws Exception {
        // The current playlist is reset here, and between the two launches of the first test, so
        // that each launch has to obtain its own.
        Audioplayer_1589305403_76e5df0257_PlaylistManager.setCurrentPlaylist(null);
        host = new AndroidHost(RuntimeEnvironment.getApplication());
        cache = host.bindCache();
        web = new TrackHost().serve("/a.wav", "audio/wav", TrackHost.bytes(50_000));
        // Every prepared source reports a 2000 ms duration with no preparation delay, so
        // MediaPlayer can prepare and play without real audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.destroy();
        }
        host.shutdown();
        web.stop();
        AudioCacheService.registerMap(Audioplayer_1589305403_76e5df0257.CACHE_FILE, null);
    }

    private Audioplayer_1589305403_76e5df0257 launch() {
        // setup takes the activity through create, start, resume and visible; the wait then lets
        // services run until the list has at least one row.
        controller = Robolectric.buildActivity(Audioplayer_1589305403_76e5df0257.class).setup();
        host.await(() -> !titles().isEmpty());
        return controller.get();
    }

    private RecyclerView list() {
        // The list is the first child of the content view.
        return (RecyclerView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    private List<String> titles() {
        // Idles the main looper for 20 ms first, so that pending layout and adapter updates are
        // applied before rows are read. Only rows that are currently laid out are counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        final List<String> titles = new ArrayList<>();
        for (int i = 0; i < list().getChildCount(); i++) {
            titles.add(((TextView) list().getChildAt(i)).getText().toString());
        }
        return titles;
    }

    /**
     * A saved playlist of two tracks on the test's web host: one that it serves and one it lacks.
     */
    private void savePlaylist() throws Exception {
        // Built through the expander and written with the loader under the same PLAYLIST_FILE the
        // activity reads when it launches.
        final Playlist playlist = new Playlist.PlaylistExpander("test", "Test")
                .expand(new String[]{web.url("/a.wav"), web.url("/gone.wav")}, new String[]{"A", "Gone"},
                        new String[]{"first", "second"}, new String[]{"audio/wav", "audio/wav"}).build();
        new Playlist.PlaylistLoader(playlist).save(host.app, Audioplayer_1589305403_76e5df0257.PLAYLIST_FILE);
    }

    private AudioService awaitPlaying() {
        // Waits until AudioService has been handed an intent and its player exists and reports
        // that it is playing.
        host.await(() -> host.handled.stream().anyMatch(i -> i.getComponent().getClassName().equals(AudioService.class.getName()))
                && host.service(AudioService.class).player != null && host.service(AudioService.class).player.isPlaying());
        return host.service(AudioService.class);
    }

    @Test
    public void firstStartListsAndSavesTheResourcePlaylistThenLaterStartsLoadIt() {
        // The titles from the R.array resource, which a first start with no saved file shows.
        final String[] titles = host.app.getResources().getStringArray(R.array.track_titles);

        launch();

        assertArrayEquals(titles, titles().toArray());
        // The playlist file is written after the list appears, so the test waits for it before
        // restarting.
        host.await(() -> host.app.getFileStreamPath(Audioplayer_1589305403_76e5df0257.PLAYLIST_FILE).exists());

        controller.destroy();
        // Clearing the current playlist and the handled intents makes the second launch load from
        // the file, and exposes any ACTION_EXPAND it starts; the test asserts there is none.
        Audioplayer_1589305403_76e5df0257_PlaylistManager.setCurrentPlaylist(null);
        host.handled.clear();
        launch();

        assertArrayEquals(titles, titles().toArray());
        assertFalse(host.handled.stream().anyMatch(i -> Audioplayer_1589305403_76e5df0257_PlaylistManager.ACTION_EXPAND.equals(i.getAction())));
    }

    @Test
    public void aTapDownloadsAndPlaysThenACachedTrackPlaysAtOnce() throws Exception {
        savePlaylist();
        launch();

        // Row 0 is A. The tap downloads it through the cache and then starts AudioService with the
        // cached file's path as the intent data.
        list().getChildAt(0).performClick();

        final AudioService service = awaitPlaying();
        final String path = cache.getFilePath(web.url("/a.wav"));
        assertTrue(cache.isCached(web.url("/a.wav")));
        assertEquals(path, host.handled.get(host.handled.size() - 1).getData().getPath());

        // Once A is cached, the next service started after a tap is already AudioService with the
        // same path. peek reads that intent without delivering it.
        list().getChildAt(0).performClick();
        final Intent next = shadowOf(host.app).peekNextStartedService();
        assertEquals(AudioService.class.getName(), next.getComponent().getClassName());
        assertEquals(path, next.getData().getPath());
    }

    @Test
    public void aFailedDownloadLeavesItsMessage() throws Exception {
        savePlaylist();
        final Audioplayer_1589305403_76e5df0257 activity = launch();

        // Row 1 is Gone, which the host does not serve, so its download fails.
        list().getChildAt(1).performClick();

        host.await(() -> activity.trackLoadError != null);
        // The message names the track's title; it is kept in trackLoadError and also shown as the
        // latest toast.
        assertEquals(activity.getString(R.string.unable_to_load_track, "Gone"), activity.trackLoadError);
        assertEquals(activity.trackLoadError, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLongPressShowsTheTagsOfACachedTrackOrTheTitleOfAnother() throws Exception {
        savePlaylist();
        final Audioplayer_1589305403_76e5df0257 activity = launch();
        assertTrue(cache.download(web.url("/a.wav")));
        host.await(() -> cache.isCached(web.url("/a.wav")));
        final String path = cache.getFilePath(web.url("/a.wav"));
        // The shadow retriever returns these tags for the cached path only.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");

        list().getChildAt(0).performLongClick();

        host.await(() -> activity.trackInfoReady);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("A", shadowOf(dialog).getTitle().toString());
        // The message lists artist, album and genre on separate lines, followed by the track's
        // description.
        assertEquals("The Artist\nThe Album\nJazz\nfirst", shadowOf(dialog).getMessage().toString());

        // Row 1 is not cached, so its dialog carries only the title and the description.
        list().getChildAt(1).performLongClick();

        host.await(() -> activity.trackInfoReady);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Gone", shadowOf(dialog).getTitle().toString());
        assertEquals("second", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void withoutTagsBeforeTheTimeoutAToastTellsSo() throws Exception {
        savePlaylist();
        final Audioplayer_1589305403_76e5df0257 activity = launch();
        assertTrue(cache.download(web.url("/a.wav")));
        host.await(() -> cache.isCached(web.url("/a.wav")));
        // Reading the cached file now throws, so no tags arrive.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(cache.getFilePath(web.url("/a.wav"))),
                new IllegalArgumentException("unreadable"));

        list().getChildAt(0).performLongClick();
        // Advancing the main looper by INFO_TIMEOUT_MILLIS lets the info timeout run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Audioplayer_1589305403_76e5df0257.INFO_TIMEOUT_MILLIS));

        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // trackInfoReady stays false because no info dialog was prepared.
        assertFalse(activity.trackInfoReady);
    }

    /**
     * Builds a fresh activity and replaces its content with a 1600 by 600 pixel RecyclerView whose
     * manager is asked for 3 columns. It lets layout run, then reads the span count the manager
     * settled on.
     */
    private int spanCountAt1600Pixels() {
        final Audioplayer_1589305403_76e5df0257 activity = Robolectric.buildActivity(Audioplayer_1589305403_76e5df0257.class).setup().get();
        final ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        final RecyclerView view = new RecyclerView(activity);
        view.setLayoutManager(manager);
        final FrameLayout frame = new FrameLayout(activity);
        frame.addView(view, new FrameLayout.LayoutParams(1600, 600));
        activity.setContentView(frame);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return manager.getSpanCount();
    }

    /**
     * mdpi makes one dp equal one pixel, and xlarge puts the screen in the tablet bucket of
     * ScreenUtils.isTablet.
     */
    @Test
    @Config(qualifiers = "w1200dp-h800dp-xlarge-land-mdpi")
    public void onATabletTheColumnsComeCloseToAThirdOfTheScreen() {
        // On the tablet configuration, the requested 3 columns become 4 at a width of 1600 pixels.
        assertEquals(4, spanCountAt1600Pixels());
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-normal-land-mdpi")
    public void onAPhoneTheDefaultColumnsStay() {
        // The normal size bucket is not a tablet, so the requested 3 columns are kept at the same
        // width.
        assertEquals(3, spanCountAt1600Pixels());
    }
}
