/*
 * Helpers for opening web pages. doSingleSignOn runs a SingleSignOn task; when its callback
 * reports response code "200", it passes the returned access URL to openBrowser, and any other
 * outcome shows an error dialog. openBrowser finds the activities that can view the URL as HTML.
 * It launches one directly when there is a single candidate or a preferred default, and otherwise
 * shows a chooser built from ListItem labels and icons through DialogAdapter.
 * getContainerUrlString cuts a URL down to scheme, host and first path segment, and isDefaultApp
 * reports whether a package has preferred activities set.
 */
package jp.co.zendedex.photouploader;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.zendedex.photouploader.http.SingleSignOn;

public class AppUtils {

    // シングルサインオンを行う。
    public static void doSingleSignOn(final Context context, String postURL, String clientID,
            String clientSecret, String firstName, String lastName) {

        SingleSignOn sso = new SingleSignOn(context);
        sso.setOnCallBack(new SingleSignOn.CallBackTask() {
            @Override
            public void callBack(Map<String, String> result) {
                // The result map is read only for "responseCode" and, on success, "accessURL". A
                // missing code is treated as an unusable URL, and any code other than "200" is
                // treated as failed authentication.
                super.callBack(result);
                String responseCode = result.get("responseCode");

                // 正常に終了
                if ("200".equals(responseCode)) {
                    // アクセスURLを取得
                    String accessURL = result.get("accessURL");

                    // ブラウザで読み込む
                    AppUtils.openBrowser(context, Uri.parse(accessURL));
                }
                // レスポンスコードが取得できない場合
                else if (responseCode == null) {
                    new AlertDialog.Builder(context).setTitle("エラー")
                                        .setMessage("URLが不正です。\n設定を確認してください。")
                                        .setCancelable(false)
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        }).show();
                }
                // 認証失敗
                else {
                    new AlertDialog.Builder(context).setTitle("エラー")
                                        .setMessage("認証に失敗しました")
                                        .setCancelable(false)
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        }).show();
                }
            }
        });
        // The task receives its parameters by position in this order: post URL, client ID, client
        // secret, first name, last name.
        sso.execute(new String[] { postURL, clientID, clientSecret, firstName, lastName });
    }

    // URLからコンテナURLを取得する。
    public static String getContainerUrlString(String url) {
        String containerUrl = null;

        Pattern pattern = Pattern.compile("(https?://[^/]+/[^/]+)");
        Matcher matcher = pattern.matcher(url);
        if (matcher.find()) {
            containerUrl = matcher.group(1);
        }

        return containerUrl;
    }

    // 既定として設定されているか
    public static boolean isDefaultApp(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();

        // 既定として指定されている場合は数が増える
        List<ComponentName> fixedActivityList = new ArrayList<ComponentName>();
        // The preferred activities the user set for this package are written into
        // fixedActivityList, and the filter list is thrown away. A non-empty list means one of the
        // package's activities was chosen as a default.
        packageManager.getPreferredActivities(new ArrayList<IntentFilter>(), fixedActivityList,
                                                packageName);
        return fixedActivityList.size() > 0;
    }

    // ブラウザを開く。
    public static String openBrowser(final Context context, Uri uri) {
        //Intentの作成
        final Intent intent=new Intent(Intent.ACTION_VIEW);
        // The text/html type together with the URI limits the query below to activities that
        // accept an HTML view. MATCH_DEFAULT_ONLY keeps only those that an implicit intent can
        // start.
        intent.setDataAndType(uri,"text/html");
        //インテントに一致するアクティビティを取得
        final PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        ListItem[] items = new ListItem[resolveInfoList.size()];

        //一回分のapk名を保持する変数
        String label;
        Drawable icon;
        String packageName;
        String className;
        //候補を保持するリスト
        final List<ListItem> list = new ArrayList<ListItem>();
        // packageNameList, classNameList and list grow together, so index i in each refers to the
        // same candidate; the chooser's click index relies on this alignment.
        final List<String> packageNameList = new ArrayList<String>();
        final List<String> classNameList = new ArrayList<String>();

        // With no matching activity, a notice is shown and nothing is launched.
        if (resolveInfoList.size() == 0) {
            new AlertDialog.Builder(context).setTitle("確認")
                                .setMessage("利用可能なブラウザが存在しません。")
                                .setCancelable(false)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }).show();
            return null;
        }
        try {
            //一つずつapk名を取り出しリストに追加
            for (int i = 0; i < resolveInfoList.size(); i++) {
                ResolveInfo item = resolveInfoList.get(i);

                //インテントに一致するアクティビティ名の取り出し
                label = item.loadLabel(packageManager).toString();
                // getApplicationIcon throws NameNotFoundException for an unknown package, which
                // ends the loop early. The catch below keeps whatever candidates were gathered up
                // to that point.
                icon = packageManager.getApplicationIcon(item.activityInfo.packageName);
                // packageName
                packageName = item.activityInfo.packageName;
                // className
                className = item.activityInfo.name;

                // リストに入っていない場合
                if (!(packageNameList.contains(packageName) || classNameList.contains(className))) {
                    // A candidate is added only when neither its package nor its class name is
                    // listed yet, so a package with several matching activities appears once.
                    packageNameList.add(packageName);
                    classNameList.add(className);
                    list.add(new ListItem(label, icon));
                }

                // 既定として設定されている場合
                if (isDefaultApp(context, packageName)) {
                    // clear
                    resolveInfoList.clear();
                    // Once a package with a preferred activity is found, all lists are cut down to
                    // this one candidate. The size check after the loop then launches it without a
                    // chooser.
                    packageNameList.clear();
                    classNameList.clear();

                    // 既定のアプリ情報のみ追加
                    resolveInfoList.add(item);
                    packageNameList.add(packageName);
                    classNameList.add(className);
                    break;
                }
            }
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // 候補が１つの場合
        if (resolveInfoList.size() == 1) {
            // resolveInfoList has exactly one element either because only one activity matched or
            // because the default-app branch replaced its contents.
            intent.setClassName(packageNameList.get(0), classNameList.get(0));
            context.startActivity(intent);
        }
        // アクティビティを複数もっていた場合
        else {
            // The chooser shows only the deduplicated candidates. The clicked index selects the
            // same position in packageNameList and classNameList.
            DialogAdapter adapter = new DialogAdapter(context, list.toArray(new ListItem[list.size()]));
            new AlertDialog.Builder(context).setTitle("ブラウザの選択")
                                            .setAdapter(adapter, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    String packageStringName = packageNameList.get(which);
                                                    String className = classNameList.get(which);
                                                    // Naming the component makes the intent explicit, so
                                                    // the chosen browser opens without the system asking
                                                    // again.
                                                    intent.setClassName(packageStringName, className);
                                                    context.startActivity(intent);
                                                }
                                            })
                                            .setCancelable(true).show();
        }

        // Every path returns null, so callers get no value from the result.
        return null;
    }

    /**
     * One chooser row. toString returns the label because ArrayAdapter puts each item's toString
     * into the TextView given to its constructor.
     */
    private static class ListItem {
        private String text;
        private Drawable icon;

        private ListItem(String text, Drawable icon) {
            this.text = text;
            this.icon = icon;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * Shows the ListItem text in R.id.app_name of list_row_dialog and draws the item's icon to the
     * left of that text.
     */
    public static class DialogAdapter extends ArrayAdapter<ListItem> {

        private Context context = null;

        public DialogAdapter(Context context, ListItem[] item) {
            super(context, R.layout.list_row_dialog, R.id.app_name, item);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ListItem item = getItem(position);
            View view = super.getView(position, convertView, parent);
            TextView textView = (TextView) view.findViewById(R.id.app_name);
            textView.setCompoundDrawablesWithIntrinsicBounds(item.icon, null, null, null);
            // Five dp are turned into pixels with rounding. At density 2.0, 2.0 × 5 + 0.5 = 10.5,
            // cast to 10 px; at density 1.5 the sum is 8.0, giving 8 px.
            textView.setCompoundDrawablePadding( (int)(context.getResources().getDisplayMetrics().density * 5 + 0.5f) );    // アイコンと文字の余白を設定;
            return view;
        }
    }
}
