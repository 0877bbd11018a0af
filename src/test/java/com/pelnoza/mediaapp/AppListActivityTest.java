package com.pelnoza.mediaapp;

import static com.pelnoza.mediaapp.AppStart.find;
import static com.pelnoza.mediaapp.AppStart.press;
import static com.pelnoza.mediaapp.AppStart.screen;
import static com.pelnoza.mediaapp.AppStart.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.widget.CheckBox;

import com.pelnoza.mediaapp.util.ClickInfoBackGroundTask;
import com.pelnoza.mediaapp.util.InstPrefs;
import com.pelnoza.mediaapp.util.LocalSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class AppListActivityTest {

    @Before
    public void setUp() throws Exception {
        AppStart.storeSettings();
    }

    static List<String> clickedPackages() {
        List<String> packages = new ArrayList<String>();
        Cursor cur = new LocalSQLiteOpenHelper(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .rawQuery("SELECT package_name FROM targetpackagetable ORDER BY package_name", null);
        while (cur.moveToNext()) {
            packages.add(cur.getString(0));
        }
        cur.close();
        return packages;
    }

    private AppListActivity launch() throws InterruptedException {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), AppListActivity.class);
        AppListActivity list = Robolectric.buildActivity(AppListActivity.class, launch).setup().get();
        settle();
        return list;
    }

    @Test
    public void listsTheAdsAndRecordsTheClicksOfTheCheckedOnes() throws Exception {
        // The weather app is installed already.
        ComponentName installed = new ComponentName("jp.example.weather", "jp.example.weather.Main");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(installed);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(installed, launcher);

        AppListActivity list = launch();
        String shown = screen(list.getWindow().getDecorView());
        assertTrue(shown, shown.contains("[icon] [ ] かんたんメモ\n[icon] [ ] きれいカメラ\n"));
        assertFalse(shown, shown.contains("毎日のお天気"));

        for (CheckBox row : find(list.getWindow().getDecorView(), CheckBox.class)) {
            row.performClick();
        }
        press(list, "選択したアプリをインストール");
        settle();
        assertEquals(Arrays.asList("jp.example.camera", "jp.example.memo"), clickedPackages());
        Intent permission = shadowOf(list).getNextStartedActivity();
        assertEquals(Permission.class.getName(), permission.getComponent().getClassName());
        assertEquals(Arrays.asList("jp.example.memo", "jp.example.camera"), permission.getStringArrayListExtra("PACKAGES"));
    }

    @Test
    public void tellsWhenTheListFailsAndRecordsNoClickThatIsNotOk() throws Exception {
        InstPrefs.setInputAppNum("unknown");
        AppListActivity list = launch();
        assertEquals("アプリ一覧を取得できませんでした。\n選択したアプリをインストール\n", screen(list.getWindow().getDecorView()));

        new ClickInfoBackGroundTask(list, "http://ads.example/ad/p/c?_article=9999&suid=" + InstPrefs.getInputStoreNum())
                .execute("jp.example.memo", "101");
        settle();
        assertEquals(Arrays.asList(), clickedPackages());
    }
}
