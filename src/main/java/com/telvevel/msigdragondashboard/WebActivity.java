/*
 * Shows a web page in an in-app WebView beneath a custom title bar whose leave button closes the
 * activity. onCreate wires the button, shrinks its icon and sizes the bar from the screen height.
 * It then reads the target address from the launching intent's "URL" extra and picks a feedback or
 * help title from it. gotoPage loads the address with zoom controls and a client that keeps link
 * navigation inside the WebView.
 */
package com.telvevel.msigdragondashboard;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ScaleDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class WebActivity extends ActionBarActivity {

    WebView webView;
    String url;
    LinearLayout layoutTitleBar;
    TextView tvWebViewTitle;
    Button btnLeaveWebView;

    public View.OnClickListener btnLeaveWebViewClick = new View.OnClickListener(){
        public void onClick(View me) {
            try
            {
                finish();
            }
            catch (Exception e)
            {
                Log.d("btnLeaveClick", e.toString());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        layoutTitleBar = (LinearLayout)findViewById(R.id.layoutTitleBar);
        Button btnLeaveWebView = (Button)layoutTitleBar.findViewById(R.id.btnLeaveWebView);
        btnLeaveWebView.setOnClickListener(btnLeaveWebViewClick);

        webView = (WebView)findViewById(R.id.webview);
        tvWebViewTitle = (TextView)findViewById(R.id.tvWebViewTitle);

        // for resize the back icon same as other layout
        Drawable drawable = this.getResources().getDrawable(R.drawable.leave_button);
        // setCompoundDrawables uses the drawable's bounds as given, so they are set here to a
        // quarter of the intrinsic size, and a 200 by 120 image would draw at 50 by 30.
        drawable.setBounds(0, 0, (int) (drawable.getIntrinsicWidth() * 0.25f), (int) (drawable.getIntrinsicHeight() * 0.25f));
        ScaleDrawable sd = new ScaleDrawable(drawable, Gravity.FILL, 1.0f, 1.0f);
        btnLeaveWebView.setCompoundDrawables(sd.getDrawable(), null, null, null);

        // get screen height
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics ();
        display.getMetrics(outMetrics);
        float height = outMetrics.heightPixels;

        ViewGroup.LayoutParams lp =  layoutTitleBar.getLayoutParams();
        // Bar height is a fixed fraction of the screen height in pixels, truncated to int, so a
        // factor of 0.1 on a 1920-pixel screen would give 192.
        lp.height =  (int)(height * Constants.scaleToolbar);
        layoutTitleBar.setLayoutParams(lp);

        Intent i = getIntent();
        url = i.getStringExtra("URL");

        String compString = getResources().getString(R.string.webview_title_compare);
        // Upper-casing the address makes this check ignore case in the URL, provided the compare
        // string resource is itself upper case.
        if (url.toUpperCase().contains(compString))
            tvWebViewTitle.setText(R.string.webview_title_feedback);
        else
            tvWebViewTitle.setText(R.string.webview_title_help);
        gotoPage();
    }

    private void gotoPage() {
        webView.getSettings().setBuiltInZoomControls(true);
        webView.setWebViewClient(new Callback());
        webView.loadUrl(url);
    }

    private class Callback extends WebViewClient {
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView load each clicked link itself rather than handing
            // it to another app.
            return(false);
        }
    }
}
