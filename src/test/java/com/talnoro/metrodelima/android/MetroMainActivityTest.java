/*
 * Checks the start screen. Each test launches it through the intent that the manifest gives the
 * launcher, then checks the two direction buttons, the WebView panel inside adsLinearLayout, and
 * how the network state reported by ConnectivityManager decides whether the panel is added and
 * whether a button opens the station list. It also checks the child windows a page opens in
 * ParentLayout, and how load progress and load errors reach the window. No timetable is served,
 * since none of these steps calls the service.
 */
package com.talnoro.metrodelima.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import ixnolio.android.browser.R;

@RunWith(RobolectricTestRunner.class)
public class MetroMainActivityTest {

    /** Starts the activity that the launcher resolves from the manifest. */
    private static MetroMainActivity launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MetroMainActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(MetroMainActivity.class, launcher).setup().get();
    }

    private static WebView panel(MetroMainActivity activity) {
        // The panel is the first child of adsLinearLayout; with no network the layout has no
        // children, and this returns null.
        return (WebView) ((LinearLayout) activity.findViewById(R.id.adsLinearLayout)).getChildAt(0);
    }

    @Test
    public void launcherStartsMainScreenWithBothDirectionsAndTheWebPanel() {
        MetroMainActivity activity = launch();
        assertEquals("Villa El Salvador → Grau", ((Button) activity.findViewById(R.id.btnVilla_Grau)).getText().toString());
        assertEquals("Grau → Villa El Salvador", ((Button) activity.findViewById(R.id.btnGrau_Villa)).getText().toString());
        WebView webView = panel(activity);
        assertEquals("http://app.example/ml/fbc.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().supportMultipleWindows());
    }

    @Test
    public void eachDirectionButtonOpensTheStationListForItsDirection() {
        MetroMainActivity activity = launch();
        activity.findViewById(R.id.btnVilla_Grau).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MetroHorarios.class.getName(), started.getComponent().getClassName());
        assertEquals("0", started.getStringExtra("direccion"));
        activity.findViewById(R.id.btnGrau_Villa).performClick();
        assertEquals("1", shadowOf(activity).getNextStartedActivity().getStringExtra("direccion"));
        // While the network is up, the message view stays GONE after each click.
        assertEquals(View.GONE, activity.findViewById(R.id.tv_txtDireccion).getVisibility());
    }

    @Test
    public void withoutNetworkThereIsNoWebPanelAndAButtonShowsTheMessage() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both the mobile and the wifi network are marked disconnected, so no panel is added, and
        // a button click starts nothing and shows the network_off message.
        for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, false, NetworkInfo.State.DISCONNECTED));
        }
        MetroMainActivity activity = launch();
        assertEquals(0, ((LinearLayout) activity.findViewById(R.id.adsLinearLayout)).getChildCount());
        activity.findViewById(R.id.btnGrau_Villa).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        TextView message = activity.findViewById(R.id.tv_txtDireccion);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(activity.getString(R.string.network_off), message.getText().toString());
    }

    @Test
    public void withoutAMobileRadioWifiStillLoadsThePanelAndOpensTheStationList() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null network info for the mobile type stands for a device with no mobile radio, and
        // the connected wifi alone has to be enough.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        MetroMainActivity activity = launch();
        assertEquals("http://app.example/ml/fbc.html", shadowOf(panel(activity)).getLastLoadedUrl());
        activity.findViewById(R.id.btnVilla_Grau).performClick();
        assertEquals("0", shadowOf(activity).getNextStartedActivity().getStringExtra("direccion"));
    }

    /** Opens a child window as a page would, and returns the WebView that the transport hands back. */
    private static WebView openWindow(WebView webView) {
        // The transport travels in the message's obj; after onCreateWindow returns true, the
        // transport holds the WebView that the chrome client set on it.
        WebView.WebViewTransport transport = webView.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        assertTrue(shadowOf(webView).getWebChromeClient().onCreateWindow(webView, false, true, message));
        return transport.getWebView();
    }

    @Test
    public void aChildWindowReplacesThePanelUntilBackOrThePageClosesIt() {
        MetroMainActivity activity = launch();
        LinearLayout parent = activity.findViewById(R.id.ParentLayout);
        WebView webView = panel(activity);

        WebView child = openWindow(webView);
        // The child window goes into ParentLayout as its second child and the panel is hidden.
        // Back removes the child and shows the panel again, and so does the page closing the
        // window with onCloseWindow.
        assertEquals(2, parent.getChildCount());
        assertSame(child, parent.getChildAt(1));
        assertEquals(View.GONE, webView.getVisibility());
        activity.onBackPressed();
        assertEquals(1, parent.getChildCount());
        assertEquals(View.VISIBLE, webView.getVisibility());

        WebView second = openWindow(webView);
        shadowOf(second).getWebChromeClient().onCloseWindow(second);
        assertEquals(1, parent.getChildCount());
        assertEquals(View.VISIBLE, webView.getVisibility());

        // With no child window open, back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aLoadErrorHidesThePanelAndProgressFillsTheWindowBar() {
        MetroMainActivity activity = launch();
        WebView webView = panel(activity);
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        // The window's progress bar runs from 0 to 10000, so a page progress of 45 percent is set
        // as 45 × 100 = 4500.
        chrome.onProgressChanged(webView, 45);
        // The bar is the framework's own view in the decor, so its id is looked up by name in the
        // "android" package.
        int barId = activity.getResources().getIdentifier("progress_horizontal", "id", "android");
        ProgressBar bar = activity.getWindow().getDecorView().findViewById(barId);
        assertEquals(4500, bar.getProgress());

        // An error reported for the panel's page hides the panel.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "host not found", "http://app.example/ml/fbc.html");
        assertEquals(View.GONE, webView.getVisibility());
    }
}
