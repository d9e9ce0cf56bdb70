/*
 * Supplies the machinery the screen tests run on: a loopback HttpServer with helpers that serve
 * fixed or held-back responses, a Recorder that collects local broadcasts, and a Host that plays
 * Android's part in starting services. The waits in Recorder and Host both give up after 10 s, and
 * each pass runs queued service starts through Host.runStartedServices and then idles the main
 * looper, since the code under test only moves on when those run. resetLocalBroadcasts must come
 * before receivers register, which Recorder's constructor does itself. The row helpers lay a
 * RecyclerView out at a fixed size so rows exist to click or read.
 */
package com.ixnerio.ikikardesh;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/** Test helpers: a loopback HTTP server and a local-broadcast recorder. */
final class TestSupport {

    private TestSupport() {
    }

    /** Starts an HTTP server on 127.0.0.1 at a free port; the test stops it. */
    static HttpServer server() throws IOException {
        // Port 0 lets the system choose a free port, which url reads back; the second 0 keeps the
        // default backlog.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Serves a fixed body with the given content type (or status, when not 200). */
    static void serve(HttpServer server, String path, int status, String contentType, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().add("Content-Type", contentType);
            // A length of -1 means no body, while 0 would mean a chunked body of unknown length,
            // so an empty body is sent as none.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    /**
     * Serves a file that starts and then waits: the first latch opens when it is asked for, and
     * the body ends when the test opens the second.
     */
    static void serveSlowly(HttpServer server, String path, CountDownLatch requested, CountDownLatch release) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // Length 0 starts a chunked body, so the headers go out now and the client can begin
            // reading before any data exists.
            exchange.sendResponseHeaders(200, 0);
            requested.countDown();
            try (OutputStream out = exchange.getResponseBody()) {
                // Waits at most 10 s; if the test never opens the latch, the 100 bytes go out
                // anyway after the timeout.
                release.await(10, TimeUnit.SECONDS);
                out.write(new byte[100]);
            } catch (InterruptedException ignored) {
            }
        });
    }

    /** Records the local broadcasts of the given actions, in order. */
    static final class Recorder extends BroadcastReceiver {
        /**
         * Kept in arrival order and never cleared, so await also finds a broadcast that came
         * before it was called.
         */
        final List<Intent> intents = new ArrayList<>();
        /** When set, the services the code starts are run while waiting. */
        Host host;

        Recorder(Context context, String... actions) {
            // Resetting first leaves this recorder, and receivers registered after it, alone on a
            // fresh manager.
            resetLocalBroadcasts();
            IntentFilter filter = new IntentFilter();
            for (String action : actions) {
                filter.addAction(action);
            }
            // A filter with no categories refuses any intent that carries one, so adding DEFAULT
            // lets intents marked DEFAULT match as well as those with none.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            intents.add(intent);
        }

        List<String> actions() {
            List<String> actions = new ArrayList<>();
            for (Intent intent : intents) {
                actions.add(intent.getAction());
            }
            return actions;
        }

        /** Runs the main looper until a broadcast of the action arrives; returns it. */
        Intent await(String action) {
            return await(i -> action.equals(i.getAction()));
        }

        /**
         * Each pass runs started services when a host is set, idles the looper so queued
         * broadcasts are delivered, then tests the recorded intents, oldest first; after 10 s it
         * fails, listing the actions seen.
         */
        Intent await(Predicate<Intent> wanted) {
            long end = System.currentTimeMillis() + 10000;
            while (System.currentTimeMillis() < end) {
                if (host != null) {
                    host.runStartedServices();
                }
                shadowOf(Looper.getMainLooper()).idle();
                for (Intent intent : intents) {
                    if (wanted.test(intent)) {
                        return intent;
                    }
                }
                sleep(10);
            }
            throw new AssertionError("no such broadcast; got " + actions());
        }
    }

    /**
     * The host's part: starts the services that the code asked for, one instance per class as
     * Android keeps it, handing later commands to the running instance.
     */
    static final class Host {
        /**
         * Keyed by class name; startAudioService puts the bound AudioService here too, so later
         * commands reach that same instance.
         */
        final Map<String, Service> running = new HashMap<>();
        /**
         * Counts up across all services, one id per command delivered.
         */
        private int startId;

        @SuppressWarnings("unchecked")
        void runStartedServices() {
            Intent intent;
            // Asks the shadow again on every pass, so starts queued by the commands themselves are
            // run in the same call.
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                String name = intent.getComponent().getClassName();
                Service service = running.get(name);
                try {
                    if (service == null) {
                        // A class met for the first time is built and created once; every later
                        // intent for it goes only to that instance's onStartCommand.
                        service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create().get();
                        running.put(name, service);
                    }
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                service.onStartCommand(intent, 0, ++startId);
            }
        }

        /**
         * Plays the host's part for the screens: the playback service they bind is created and
         * handed to them, and its media player gives every track 10 s.
         */
        AudioService startAudioService() {
            // Every data source reports a 10000 ms duration and no preparation delay.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
            AudioService service = Robolectric.buildService(AudioService.class).create().get();
            running.put(AudioService.class.getName(), service);
            // bindService for AudioService then connects to this instance's binder, so the screens
            // and the tests share one service.
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                    new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class), service.onBind(null));
            return service;
        }

        /** Runs started services and the main looper until the predicate holds. */
        void await(java.util.function.BooleanSupplier done) {
            // Checks the condition before any work, so one already true returns at once; otherwise
            // it fails after 10 s.
            long end = System.currentTimeMillis() + 10000;
            while (!done.getAsBoolean()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out");
                }
                runStartedServices();
                shadowOf(Looper.getMainLooper()).idle();
                sleep(10);
            }
        }
    }

    /**
     * LocalBroadcastManager keeps one static instance; Robolectric resets only the framework's
     * statics, so the receivers of an earlier test are dropped here.
     */
    static void resetLocalBroadcasts() {
        try {
            // The private field is found by name; if it is missing, the lookup throws and the test
            // fails with an AssertionError.
            java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            // With the static set to null, the next getInstance builds a new manager with no
            // receivers.
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Builds the context menu of a list row as a long press would, and picks an entry by title. */
    static MenuItem contextMenuItem(View row, String title) {
        com.android.internal.view.menu.ContextMenuBuilder menu = new com.android.internal.view.menu.ContextMenuBuilder(row.getContext());
        // createContextMenu lets the row and then its parents add entries, as a long press does.
        row.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // contentEquals compares characters whatever CharSequence the title is, so styled
            // titles match too.
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no context menu entry " + title);
    }

    /** Lays the list out and returns its row at the position. */
    static View row(RecyclerView list, int position) {
        // The fixed 1000×2000 pixel layout makes the layout manager create rows; positions that
        // don't fit have no view, so findViewByPosition gives null and rowTitle then throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        return list.getLayoutManager().findViewByPosition(position);
    }

    static String rowTitle(RecyclerView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.title_text)).getText().toString();
    }

    static void sleep(long ms) {
        try {
            // An interrupt becomes an AssertionError, failing the test rather than being
            // swallowed.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
