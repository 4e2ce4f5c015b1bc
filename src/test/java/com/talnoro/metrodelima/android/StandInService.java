package com.talnoro.metrodelima.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;

import org.junit.rules.ExternalResource;

import ixnolio.android.browser.R;
import timetable.TimetableService;

/** The stand-in timetable service for a test, reached through the JVM's HTTP proxy setting. */
public class StandInService extends ExternalResource {

    private HttpServer server;

    /** Runs the service at the given time and sends the app's requests to it. */
    public void serve(String instant) throws IOException {
        after();
        server = TimetableService.start(0, Clock.fixed(Instant.parse(instant), ZoneOffset.UTC));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
    }

    /** Sends the app's requests to a port where nothing listens. */
    public void serveNothing() throws IOException {
        serve("2026-12-17T12:00:00Z");
        after();
    }

    @Override
    protected void after() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Waits, within a bound, until the call has ended and the header no longer shows processing. */
    public static void await(Activity activity, int header) throws InterruptedException {
        TextView text = activity.findViewById(header);
        String processing = activity.getString(R.string.processing);
        for (long end = System.currentTimeMillis() + 10000; processing.contentEquals(text.getText()); Thread.sleep(20)) {
            assertTrue("no answer in time", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
