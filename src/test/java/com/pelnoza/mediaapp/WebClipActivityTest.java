package com.pelnoza.mediaapp;

import static com.pelnoza.mediaapp.AppStart.find;
import static com.pelnoza.mediaapp.AppStart.playPage;
import static com.pelnoza.mediaapp.AppStart.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.pelnoza.mediaapp.standin.StandIn;
import com.pelnoza.mediaapp.util.InstPrefs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WebClipActivityTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        AppStart.storeSettings();
        app = RuntimeEnvironment.getApplication();
    }

    private ActivityController<WebClipActivity> launch() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, WebClipActivity.class);
        return Robolectric.buildActivity(WebClipActivity.class, launch).setup();
    }

    private List<Intent> shortcuts() {
        List<Intent> shortcuts = new ArrayList<Intent>();
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(sent.getAction())) {
                shortcuts.add(sent);
            }
        }
        return shortcuts;
    }

    @Test
    public void theClipPageBroadcastsAShortcutPerIcon() throws Exception {
        WebClipActivity clip = launch().get();
        WebView web = find(clip.getWindow().getDecorView(), WebView.class).get(0);
        assertEquals("http://ads.example/ad/p/r?_site=cl0315&_article=ar0042&suid=ms0701", shadowOf(web).getLastLoadedUrl());
        playPage(clip);
        settle();

        List<Intent> shortcuts = shortcuts();
        assertEquals(2, shortcuts.size());
        String[][] expected = { { "ニュース", "http://news.example/top" }, { "天気", "http://weather.example/today" } };
        for (int i = 0; i < 2; i++) {
            Intent shortcut = shortcuts.get(i);
            assertEquals(expected[i][0], shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
            assertEquals(expected[i][1], ((Intent) shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getDataString());
            assertNotNull(shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON));
            assertTrue(new File(app.getFilesDir(), expected[i][0] + ".png").isFile());
        }
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("clip_completed", false));
        assertTrue(clip.isFinishing());
    }

    @Test
    public void failuresShowTheirDialogAndMakeNoClip() throws Exception {
        // An icon whose name leaves the files directory.
        StandIn.data.setProperty("clip.cl0316.ar0042", "../x|http://x.example/|red");
        InstPrefs.setInputClipNum("cl0316");
        WebClipActivity clip = launch().get();
        playPage(clip);
        settle();
        assertFalse(new File(app.getFilesDir().getParentFile(), "x.png").exists());
        assertEquals(WebClipActivity.UNKNOWNERROR, (int) shadowOf(clip).getLastShownDialogId());

        // A server error status.
        clip = launch().get();
        clip.setRequestURL("http://ads.example/ad/p/plist?_site=cl0315");
        settle();
        assertEquals(WebClipActivity.NETERROR, (int) shadowOf(clip).getLastShownDialogId());

        // No network.
        clip = launch().get();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        playPage(clip);
        settle();
        assertEquals(WebClipActivity.OUTOFRANGE, (int) shadowOf(clip).getLastShownDialogId());

        assertEquals(0, shortcuts().size());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("clip_completed", false));
        assertFalse(clip.isFinishing());
    }

    @Test
    public void anHtmlAnswerIsShownInThePage() throws Exception {
        InstPrefs.setInputClipNum("cl0404");
        ActivityController<WebClipActivity> clip = launch();
        playPage(clip.get());
        settle();
        // The answer starts WebClipActivity again; on top already (singleTop), it gets the intent.
        Intent html = shadowOf(app).getNextStartedActivity();
        assertEquals("errhtml", html.getStringExtra("STARTFLAG"));
        clip.newIntent(html);
        WebView web = find(clip.get().getWindow().getDecorView(), WebView.class).get(0);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("このクリップは見つかりません。"));
        assertFalse(clip.get().isFinishing());
    }
}
