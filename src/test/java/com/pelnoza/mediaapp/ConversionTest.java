package com.pelnoza.mediaapp;

import static com.pelnoza.mediaapp.AppListActivityTest.clickedPackages;
import static com.pelnoza.mediaapp.AppStart.settle;
import static com.pelnoza.mediaapp.AppStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pelnoza.mediaapp.standin.StandIn;
import com.pelnoza.mediaapp.util.ClickInfoBackGroundTask;
import com.pelnoza.mediaapp.util.ConnectNetworkService;
import com.pelnoza.mediaapp.util.HttpClientManager;
import com.pelnoza.mediaapp.util.HttpClientManagerForBT;
import com.pelnoza.mediaapp.util.InstPrefs;
import com.pelnoza.mediaapp.util.LocalSQLiteOpenHelper;
import com.pelnoza.mediaapp.util.ResultSendSupportService;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class ConversionTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        AppStart.storeSettings();
        StandIn.conversions.clear();
        StandIn.served.clear();
        app = RuntimeEnvironment.getApplication();
    }

    private long queued() {
        return DatabaseUtils.queryNumEntries(new LocalSQLiteOpenHelper(app).getReadableDatabase(), "resulttasktable");
    }

    /** The host's part: the services that the app started run, in order. */
    private void runStartedServices(Class<?>... expected) {
        for (Class<?> type : expected) {
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(type.getName(), started.getComponent().getClassName());
            Robolectric.buildService(type.asSubclass(Service.class), started).create().startCommand(0, 1);
        }
    }

    @Test
    public void anInstallAfterAClickReachesTheAdServerOnTheNextConnection() throws Exception {
        new ClickInfoBackGroundTask(app, "http://ads.example/ad/p/c?_article=5001&suid=" + InstPrefs.getInputStoreNum())
                .execute("jp.example.memo", "101");
        settle();
        PackageInfo memo = new PackageInfo();
        memo.packageName = "jp.example.memo";
        shadowOf(app.getPackageManager()).installPackage(memo);

        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        change.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(change);
        settle();
        runStartedServices(ResultSendSupportService.class, ConnectNetworkService.class);

        assertTrue(waitFor(() -> StandIn.conversions.contains("101") && queued() == 0));
        assertEquals(Arrays.asList("101"), StandIn.conversions);
        assertEquals(Arrays.asList(), clickedPackages());
    }

    @Test
    public void eachRequestGoesToItsOwnUrl() throws Exception {
        // Two sends at once (two connectivity changes, say) each make their manager before it runs.
        HttpClientManager first = new HttpClientManager(app, "http://ads.example/ad/p/c?_article=5001&suid=ms0701");
        new HttpClientManager(app, "http://ads.example/ad/p/c?_article=5003&suid=ms0701");
        assertTrue(first.httpGetRequest());
        HttpClientManagerForBT clip = new HttpClientManagerForBT(app, "http://ads.example/ad/p/plist?_site=cl0315&_article=ar0042");
        HttpClientManagerForBT malformed = new HttpClientManagerForBT(app, "http://ads.example/ad/p/plist?_site=cl0315");
        // A plain-text error answer, then the XML answer, which is still read as XML.
        assertFalse(malformed.httpGetRequest());
        assertTrue(clip.httpGetRequest());
        assertEquals(Arrays.asList("GET /ad/p/c?_article=5001&suid=ms0701 -> 200", "GET /ad/p/plist?_site=cl0315 -> 500",
                "GET /ad/p/plist?_site=cl0315&_article=ar0042 -> 200"), StandIn.served);
    }

    private void insert(String table, String packageName, String appId) {
        ContentValues cv = new ContentValues();
        cv.put("package_name", packageName);
        cv.put("app_id", appId);
        cv.put("task_flag", "0");
        cv.put("date", " ");
        new LocalSQLiteOpenHelper(app).getWritableDatabase().insert(table, null, cv);
    }

    @Test
    public void whatCannotBeSentYetStaysForTheNextRound() throws Exception {
        // The ad server refuses an app that it does not know: the result stays queued.
        insert("resulttasktable", "jp.example.unknown", "999");
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        settle();
        runStartedServices(ConnectNetworkService.class);
        assertTrue(waitFor(() -> StandIn.served.size() == 1 && queued() == 1));
        assertTrue(StandIn.served.get(0), StandIn.served.get(0).startsWith("GET /ad/p/cv?_app=999&"));
        assertTrue(StandIn.served.get(0), StandIn.served.get(0).endsWith("-> 400"));

        // An app that is not installed stays clicked.
        insert("targetpackagetable", "jp.example.camera", "103");
        Robolectric.buildService(ResultSendSupportService.class).create().startCommand(0, 1);
        assertEquals(Arrays.asList("jp.example.camera"), clickedPackages());
        assertEquals(1, queued());
    }
}
