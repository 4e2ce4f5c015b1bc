/*
 * Shows a web page in a WebView and offers two buttons that open MetroHorarios with a "direccion"
 * extra of "0" or "1". networkCheck gates both the page load and the button actions; when it
 * fails, the buttons show a network error in tvResult instead. Page scripts that open a window go
 * to MyChromeClient, which appends a childView to parentLayout and hides the main webView.
 * onBackPressed or onCloseWindow later removes that child and shows webView again. These classes
 * share the webView, childView, parentLayout and MyActivity fields.
 */
package com.talnoro.metrodelima.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import ixnolio.android.browser.R;

public class MetroMainActivity extends Activity {

    String TAG = "METRO";

    private WebView webView;
    private String requestUrl = "http://app.example/ml/fbc.html" ;
    private WebView childView = null;

    // My Activity
    private Activity MyActivity;

    // Parent Layout
    private LinearLayout layout, parentLayout;

    // Elemento del Layout xml
    TextView tvResult;
    Button btnVillaGrau;
    Button btnGrauVilla;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, otherwise Android throws;
        // progress is then shown in the title bar through setProgress.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);

        setContentView(R.layout.activity_main);

        parentLayout = (LinearLayout) findViewById(R.id.ParentLayout);
        layout = (LinearLayout) findViewById(R.id.adsLinearLayout);

        // Check Internet Connexion avant de charger la webView
        if(networkCheck()){
            // MyActivity is set before the chrome client is attached, because onProgressChanged
            // reports page progress through it.
            MyActivity = this;
            webView = new WebView(MetroMainActivity.this);
            webView.setLayoutParams(getLayoutParams());
            webView.setWebViewClient(new FaceBookClient());
            webView.setWebChromeClient(new MyChromeClient());
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setAppCacheEnabled(true);
            // Letting scripts open windows and supporting multiple windows makes the WebView call
            // MyChromeClient.onCreateWindow instead of reusing the same view.
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            webView.getSettings().setSupportMultipleWindows(true);
            webView.getSettings().setSupportZoom(true);
            webView.getSettings().setBuiltInZoomControls(true);
            // The main page goes into the ads layout, while popup windows are appended to
            // parentLayout.
            layout.addView(webView);
            webView.loadUrl(requestUrl);
        }

        // Declaration des elements xml
        tvResult = (TextView)findViewById(R.id.tv_txtDireccion);
        btnVillaGrau = (Button)findViewById(R.id.btnVilla_Grau);
        btnGrauVilla = (Button)findViewById(R.id.btnGrau_Villa);


        // Direction "0" is passed to MetroHorarios; the other button passes "1".
        btnVillaGrau.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Check Internet Connexion avant de lancer la nouvelle Activity
                if(networkCheck()){
                    Intent intent = new Intent(view.getContext(), MetroHorarios.class);
                    intent.putExtra("direccion","0");
                    startActivity(intent);
                    // A message left by an earlier failed attempt is hidden once the activity
                    // starts.
                    tvResult.setVisibility(TextView.GONE);
                } else {
                    String txtErrorNet = getResources().getString(R.string.network_off);
                    tvResult.setText(txtErrorNet);
                    tvResult.setVisibility(TextView.VISIBLE);
                }

            }
        });

        btnGrauVilla.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Check Internet Connexion avant de lancer la nouvelle Activity
                if(networkCheck()){
                Intent intent = new Intent(view.getContext(), MetroHorarios.class);
                intent.putExtra("direccion", "1");
                startActivity(intent);
                tvResult.setVisibility(TextView.GONE);
                } else {
                    String txtErrorNet = getResources().getString(R.string.network_off);
                    tvResult.setText(txtErrorNet);
                    tvResult.setVisibility(TextView.VISIBLE);
                }
            }
        });

    }


    /**
     * Layout Params for WebViews
     * @return filled layout params
     */
    private LinearLayout.LayoutParams getLayoutParams() {
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
    }

    @Override
    public void onBackPressed() {
        // Back closes a popup only when one exists and parentLayout has exactly two children. It
        // then removes the last child, which is the view onCreateWindow appended. Otherwise the
        // default back behaviour finishes the activity.
        if (childView != null && parentLayout.getChildCount() == 2) {
            childView.stopLoading();
            parentLayout.removeViewAt(parentLayout.getChildCount() - 1);
            // The main view may have been hidden by onCreateWindow or by onReceivedError, so it is
            // shown again here.
            if (webView.getVisibility() == View.GONE)
                webView.setVisibility(View.VISIBLE);
        } else
            super.onBackPressed();
    }

    /**
     * Builds a WebView configured the same way as in onCreate, appends it to parentLayout and
     * loads the first URL argument. It returns an empty string.
     */
    private class LoadWebView extends AsyncTask<String, Integer, String> {

        private String errorMsg;

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... urls) {
            String url = urls[0];

            MyActivity = MetroMainActivity.this;
            webView = new WebView(MetroMainActivity.this);
            webView.setLayoutParams(getLayoutParams());
            webView.setWebViewClient(new FaceBookClient());
            webView.setWebChromeClient(new MyChromeClient());
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setAppCacheEnabled(true);
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            webView.getSettings().setSupportMultipleWindows(true);
            webView.getSettings().setSupportZoom(true);
            webView.getSettings().setBuiltInZoomControls(true);
            parentLayout.addView(webView);
            webView.loadUrl(url);

            Log.i("WebView","doInBackground: Done loading url. "+url);

            return "";

        }

        @Override
        protected void onPostExecute(String result){
            super.onPostExecute(result);
        }

        /**
         * Logs the exception and keeps its message in errorMsg.
         */
        private void handleError(Exception e){
            Log.d(getClass().getSimpleName(), "Caught some excepiton");
            e.printStackTrace();
            errorMsg = e.getMessage();
        }

    }

    private class FaceBookClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.i("REQUEST URL", url);
            return false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.i(TAG, "Oh no! " + description);
            // Hides the main webView field no matter which view reported the error, including a
            // popup childView.
            webView.setVisibility(View.GONE);
        }

    }


    final class MyChromeClient extends WebChromeClient {

        @Override
        public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {

            // The popup gets its own client and reuses this chrome client, so a window it opens
            // comes back here and replaces childView.
            childView = new WebView(MetroMainActivity.this);
            childView.getSettings().setJavaScriptEnabled(true);
            childView.getSettings().setSupportZoom(true);
            childView.getSettings().setBuiltInZoomControls(true);
            childView.setWebViewClient(new FaceBookClient());
            childView.setWebChromeClient(this);
            childView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
            parentLayout.addView(childView);
            childView.requestFocus();
            // The main page is hidden so the popup fills the screen, until back or onCloseWindow
            // restores it.
            webView.setVisibility(View.GONE);
            // The WebView hands over a transport in the message. Setting childView on it and
            // sending the message binds the new window to that view, and returning true confirms a
            // window was created.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(childView);
            resultMsg.sendToTarget();
            return true;

        }

        @Override
        public void onProgressChanged(WebView view, int progress) {
            // WebView progress runs from 0 to 100 while setProgress expects 0 to 10000, so for
            // example 45 becomes 4500.
            MyActivity.setProgress(progress * 100);
        }

        @Override
        public void onCloseWindow(WebView window){
            // Removes the last child of parentLayout, which is the popup appended by
            // onCreateWindow, then clears childView so onBackPressed no longer treats a popup as
            // open.
            parentLayout.removeViewAt(parentLayout.getChildCount() -1);
            childView = null;
            webView.setVisibility(View.VISIBLE);
            webView.requestFocus();
        }

    }

    /**
     * Chequea todos los estados de conexión del telefono
     * @return Estado de conexión activo o desactivado
     */
    public final boolean networkCheck(){

        // Starts false so that any state not matched below counts as offline.
        boolean dataLoaded = false;

        ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Un equipo sin radio móvil (o sin wifi) no tiene NetworkInfo de ese tipo: cuenta como desconectado
        NetworkInfo.State mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null ? cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() : NetworkInfo.State.DISCONNECTED;
        NetworkInfo.State wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null ? cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() : NetworkInfo.State.DISCONNECTED;

        // Verificamos estados de conexión en orden(Celular >>> Wifi)
        if (mobile == NetworkInfo.State.CONNECTED ||
                mobile == NetworkInfo.State.CONNECTING ||
                wifi == NetworkInfo.State.CONNECTING ||
                wifi == NetworkInfo.State.CONNECTED) {
            dataLoaded = true;
        } else if (mobile == NetworkInfo.State.DISCONNECTED ||
                wifi == NetworkInfo.State.DISCONNECTED  ) {
            dataLoaded = false;
        }
        // Returns true if either radio is CONNECTED or CONNECTING. For example, mobile
        // DISCONNECTED with wifi CONNECTING gives true, and mobile SUSPENDED with wifi UNKNOWN
        // matches neither branch and stays false.
        return dataLoaded;
    }

}
