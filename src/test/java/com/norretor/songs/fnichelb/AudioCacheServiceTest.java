/*
 * Tests AudioCacheService end to end under Robolectric. A local TrackHost serves the track bytes,
 * AndroidHost delivers started intents and records the service's broadcasts, and the bound
 * AudioCacheApi is called directly. The cases are: a download followed by a repeat that finds the
 * file cached; refused types, missing paths and no network; cancelling a download; deleting a
 * file; saving and reloading the map; switching and merging map files; a download that finishes
 * after a switch; and eviction past capacity. The gate latch keeps the slow track's response open
 * while a test acts.
 */
package com.norretor.songs.fnichelb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The downloader's progress action; receiving it shows that a download has begun.
     */
    private static final String DOWNLOADER_PROGRESS = "com.norretor.songs.fnichelb.FileDownloader.broadcast.PROGRESS";

    /**
     * The body served for every track path, compared byte for byte with the cached file.
     */
    private final byte[] song = TrackHost.bytes(200_000);
    /**
     * Holds back /slow.mp3 until it is counted down. tearDown also counts it down, in case a test
     * never released it.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    private AndroidHost host;
    private TrackHost web;
    private AudioCacheApi cache;

    @Before
    public void setUp() throws Exception {
        // /page.mp3 carries the same bytes as the song but with an HTML content type, so its type
        // is the only thing that differs.
        web = new TrackHost()
                .serve("/song.mp3", "audio/mpeg", song)
                .serve("/slow.mp3", "audio/mpeg", song, gate)
                .serve("/page.mp3", "text/html; charset=utf-8", song);
        host = new AndroidHost(RuntimeEnvironment.getApplication()).listen(AudioCacheService.BROADCAST_DOWNLOADED,
                AudioCacheService.BROADCAST_ALREADY_IN_CACHE, AudioCacheService.BROADCAST_DELETED,
                AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_LOADED, DOWNLOADER_PROGRESS);
        // Binding in setUp means every test starts with the service already created and bound.
        cache = host.bindCache();
    }

    @After
    public void tearDown() {
        gate.countDown();
        host.shutdown();
        web.stop();
        // Registers null under each map name these tests use, the empty name included, so that no
        // registered map carries over to the next test.
        for (final String name : new String[]{"", "one", "two", "first", "second"}) {
            AudioCacheService.registerMap(name, null);
        }
    }

    /**
     * download returning true means only that the request was accepted, so the helper waits for
     * DOWNLOADED status. A test that expects a failure cannot use it, because the wait would time
     * out.
     */
    private String download(final String path) {
        final String url = web.url(path);
        assertTrue(cache.download(url));
        host.await(() -> cache.getCacheItem(url).status == CacheItem.CacheStatus.DOWNLOADED);
        return url;
    }

    @Test
    public void downloadsATrackIntoTheCache() throws Exception {
        final String url = download("/song.mp3");

        assertEquals(url, host.awaitBroadcast(AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertTrue(cache.isCached(url));
        // The cached file keeps the .mp3 extension and lies under the cache directory.
        assertTrue(cache.getFilePath(url).endsWith(".mp3"));
        assertTrue(cache.getFilePath(url).startsWith(cache.getCacheDirectory()));
        assertArrayEquals(song, Files.readAllBytes(new File(cache.getFilePath(url)).toPath()));

        // A second download of a cached URL still returns true. It answers with ALREADY_IN_CACHE,
        // which carries the existing path.
        assertTrue(cache.download(url));
        assertEquals(cache.getFilePath(url), host.awaitBroadcast(AudioCacheService.BROADCAST_ALREADY_IN_CACHE)
                .getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // When the work is done, the service is no longer in the foreground.
        assertTrue(shadowOf(host.service(AudioCacheService.class)).isForegroundStopped());
    }

    @Test
    public void refusedTypesAndNoNetworkDoNotDownload() {
        final String page = web.url("/page.mp3");
        assertTrue(cache.download(page));
        // The HTML type is refused: the item ends in ERROR and no file is left at its path.
        host.await(() -> cache.getCacheItem(page).status == CacheItem.CacheStatus.ERROR);
        assertFalse(cache.isCached(page));
        assertFalse(new File(cache.getFilePath(page)).exists());

        // A path the host does not serve also ends in ERROR.
        final String missing = web.url("/missing.mp3");
        assertTrue(cache.download(missing));
        host.await(() -> cache.getCacheItem(missing).status == CacheItem.CacheStatus.ERROR);

        final Context app = host.app;
        // With no active network, download refuses at once: it returns false and does not track
        // the URL at all.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(cache.download(web.url("/song.mp3")));
        assertFalse(cache.isTracked(web.url("/song.mp3")));
        assertTrue(shadowOf(host.service(AudioCacheService.class)).isForegroundStopped());
    }

    @Test
    public void cancelsADownloadUnderWay() {
        final String url = web.url("/slow.mp3");
        assertTrue(cache.download(url));
        // Waiting for progress makes sure the cancel reaches a download that is under way.
        host.awaitBroadcast(DOWNLOADER_PROGRESS);

        // runStartedServices delivers any intent the cancel started before the gate lets the
        // response finish.
        cache.cancelDownload(url);
        host.runStartedServices();
        gate.countDown();

        host.await(() -> cache.getCacheItem(url).status == CacheItem.CacheStatus.CANCELLED);
        assertFalse(cache.isCached(url));
        assertFalse(new File(cache.getFilePath(url)).exists());
        // Neither the final file nor the same path with a .part suffix is left behind.
        assertFalse(new File(cache.getFilePath(url) + ".part").exists());
    }

    @Test
    public void deletesACachedTrack() {
        cache.switchToFile("one");
        final String url = download("/song.mp3");
        final String path = cache.getFilePath(url);
        // The map is captured before the service is destroyed, so the later assertions read that
        // same object.
        final AudioCacheMap map = AudioCacheService.getMap("one");

        // A local file is deleted without a network, and the delete that ends after the service
        // is gone is still recorded in its map.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertTrue(cache.deleteCached(url));
        host.destroy(AudioCacheService.class);

        assertEquals(path, host.awaitBroadcast(AudioCacheService.BROADCAST_DELETED).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertFalse(new File(path).exists());
        // The deleted URL remains tracked, with READY status, instead of being dropped.
        assertFalse(map.isCached(url));
        assertEquals(CacheItem.CacheStatus.READY, map.getStatus(url));
    }

    @Test
    public void savesTheMapAndLoadsItBackInANewService() {
        cache.switchToFile("one");
        final String url = download("/song.mp3");
        // ACTION_SAVE_CACHE goes through startService, so await delivers it while it waits for the
        // broadcast.
        host.app.startService(new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, host.app, AudioCacheService.class));
        assertEquals("one", host.awaitBroadcast(AudioCacheService.BROADCAST_SAVED).getStringExtra(AudioCacheService.EXTRA_FILENAME));

        host.destroy(AudioCacheService.class);
        // With null registered under "one", the reload below has to come from the saved file.
        AudioCacheService.registerMap("one", null);
        cache = host.bindCache();
        cache.switchToFile("one");
        host.app.startService(new Intent(AudioCacheService.ACTION_LOAD_CACHE, null, host.app, AudioCacheService.class));

        assertEquals("one", host.awaitBroadcast(AudioCacheService.BROADCAST_LOADED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(cache.isCached(url));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getCacheItem(url).status);
        assertTrue(new File(cache.getFilePath(url)).exists());
    }

    @Test
    public void switchesFilesAndMergesAnotherOne() {
        cache.switchToFile("one");
        cache.setStatus("http://tracks/1", CacheItem.CacheStatus.READY);
        cache.switchToFile("two");
        cache.setStatus("http://tracks/2", CacheItem.CacheStatus.READY);
        // Each file has its own map, so the URL set under "one" is not tracked under "two".
        assertFalse(cache.isTracked("http://tracks/1"));
        cache.switchToFile("one");
        // Switching back saves "two" first. Waiting for the SAVED broadcast that names "two" makes
        // sure its file is on disk before the merge reads it.
        host.await(() -> host.last(AudioCacheService.BROADCAST_SAVED) != null && "two".equals(host.last(AudioCacheService.BROADCAST_SAVED).getStringExtra(AudioCacheService.EXTRA_FILENAME)));
        assertTrue(cache.isTracked("http://tracks/1"));
        assertFalse(cache.isTracked("http://tracks/2"));

        // Merges "two" into the current map "one" and then deletes its file; the LOADED broadcast
        // names the merged file.
        cache.requestMergeAndDelete("two");

        assertEquals("two", host.awaitBroadcast(AudioCacheService.BROADCAST_LOADED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(cache.isTracked("http://tracks/1"));
        assertTrue(cache.isTracked("http://tracks/2"));
        host.await(() -> !host.app.getFileStreamPath("two").exists());
        // A second merge of the now-missing file starts no intent at all.
        cache.requestMergeAndDelete("two");
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void aDownloadThatEndsAfterASwitchIsRecordedInItsOwnFile() throws Exception {
        cache.switchToFile("first");
        final String url = web.url("/slow.mp3");
        // The slow download starts while "first" is current and is held open until after the
        // switch to "second".
        assertTrue(cache.download(url));
        host.awaitBroadcast(DOWNLOADER_PROGRESS);

        cache.switchToFile("second");
        gate.countDown();

        assertEquals(url, host.awaitBroadcast(AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertFalse(cache.isTracked(url));
        // Reads the saved "first" file directly: the finished download is recorded there, with
        // DOWNLOADED status and the full bytes, and not in the current map.
        final AudioCacheMap first = AudioCacheLoader.read(host.app, "first");
        assertTrue(first.isCached(url));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, first.getStatus(url));
        assertArrayEquals(song, Files.readAllBytes(new File(first.getFilePath(url)).toPath()));
    }

    @Test
    public void pastItsCapacityTheEldestCachedFileIsDeleted() {
        final String url = download("/song.mp3");
        final String path = cache.getFilePath(url);

        // Adds getDefaultCapacity new READY URLs after the downloaded one, which takes the map
        // past capacity. The downloaded URL is the eldest, so it is the one evicted and its file
        // deleted.
        for (int i = 0; i < AudioCacheService.getDefaultCapacity(); i++) {
            cache.setStatus("http://tracks/" + i, CacheItem.CacheStatus.READY);
        }

        final Intent deleted = host.awaitBroadcast(AudioCacheService.BROADCAST_DELETED);
        assertEquals(url, deleted.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertFalse(new File(path).exists());
        assertFalse(cache.isTracked(url));
        assertTrue(cache.isTracked("http://tracks/0"));
        // Only the eldest entry went; the first added URL and a later one are both still present.
        assertNotNull(cache.getCacheItem("http://tracks/1023"));
    }
}
