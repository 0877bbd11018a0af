/*
 * Fetches an XML article list over HTTP on a background thread, parses it with RootParser into
 * Alist, Array and Article nodes, and turns each article into an ArticleRow. When an article
 * carries a Base64 icon, the task writes it as a PNG under the app's files directory, named after
 * the package. Rows whose package already has a launcher activity on the device are then dropped.
 * On the UI thread, onPostExecute passes the list to AppListActivity on success and always
 * broadcasts "COMPLETE_ListData" with the result flag. The URL comes from the constructor, and any
 * execute() arguments are ignored.
 */
package com.pelnoza.mediaapp.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Base64;

import com.pelnoza.mediaapp.AppListActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class AdvertisingInfoBackGroundTask extends AsyncTask<String, Boolean, Boolean> {
    public  static final String TAG = "AdvertisingInfoBackGroundTask";

    /**
     * Filled only inside doInBackground, in the order of the XML, and read in onPostExecute;
     * AsyncTask runs these in that order, so the list is complete before it is read.
     */
    public ArrayList<ArticleRow> mArticleList = new ArrayList<ArticleRow>();
    private Context mContext;
    private String mUrl;

    /**
     * One row per parsed article; isIcon turns true only after the icon file has been written, and
     * blChecked is never set by this class.
     */
    public class ArticleRow{
        public String	sArticle_id = null;
        public String	sApp_id = null;
        public String	sPackage = null;
        public String	sTitle = null;
        public String	sUrl = null;
        public boolean  isIcon = false;
        public boolean  blChecked = false;
    }

    public AdvertisingInfoBackGroundTask(Context con,String url) {
        mContext = con;
        mUrl = url;
    }

    @Override
    protected Boolean doInBackground(String... params) {

        boolean ret = true;
        HttpClientManager hcm = new HttpClientManager(mContext,mUrl);

        // On a failed request the task returns false at once; onPostExecute still broadcasts, just
        // with HTTPresult false.
        ret = hcm.httpGetRequest();
        if( ret == false )
        {
            return false;
        }

        InputStream stream = hcm.getXMLStream();
        RootParser parser = new RootParser();

        try {
            parser.parse(stream);
        }
        catch (SAXException e) {
            e.printStackTrace();
            return false;
        }
        catch (ParserConfigurationException e) {
            e.printStackTrace();
            return false;
        }
        catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        // The response must hold at least one array element, because get(0) throws on an empty
        // list; only the first array's articles are read.
        ArrayList<Array> stArray = parser.getRoot().getArray();
        ArrayList<Article> stArticleList = stArray.get(0).getArticle();
        LogUtil.d(TAG, "stArticleList size = " + stArticleList.size());


        for(int i=0; i < stArticleList.size(); i++)
        {
            ArticleRow row = new ArticleRow();
            Article data = stArticleList.get(i);
            LogUtil.d(TAG, "ArticleList index:" + i);

            row.sArticle_id = data.getData(Article.ARTICLE_ID);
            LogUtil.d(TAG, "article_id:" + row.sArticle_id);
            row.sApp_id = data.getData(Article.APP_ID);
            LogUtil.d(TAG, "app_id:" + row.sApp_id);
            row.sPackage = data.getData(Article.PACKAGE);
            LogUtil.d(TAG, "package:" + row.sPackage);
            row.sTitle = data.getData(Article.TITLE);
            LogUtil.d(TAG, "title:" + row.sTitle);
            row.sUrl = data.getData(Article.URL);
            LogUtil.d(TAG, "url:" + row.sUrl);

            // icon stays null when the tag is absent; stripping newlines first means a value made
            // only of line breaks counts as empty and is skipped.
            String icon = null;
            if(data.getData(Article.ICON)!=null){
                icon = data.getData(Article.ICON);
                icon = icon.replaceAll("\n","");
            }

            // アイコンがnullのときは呼ばないようにする
            if( icon != null && icon.length() > 0 )
            {
                byte[] iconData_byte = Base64.decode(data.getData(Article.ICON), Base64.NO_WRAP);		// アイコン(byte)
                //アイコンの生成
                Bitmap bmp = null;
                try {
                    bmp = BitmapFactory.decodeByteArray(iconData_byte, 0, iconData_byte.length);	// iconデータからbitmap変換
                    // アイコンをストレージに保存する
                    File filesDir = mContext.getFilesDir();
                    // The file name is the package plus ".png", e.g. package "com.a.b" gives
                    // files/com.a.b.png; a package containing "../" resolves outside filesDir and
                    // fails isInsideDir.
                    File iconFile = new File(filesDir.getAbsolutePath() + "/" + row.sPackage + ".png");
                    // A null bmp means the bytes were not a decodable image; no file is written,
                    // isIcon stays false, and the row is still added.
                    if (bmp != null && isInsideDir(filesDir, iconFile)) {
                        FileOutputStream out = new FileOutputStream(iconFile);
                        try {
                            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                            out.flush();
                        } finally {
                            out.close();
                        }
                        row.isIcon = true;
                    }
                }
                catch (IOException e) {
                    e.printStackTrace();
                    // One write failure aborts the whole task with false, so onPostExecute does
                    // not pass along the rows gathered so far.
                    return false;
                }
            }
            mArticleList.add(row);
        }

        // Filtering runs once, after every row is built, so installed apps still get their icon
        // files written.
        deleteInstalledPackagesFromList(mArticleList);

        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        // Only a successful result reaches the activity; the broadcast below is sent in both
        // cases.
        if( result )
        {
            AppListActivity.ArticleList(mArticleList);
        }

        Intent in = new Intent("COMPLETE_ListData");
        in.putExtra("HTTPresult", result);
        mContext.sendBroadcast(in);

    }


    /**
     * fileがdir直下以下に位置するかを判定する
     * @param dir 基準ディレクトリ
     * @param file 対象ファイル
     */
    private boolean isInsideDir(File dir, File file) {
        // Canonical paths resolve ".." and symlinks before comparing. The added separator means
        // neither dir itself nor a sibling such as ".../files2/x" matches a base of ".../files".
        // Any IOException counts as outside.
        try {
            String base = dir.getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.startsWith(base + File.separator);
        }
        catch (IOException e) {
            return false;
        }
    }

    /**
     * listから既にインストール済みのアプリを削除する
     * @param list 対象のリスト
     */
    private void deleteInstalledPackagesFromList(ArrayList<ArticleRow> list) {
        // An empty or null list returns before querying PackageManager.
        if(list == null || list.size() == 0) {
            return;
        }
        PackageManager pm = mContext.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Only apps with a launcher activity are found, so an installed app without one keeps its
        // row.
        final List<ResolveInfo> infos = pm.queryIntentActivities(intent, 0);
        // Sorting changes only the visiting order; which rows end up removed does not depend on
        // it.
        Collections.sort(infos, new ResolveInfo.DisplayNameComparator(pm));
        for (ResolveInfo info : infos) {
            for(int i = 0; i < list.size(); i++) {
                // Each launcher activity removes at most the first row with its package, and break
                // stops the inner loop right after the removal shifts the later indexes.
                if(info.activityInfo.packageName.equals(list.get(i).sPackage)) {
                    //インストール済みのpackageと一致するので削除する
                    list.remove(i);
                    break;
                }
            }
        }
    }

}
