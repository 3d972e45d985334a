/*
 * Test harness that stands in for Android's service and broadcast delivery under Robolectric.
 * runStartedServices drains the intents that components start and passes each to one lazily
 * created ServiceController per class. bindCache registers AudioCacheService's binder so that
 * bindService reaches it. listen records matching local broadcasts. await ties these together by
 * repeatedly delivering started services and idling the main looper until a condition holds. Tests
 * must call shutdown when they finish.
 */
package com.norretor.songs.fnichelb;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Plays the part of Android that Robolectric leaves out: it hands the intents that components
 * start to the services they name (one instance per service, as Android keeps it while it lives),
 * binds AudioCacheService, and records the local broadcasts.
 */
final class AndroidHost {
    final Application app;
    /**
     * Every started intent that runStartedServices delivered, in order; the AudioCacheService bind
     * intents it skips are not added.
     */
    final List<Intent> handled = new ArrayList<>();
    /**
     * Copy-on-write, so last can iterate the list while a receiver adds to it without a
     * ConcurrentModificationException.
     */
    final List<Intent> broadcasts = new CopyOnWriteArrayList<>();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    /**
     * One counter shared by all services, so each startCommand gets a distinct id, starting at 1.
     */
    private int startId;

    AndroidHost(final Application app) {
        this.app = app;
    }

    /**
     * Records every local broadcast of the given actions.
     */
    AndroidHost listen(final String... actions) {
        final IntentFilter filter = new IntentFilter();
        for (final String action : actions) {
            filter.addAction(action);
        }
        // Adding DEFAULT lets broadcasts that carry that category match as well; intents with no
        // category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                broadcasts.add(intent);
            }
        };
        receivers.add(receiver);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        return this;
    }

    /**
     * LocalBroadcastManager outlives a test, so the test's receivers and services leave it here.
     */
    void shutdown() {
        for (final BroadcastReceiver receiver : receivers) {
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        }
        // Iterates over a copy because destroy removes entries from services.
        for (final Class<?> type : new ArrayList<>(services.keySet())) {
            destroy(type.asSubclass(Service.class));
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(final Class<T> type) {
        // Creates the service and runs its onCreate the first time a class is asked for, then
        // returns that same instance until destroy. Tests and delivered intents therefore share
        // one object.
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
        }
        return (T) controller.get();
    }

    void destroy(final Class<? extends Service> type) {
        final ServiceController<? extends Service> controller = services.remove(type);
        if (controller != null) {
            controller.destroy();
        }
    }

    void runStartedServices() {
        // getNextStartedService removes each intent from the shadow's queue, so every intent is
        // delivered once and the loop ends when the queue is empty.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            try {
                final Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                if (type == AudioCacheService.class && intent.getAction() == null) {
                    continue; // a bind, which Robolectric lists among the started services
                }
                service(type);
                handled.add(intent);
                // onStartCommand runs at once on the calling thread, with the intent attached,
                // flags 0 and the next startId.
                services.get(type).withIntent(intent).startCommand(0, ++startId);
            } catch (final ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Binds AudioCacheService for the components that ask for it, and hands back its API.
     */
    AudioCacheApi bindCache() {
        // onBind is called directly, and the binder is registered with the shadow application so
        // that a bindService for AudioCacheService receives this same binder.
        final IBinder binder = service(AudioCacheService.class).onBind(new Intent(app, AudioCacheService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), binder);
        return (AudioCacheApi) ((ServiceBinder<?>) binder).getService();
    }

    /**
     * Runs started services and the main looper until the condition holds, for ten seconds at most.
     */
    void await(final BooleanSupplier condition) {
        // 10_000_000_000 nanoseconds is ten seconds; nanoTime is used because it is not affected
        // by wall-clock changes.
        final long end = System.nanoTime() + 10_000_000_000L;
        while (true) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The condition is tested before the deadline, so a condition met on the last pass
            // still succeeds.
            if (System.nanoTime() > end) {
                fail("timed out");
            }
            try {
                // The short sleep lets other threads, such as the test web host, make progress
                // between passes.
                Thread.sleep(5);
            } catch (final InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Returns the newest broadcast of the action, which may have been recorded before this call. A
     * test that waits for a second broadcast of the same action must tell the two apart by their
     * extras.
     */
    Intent awaitBroadcast(final String action) {
        await(() -> last(action) != null);
        return last(action);
    }

    /**
     * Scans every recorded broadcast and keeps the last match, so the most recent wins; returns
     * null when there is none.
     */
    Intent last(final String action) {
        Intent found = null;
        for (final Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }
}
