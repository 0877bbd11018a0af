/*
 * The app's start (README): the stand-in server, then the app's screens launched under Robolectric
 * as Android launches them, printing what each screen shows. Robolectric is the Android host here.
 */
package com.pelnoza.mediaapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnoza.mediaapp.standin.StandIn;
import com.pelnoza.mediaapp.util.InstPrefs;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /**
     * Stores the settings that the app's integrator and the store sign-in give the app (no part of
     * this code sets them) through InstPrefs' own setters, from the stand-in's data.
     */
    public static void storeSettings() throws Exception {
        StandIn.start();
        InstPrefs.setInputStoreNum(StandIn.data.getProperty("store"));
        InstPrefs.setInputAppNum(StandIn.data.getProperty("site"));
        InstPrefs.setInputClipNum(StandIn.data.getProperty("clip"));
        InstPrefs.setInputArticleNum(StandIn.data.getProperty("article"));
        InstPrefs.setIMEI(StandIn.data.getProperty("imei"));
        InstPrefs.setThankyouPageUrl(StandIn.data.getProperty("thankyou"));
        InstPrefs.setInstallToken(StandIn.data.getProperty("account.token"));
        InstPrefs.setDeviceId(StandIn.data.getProperty("account.device"));
        InstPrefs.setCookie(StandIn.data.getProperty("account.cookie"));
    }

    /** Runs the main thread until done holds; false after ten seconds. */
    public static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** Waits for the AsyncTasks started so far, and runs what they hand to the main thread. */
    public static void settle() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        waitFor(() -> done.getCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The views of a type under root, in screen order. */
    public static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<T>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    /** Presses the button that shows text. */
    public static void press(Activity activity, String text) {
        for (TextView v : find(activity.getWindow().getDecorView(), TextView.class)) {
            if (text.contentEquals(v.getText())) {
                v.performClick();
            }
        }
    }

    /** What a screen shows, a line a view (a row's views on one line). */
    public static String screen(View v) {
        if (v instanceof ExpandableListView) {
            ExpandableListView list = (ExpandableListView) v;
            ExpandableListAdapter a = list.getExpandableListAdapter();
            StringBuilder sb = new StringBuilder();
            for (int g = 0; a != null && g < a.getGroupCount(); g++) {
                sb.append(screen(a.getGroupView(g, true, null, list)));
                for (int c = 0; c < a.getChildrenCount(g); c++) {
                    sb.append("    ").append(screen(a.getChildView(g, c, false, null, list)).replace("\n", " ").trim()).append("\n");
                }
            }
            return sb.toString();
        }
        if (v instanceof LinearLayout && ((LinearLayout) v).getOrientation() == LinearLayout.HORIZONTAL) {
            StringBuilder row = new StringBuilder();
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                row.append(screen(((ViewGroup) v).getChildAt(i)).trim()).append(" ");
            }
            return row.toString().trim() + "\n";
        }
        if (v instanceof ViewGroup && !(v instanceof WebView)) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                sb.append(screen(((ViewGroup) v).getChildAt(i)));
            }
            return sb.toString();
        }
        if (v instanceof CheckBox) {
            return (((CheckBox) v).isChecked() ? "[x] " : "[ ] ") + ((CheckBox) v).getText() + "\n";
        }
        if (v instanceof TextView) {
            return ((TextView) v).getText().length() == 0 ? "" : ((TextView) v).getText() + "\n";
        }
        if (v instanceof ImageView) {
            return "[icon]\n";
        }
        if (v instanceof WebView) {
            return "[web] " + shadowOf((WebView) v).getLastLoadedUrl() + "\n";
        }
        return "";
    }

    /** Plays the loaded page's script as a browser would: its call of androidJSKicker.setRequestURL. */
    public static void playPage(WebClipActivity clip) throws IOException {
        WebView web = find(clip.getWindow().getDecorView(), WebView.class).get(0);
        String page = new String(new URL(shadowOf(web).getLastLoadedUrl()).openStream().readAllBytes(), StandardCharsets.UTF_8);
        String url = page.replaceAll("(?s).*setRequestURL\\(\"(.*?)\"\\).*", "$1");
        ((WebClipActivity) shadowOf(web).getJavascriptInterface("androidJSKicker")).setRequestURL(url);
    }

    private static void show(String title, Activity activity) {
        System.out.println("\n===== " + title + " =====\n" + screen(activity.getWindow().getDecorView()));
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null) {
            System.out.println("started: " + started + " " + (started.getData() != null ? started.getData() : started.getExtras()) + "\n");
        }
    }

    @Test
    public void start() throws Exception {
        storeSettings();

        // The launcher starts AppListActivity.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), AppListActivity.class);
        AppListActivity list = Robolectric.buildActivity(AppListActivity.class, launch).setup().get();
        settle();
        show("AppListActivity", list);

        // The rows given by -Dstart.check (numbers from 1, comma separated) are checked; all by default.
        List<CheckBox> rows = find(list.getWindow().getDecorView(), CheckBox.class);
        String check = System.getProperty("start.check", "");
        for (int i = 0; i < rows.size(); i++) {
            if (check.isEmpty() || ("," + check + ",").contains("," + (i + 1) + ",")) {
                rows.get(i).performClick();
            }
        }
        show("AppListActivity, rows checked", list);
        press(list, "選択したアプリをインストール");
        settle();
        Intent next = shadowOf(list).peekNextStartedActivity();
        show("AppListActivity, button pressed", list);

        Permission permission = Robolectric.buildActivity(Permission.class, next).setup().get();
        waitFor(() -> InstPrefs.pref.contains("CHECKED_APP_NUM") && screen(permission.getWindow().getDecorView()).contains("インストール\n"));
        show("Permission", permission);
        press(permission, "インストール");
        settle();
        show("Permission, インストール pressed", permission);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        if (alert != null && alert.isShowing()) {
            System.out.println("[dialog] " + shadowOf(alert).getTitle() + ": " + shadowOf(alert).getMessage() + "\n");
        }
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("install requests the store accepted: " + StandIn.installs);

        // The launcher starts WebClipActivity; its page calls androidJSKicker.setRequestURL.
        launch.setClass(RuntimeEnvironment.getApplication(), WebClipActivity.class);
        WebClipActivity clip = Robolectric.buildActivity(WebClipActivity.class, launch).setup().get();
        show("WebClipActivity", clip);
        playPage(clip);
        settle();
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(sent.getAction())) {
                System.out.println("shortcut: " + sent.getStringExtra(Intent.EXTRA_SHORTCUT_NAME) + " -> "
                        + ((Intent) sent.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getData());
            }
        }
        System.out.println("WebClipActivity finished: " + clip.isFinishing());
    }
}
