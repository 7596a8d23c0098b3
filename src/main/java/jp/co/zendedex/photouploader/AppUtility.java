/*
 * Static helpers that turn a picked image URI into a file path, build JPEG file names from the
 * clock that never repeat within a run, and report whether an active network connection exists.
 * The only shared state is lastImageTime, which createImageName guards by synchronizing on the
 * class.
 */
package jp.co.zendedex.photouploader;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 画像パスの取得、画像ファイル名の作成、ネットワーク接続の確認
 */
public class AppUtility {

    /**
     * Last millisecond timestamp handed out by createImageName; it only ever grows.
     */
    private static long lastImageTime = 0;

    // 選択結果のURIが指す画像のファイルパスを取得する。
    public static String getFilePath(Context context, Intent intent) {
        return getFilePath(context, intent.getData());
    }

    // URIが指す画像のファイルパスを取得する。取得できない場合はnull。
    public static String getFilePath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // A file URI carries its path directly, so no content query is needed.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor == null) {
            return null;
        }
        String path = null;
        int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        // An index below 0 means the provider has no DATA column; in that case, or with an empty
        // cursor, the result stays null.
        if (index >= 0 && cursor.moveToFirst()) {
            path = cursor.getString(index);
        }
        cursor.close();
        return path;
    }

    // 撮影画像のファイル名を作成する。同じミリ秒に続けて呼ばれても重ならない。
    public static synchronized String createImageName() {
        // Two calls in the same millisecond, both reading clock 1000, give 1000 and then 1001, so
        // the SSS part differs. If the clock goes back, the counter still moves forward.
        lastImageTime = Math.max(lastImageTime + 1, System.currentTimeMillis());
        return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date(lastImageTime)) + ".jpg";
    }

    // ネットワークに接続されているか
    public static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // With no active network the info is null, which counts as not connected.
        return info != null && info.isConnected();
    }
}
