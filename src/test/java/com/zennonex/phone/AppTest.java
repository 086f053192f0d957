package com.zennonex.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Before public void setUp() throws Exception { Stage.fresh(); }

    @Test public void mainActivityOffersTheFullInstall() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The hero's title and its button both read 전체 기능 설치; the button is the clickable one.
        assertTrue(Stage.view(a.getWindow().getDecorView(), "전체 기능 설치", 2).isClickable());
    }

    @Test public void browserOpensTheAddressAndKeepsATabWhenTheLastCloses() {
        // A touch screen: nothing holds focus at start, so the address bar shows the page.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/page"));
        BrowserActivity a = Robolectric.buildActivity(BrowserActivity.class, i).setup().get();
        BrowserCore core = BrowserCore.get(a);
        BrowserCore.Tab first = core.current;
        assertEquals(1, core.tabs.size());
        assertEquals("https://example.com/page", shadowOf(first.view).getLastLoadedUrl());
        // The renderer's part: the page starts and finishes loading.
        shadowOf(first.view).getWebViewClient().onPageStarted(first.view, "https://example.com/page", null);
        shadowOf(first.view).getWebViewClient().onPageFinished(first.view, "https://example.com/page");
        shadowOf(Looper.getMainLooper()).idle();
        View root = a.getWindow().getDecorView();
        assertNotNull(Stage.view(root, "example.com/page", 1));

        Stage.view(root, "1", 1).performClick();   // the tab count opens the list
        assertNotNull(Stage.view(root, "탭 1개", 1));
        Stage.view(root, "×", 1).performClick();   // the list's close, before the bottom bar's
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, core.tabs.size());
        assertNotSame(first, core.current);
        assertEquals("https://www.google.com", shadowOf(core.current.view).getLastLoadedUrl());
        assertEquals("1", Stage.view(root, "1", 1).getText().toString());
    }
}
