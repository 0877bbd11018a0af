package com.pelnoza.mediaapp;

import static com.pelnoza.mediaapp.AppStart.press;
import static com.pelnoza.mediaapp.AppStart.screen;
import static com.pelnoza.mediaapp.AppStart.settle;
import static com.pelnoza.mediaapp.AppStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.pelnoza.mediaapp.standin.StandIn;
import com.pelnoza.mediaapp.util.InstPrefs;
import com.pelnoza.mediaapp.util.StaticMethod;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PermissionTest {

    @Before
    public void setUp() throws Exception {
        AppStart.storeSettings();
        StandIn.installs.clear();
    }

    private Permission start(String... packages) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Permission.class);
        intent.putStringArrayListExtra("PACKAGES", new ArrayList<String>(Arrays.asList(packages)));
        return Robolectric.buildActivity(Permission.class, intent).setup().get();
    }

    private Permission launch(String... packages) throws InterruptedException {
        Permission permission = start(packages);
        assertTrue(waitFor(() -> InstPrefs.pref.contains("CHECKED_APP_NUM")
                && screen(permission.getWindow().getDecorView()).endsWith("インストール\n")));
        return permission;
    }

    @Test
    public void showsThePermissionsAndSendsTheInstallRequest() throws Exception {
        // AppListActivity is behind Permission while the install starts.
        ActivityController<AppListActivity> list = Robolectric.buildActivity(AppListActivity.class).setup();
        settle();
        list.pause();

        Permission permission = launch("jp.example.memo", "jp.example.weather");
        assertEquals("以下のアプリケーションはご使用の端末に非対応のためインストールできません。\n"
                + "・毎日のお天気ナビ\n\n"
                + "以下のアプリケーションをインストールします。\n"
                + "かんたんメモ帳\n"
                + "    ストレージ USBストレージのコンテンツの変更または削除\n"
                + "    ネットワーク通信 ネットワークへのフルアクセス\n"
                + "インストール\n", screen(permission.getWindow().getDecorView()));
        assertEquals("jp.example.memo", InstPrefs.pref.getString("PACKAGES_NAME0", null));
        assertFalse(InstPrefs.pref.contains("PACKAGES_NAME1"));
        assertEquals(1, InstPrefs.getCheckedAppNum());
        assertEquals(1, InstPrefs.getAppNum());

        press(permission, "インストール");
        settle();
        assertEquals(Arrays.asList("jp.example.memo"), StandIn.installs);
        assertEquals("http://ads.example/thanks?site=ap2210&suid=ms0701",
                shadowOf(permission).getNextStartedActivity().getDataString());
        assertTrue(permission.isFinishing());

        list.resume();
        assertTrue(list.get().isFinishing());
        assertFalse(AppListActivity.mFlag.getFinishFlg());
    }

    @Test
    public void goesOnWhenTheStorePageOrThePackageListFallsShort() throws Exception {
        // A permission group without a description, and a package list slower than the timeout.
        String permissions = StandIn.data.getProperty("jp.example.camera.permissions");
        StandIn.data.setProperty("jp.example.camera.permissions", permissions + ";マイク");
        StandIn.data.setProperty("cp.wait", "1500");
        try {
            Permission permission = start("jp.example.camera");
            assertTrue(waitFor(() -> screen(permission.getWindow().getDecorView()).endsWith("インストール\n")));
            assertTrue(screen(permission.getWindow().getDecorView()).contains("    カメラ 写真と動画の撮影\n    マイク\n"));
            // Pressed while the package list is still loading.
            press(permission, "インストール");
            settle();
            assertEquals(Arrays.asList("jp.example.camera"), StandIn.installs);
            assertTrue(waitFor(() -> InstPrefs.pref.contains("CHECKED_APP_NUM")));
            assertEquals("jp.example.camera", InstPrefs.pref.getString("PACKAGES_NAME0", null));
        } finally {
            StandIn.data.remove("cp.wait");
            StandIn.data.setProperty("jp.example.camera.permissions", permissions);
            AppListActivity.mFlag.setFinishFlg(false);
        }
    }

    @Test
    public void installsNothingThatTheStoreDoesNotAllowForThisDevice() throws Exception {
        assertTrue(StaticMethod.installJudgement("jp.example.camera", InstPrefs.getInstallToken()));
        InstPrefs.setDeviceId("0000000000000000");
        assertFalse(StaticMethod.installJudgement("jp.example.camera", InstPrefs.getInstallToken()));

        Permission permission = launch("jp.example.memo");
        press(permission, "インストール");
        settle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("注意", shadowOf(alert).getTitle());
        assertTrue(alert.isShowing());
        assertEquals(Arrays.asList(), StandIn.installs);
    }
}
