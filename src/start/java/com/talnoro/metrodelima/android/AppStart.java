/*
 * Runs the app's screens in Robolectric against a timetable service on a free local port, clicking
 * through the taps given in a system property and printing what each screen shows. The JVM's HTTP
 * proxy properties point at that service, so the app's plain HTTP requests reach it whatever host
 * they name. Each tap acts on the current activity. If the tap starts another activity, that one
 * is built, awaited, printed and becomes current; otherwise any toast the tap raised is printed.
 * The finally block stops the service even when a tap throws.
 */
package com.talnoro.metrodelima.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.time.Clock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ixnolio.android.browser.R;
import timetable.TimetableService;

/**
 * Starts the app under Robolectric, its host here, with the stand-in timetable service on this
 * machine, and prints what each screen shows. Not a test: surefire runs it only when named.
 *
 *   mvn -q test -Dtest=AppStart [-Dtaps=btnVilla_Grau,3,2.1]
 *
 * Each tap is a view id to click, a row number of the station list, or hour.time of the timetable.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, and the system clock makes the service answer
        // for the real current time, not a fixed instant.
        HttpServer service = TimetableService.start(0, Clock.systemUTC());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(service.getAddress().getPort()));
        try {
            Context context = RuntimeEnvironment.getApplication();
            Activity activity = show(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
            // With no taps property the empty default splits into one empty string, which is
            // skipped, so only the launch screen prints; empty items such as "3,,2.1" are skipped
            // the same way.
            for (String tap : System.getProperty("taps", "").split(",")) {
                if (tap.isEmpty()) {
                    continue;
                }
                System.out.println("> tap " + tap);
                tap(activity, tap);
                // getNextStartedActivity takes the intent off the queue, so each started screen is
                // shown once.
                Intent next = shadowOf(activity).getNextStartedActivity();
                if (next != null) {
                    activity = show(next);
                } else if (ShadowToast.getLatestToast() != null) {
                    System.out.println("(toast) " + ShadowToast.getTextOfLatestToast());
                }
            }
        } finally {
            service.stop(0);
        }
    }

    private static Activity show(Intent intent) throws Exception {
        // The class comes from the intent's component, so the launch intent and the intents the
        // app starts all open through this one path.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Each screen's header shows processing until its call has ended.
        StandInService.await(activity, activity.findViewById(R.id.tv_txtEstacion) != null ? R.id.tv_txtEstacion : R.id.tv_txtDireccion);
        System.out.println("== " + type.getSimpleName());
        print(activity.findViewById(android.R.id.content));
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("(toast) " + ShadowToast.getTextOfLatestToast());
        }
        // Clearing here keeps a toast shown with this screen from being printed again after the
        // next tap.
        ShadowToast.reset();
        return activity;
    }

    private static void tap(Activity activity, String tap) {
        // A bare number is a 1-based row: "3" clicks position 2, with that position also passed as
        // the id, on a row view built from the adapter.
        if (tap.matches("\\d+")) {
            ListView list = activity.findViewById(R.id.custom_list);
            int position = Integer.parseInt(tap) - 1;
            list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        } else if (tap.matches("\\d+\\.\\d+")) {
            ExpandableListView list = activity.findViewById(R.id.lvExp);
            int group = Integer.parseInt(tap.split("\\.")[0]) - 1;
            int child = Integer.parseInt(tap.split("\\.")[1]) - 1;
            list.expandGroup(group);
            list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
        } else {
            // Anything else is taken as the name of a view id in the app's package, so a name with
            // no matching view fails at the click.
            activity.findViewById(activity.getResources().getIdentifier(tap, "id", activity.getPackageName())).performClick();
        }
    }

    /**
     * Walks the view tree depth first and skips any view that isn't VISIBLE, along with all of its
     * children. A text that can be clicked prints in brackets, and an empty text prints nothing.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof WebView) {
            System.out.println("[web panel: " + shadowOf((WebView) view).getLastLoadedUrl() + "]");
        } else if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) {
                System.out.println(view.isClickable() ? "[" + text + "]" : text);
            }
        } else if (view instanceof ExpandableListView) {
            android.widget.ExpandableListAdapter adapter = ((ExpandableListView) view).getExpandableListAdapter();
            for (int group = 0; adapter != null && group < adapter.getGroupCount(); group++) {
                StringBuilder line = new StringBuilder((group + 1) + ". " + adapter.getGroup(group) + " h:");
                for (int child = 0; child < adapter.getChildrenCount(group); child++) {
                    line.append(' ').append(adapter.getChild(group, child));
                }
                System.out.println(line);
            }
        } else if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int row = 0; list.getAdapter() != null && row < list.getAdapter().getCount(); row++) {
                StringBuilder line = new StringBuilder();
                // Each row is built fresh from the adapter, and every direct child is cast to
                // TextView, so a row holding any other kind of view throws.
                ViewGroup item = (ViewGroup) list.getAdapter().getView(row, null, list);
                for (int i = 0; i < item.getChildCount(); i++) {
                    line.append(((TextView) item.getChildAt(i)).getText()).append(' ');
                }
                System.out.println(line);
            }
        } else if (view instanceof ViewGroup) {
            // Checked last, since both list types are ViewGroups that this plain walk would
            // otherwise enter.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
