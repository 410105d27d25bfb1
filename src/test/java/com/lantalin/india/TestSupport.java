package com.lantalin.india;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import couponservice.CouponService;

/** What the tests share: the service stand-in, waiting for the screens, and going offline. */
final class TestSupport {
    private TestSupport() {
    }

    /** The running service stand-in, with its record of calls cleared. */
    static CouponService service() throws Exception {
        // Starting twice reuses one server. Clearing the calls means called() sees only the calls
        // made after this, and the proxy port is set again after unreachable().
        CouponService service = CouponService.start();
        service.calls.clear();
        return service;
    }

    /** Points plain-http requests at a loopback port where nothing listens, until service() is called. */
    static void unreachable() throws IOException {
        // Port 0 picks a free port, and closing the socket at once leaves it with no listener, so
        // connections are refused. Only the port changes, so requests go there only while
        // http.proxyHost is set.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
    }

    /**
     * Unlike Runnable, a Steps lambda may throw checked exceptions.
     */
    interface Steps {
        void run() throws Exception;
    }

    /** Runs the steps and the main looper until the tasks they started have ended; gives what tasks threw. */
    static List<Throwable> uncaught(Steps steps) throws Exception {
        // The list is synchronized because the handler runs on the task's own thread.
        List<Throwable> uncaught = Collections.synchronizedList(new ArrayList<>());
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        // The default handler is restored in finally, so later tests keep the old one.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try {
            steps.run();
            // Idling first runs the work the steps posted, which may start tasks, before the
            // marker is queued behind them.
            shadowOf(Looper.getMainLooper()).idle();
            // The screens' tasks run one after another, so this one runs once they have ended.
            AtomicBoolean ended = new AtomicBoolean();
            AsyncTask.SERIAL_EXECUTOR.execute(() -> ended.set(true));
            waitFor(ended::get);
            // This second idle runs the results that the ended tasks posted to the main looper.
            shadowOf(Looper.getMainLooper()).idle();
            return uncaught;
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(old);
        }
    }

    /** Whether the service was called so: a method and '{', or a method with its parameters. */
    static boolean called(CouponService service, String call) {
        // Streaming over a synchronized list needs its lock to be held by hand.
        synchronized (service.calls) {
            // The match is by prefix, so "MST_CouponsByCityID" also matches
            // "MST_CouponsByCityIDPageNo{...}", while "MST_CouponsByCityID{" does not.
            return service.calls.stream().anyMatch(c -> c.startsWith(call));
        }
    }

    /** Runs the main looper while the background tasks work, until the condition holds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Each of the 1000 rounds advances the looper clock by 10 ms and then sleeps 10 ms, so the
        // wait fails after at least 10 s of real time.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("The screen did not get there in time");
    }

    /** The texts that a list's rows show in the view with this id; footers show none. */
    static List<String> texts(ListView list, int id) {
        List<String> texts = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // A list with no adapter gives an empty list.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Passing null as convertView inflates a fresh row every time. Rows without this id,
            // such as footers, are skipped, and a view that has the id must be a TextView.
            View text = adapter.getView(i, null, list).findViewById(id);
            if (text != null) {
                texts.add(((TextView) text).getText().toString());
            }
        }
        return texts;
    }

    /**
     * Both the active network and each network type read as disconnected, so checks by type and
     * checks of the active network both see the device as offline.
     */
    static void offline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, NetworkInfo.State.DISCONNECTED));
        }
    }

    /** A device without a mobile radio, on Wi-Fi. */
    static void wifiOnly() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // With null for mobile, getNetworkInfo(TYPE_MOBILE) gives null, as on a device that has no
        // mobile radio.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
    }
}
