/*
 * Binds the cache service, gives every media source a fake two-second length, builds the launcher
 * activity and polls the main looper until the list has rows. It then prints the rows, draws the
 * decor view to a PNG, clicks the first row and waits for either a load error or the audio service
 * playing.
 */
package com.norretor.songs.fnichelb;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app under Robolectric, its host here: the launcher activity with the real services,
 * run by the same driver the tests use. It prints the titles on the screen, plays the first track
 * (from the stub track server, which must be running) and writes target/screenshot.png. Not a test:
 * run it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        final AndroidHost host = new AndroidHost(RuntimeEnvironment.getApplication());
        final AudioCacheApi cache = host.bindCache();
        // Robolectric's media player shadow needs info for each data source; this provider answers
        // every source with a 2000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        final Audioplayer_1589305403_76e5df0257 activity = Robolectric.buildActivity(Audioplayer_1589305403_76e5df0257.class).setup().get();
        // The content view's first child is taken to be the list; any other view fails this cast.
        final RecyclerView list = (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        host.await(() -> {
            // Each poll runs 20 ms of main-looper time, so posted work such as adapter updates
            // happens before the child count is checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return list.getChildCount() > 0;
        });
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("Track: " + ((TextView) list.getChildAt(i)).getText());
        }

        final View root = activity.getWindow().getDecorView();
        // NATIVE graphics mode, set on the class, makes this draw render real pixels into the
        // bitmap.
        final Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");

        list.getChildAt(0).performClick();
        // The wait ends on a track load error, or once an intent for AudioService has been handled
        // and its player exists and is playing; the null check comes first because the player may
        // not be created yet.
        host.await(() -> activity.trackLoadError != null || (host.handled.stream().anyMatch(
                i -> i.getComponent().getClassName().equals(AudioService.class.getName()))
                && host.service(AudioService.class).player != null && host.service(AudioService.class).player.isPlaying()));
        System.out.println(activity.trackLoadError != null ? activity.trackLoadError
                : "Playing " + cache.getFilePath(activity.items.get(0).url));
        host.shutdown();
    }
}
