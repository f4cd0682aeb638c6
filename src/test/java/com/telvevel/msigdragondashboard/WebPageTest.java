/*
 * Starts WebActivity directly with a URL in the "URL" extra and checks the title it picks, the
 * page its WebView loads and that the leave button finishes it. The feedback address gets the
 * title Send feedback, and the help address gets Help.
 */
package com.telvevel.msigdragondashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebPageTest {
    private static final String FEEDBACK = "http://app.vendor.example/dragon-dashboard/feedback";
    private static final String HELP = "http://app.vendor.example/dragon-dashboard/help/";

    /**
     * setup runs the activity through create, start and resume, so the views and the page load are
     * in place when the test reads them.
     */
    private static WebActivity open(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class).putExtra("URL", url);
        return Robolectric.buildActivity(WebActivity.class, intent).setup().get();
    }

    @Test
    public void showsTheFeedbackPageUnderItsTitleAndLeaveClosesIt() {
        WebActivity page = open(FEEDBACK);

        assertEquals("Send feedback", ((TextView) page.findViewById(R.id.tvWebViewTitle)).getText().toString());
        assertEquals(FEEDBACK, shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());

        page.findViewById(R.id.btnLeaveWebView).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void anyOtherPageIsTitledHelp() {
        assertEquals("Help", ((TextView) open(HELP).findViewById(R.id.tvWebViewTitle)).getText().toString());
    }
}
