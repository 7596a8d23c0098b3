/*
 * Keeps a list of upload servers in a private SharedPreferences file, and parses server settings
 * out of delimited text. Each server is stored under its primary key as one string of five fields
 * joined by DELIMITER. A separate comma-separated order entry in the same file lists those keys in
 * display order. getServerList walks that order through getServer(Context, String), while
 * addServer, updateServer and deleteServer write records and keep the order in step, each in one
 * commit.
 */
package jp.co.zendedex.photouploader.server;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import jp.co.zendedex.photouploader.R;

public class ServerManager {

    private static final String PREFNAME = "serverlist";
    private static final String PREFNAMEORDER = "serverlist_order";

    /**
     * Both delimiters also serve as regular expressions for split and matches; neither holds a
     * regex metacharacter, so each matches literally. Field values must not contain them, or the
     * fields shift when read back.
     */
    private static final String DELIMITER = "XXX_XXX";
    private static final String DELIMITER_REGIST = "YYY_YYY";

    public static final int SUCCESS = 0;
    public static final int ERROR = -2;

    /**
     * When true, getServerList returns servers in reverse of the stored order, newest added first,
     * since addServer appends keys.
     */
    private static boolean LISTREVERSE = false;

    /**
     * サーバー一覧の取得.(SharedPreferencesから)
     *
     * @param context
     * @return サーバーリスト
     */
    public List<Server> getServerList(Context context) {

        List<Server> serverList = new ArrayList<Server>();

        SharedPreferences preferences = context.getSharedPreferences(PREFNAME, Context.MODE_PRIVATE);
        String order = preferences.getString(PREFNAMEORDER, "");

        if (order.length() > 0) {
            // Keys are split on commas, so a primary key containing a comma would be read as two
            // keys. A key listed in the order whose record is missing gives a null entry in the
            // list.
            String[] key = order.split(",");
            for (int i = 0; i < key.length; i++) {
                serverList.add(getServer(context, key[i]));
            }
        }

        if (LISTREVERSE) {
            Collections.reverse(serverList);
        }

        return serverList;
    }

    /**
     * サーバーの取得.(SharedPreferencesから)
     *
     * @param context
     * @param primaryKey プライマリキー
     * @return サーバー
     */
    public Server getServer(Context context, String primaryKey) {

        SharedPreferences preferences = context.getSharedPreferences(PREFNAME, Context.MODE_PRIVATE);
        String data = preferences.getString(primaryKey, "");

        String[] dataList = data.split(DELIMITER, -1);

        Server server = null;

        // A missing key reads as "", which splits into one element, so null is returned. Any other
        // value is read as the five fields written by getServerAddData; the limit -1 keeps an
        // empty last field, such as an empty volume.
        if (dataList.length != 1) {
            // A stored value with two to four fields would make these index reads throw, so
            // records are expected to come from getServerAddData.
            server = new Server();
            server.setServerName(dataList[0]);
            server.setServerUrl(dataList[1]);
            server.setUserName(dataList[2]);
            server.setUserPassword(dataList[3]);
            server.setVolume(dataList[4]);

            server.setPrimaryKey(primaryKey);
        }

        return server;
    }

    public Server getServer(String data) {
        Server regServer = new Server();

        int flg_delimiter = 0;  //区切りフラグ　1 = サーバー自動設定用 ， 2= サーバー登録用

        if (data.contains(DELIMITER) && !data.contains(DELIMITER_REGIST)) {
            flg_delimiter = 1; //区切りフラグ　1 = サーバー自動設定用
        } else if (!data.contains(DELIMITER) && data.contains(DELIMITER_REGIST)) {
            flg_delimiter = 2; //区切りフラグ　2 = サーバー登録用
        } else if (data.contains(DELIMITER) && data.contains(DELIMITER_REGIST)) {
            //両方の区切り文字を含む場合は全体の形式で判定
            if (data.matches(DELIMITER + "\\d{5}" + DELIMITER)) {
                flg_delimiter = 1;
            } else if (data.matches(DELIMITER_REGIST + "\\d{5}" + DELIMITER_REGIST)) {
                flg_delimiter = 2;
            } else {
                return null;
            }
        } else {
            // Text holding neither delimiter is not server data and yields null.
            return null;
        }

        if (flg_delimiter == 1) {
            //サーバー自動設定用
            String[] dataList = data.split(DELIMITER);
            if (dataList == null) {
                return null;
            }
            if (dataList.length < 4) {
                return null;
            }

            // The first field is cut to begin at its first "http", so any text before the URL is
            // dropped. Data without "http" there is refused.
            if (!dataList[0].contains("http")) {
                return null;
            }
            regServer.setServerUrl(dataList[0].substring(dataList[0].indexOf("http")));
            regServer.setUserName(dataList[1]);
            regServer.setUserPassword(dataList[2]);
            regServer.setVolume(dataList[3]);

            int pos = 4;

            if (dataList.length >= pos+1) {
                // The fifth field counts as an item ID only if it is "t" followed by exactly
                // twelve digits; otherwise it is read as the link title, and pos marks the next
                // unread field.
                if (dataList[pos].startsWith("t") && dataList[pos].matches("t\\d{12}")) {
                    regServer.setItemID(dataList[pos]);
                    pos++;
                }
            }

            if (dataList.length >= pos+1) {
                try {
                    // The title is URL-decoded as UTF-8, so "a+b%20c" becomes "a b c". Fields
                    // after the title are ignored.
                    regServer.setLinkTitle(URLDecoder.decode(dataList[pos], "UTF-8"));
                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                    // A title with a stray "%" is left unset.
                    e.printStackTrace();
                }
            }

            // Auto-setup text carries no name, so a fixed one is set; setRegistMode is not called
            // on this path.
            regServer.setServerName("送信先自動設定");
        } else if (flg_delimiter == 2) {
            //サーバー登録用
            String[] dataList = data.split(DELIMITER_REGIST);
            if (dataList == null) {
                return null;
            }
            // Registration needs five fields, the fifth being the server name; trailing empty
            // fields are dropped first, so an empty name returns null.
            if (dataList.length < 5) {
                return null;
            }

            if (!dataList[0].contains("http")) {
                return null;
            }
            regServer.setServerUrl(dataList[0].substring(dataList[0].indexOf("http")));
            regServer.setUserName(dataList[1]);
            regServer.setUserPassword(dataList[2]);
            regServer.setVolume(dataList[3]);
            regServer.setServerName(dataList[4]);

            //登録モードに設定
            regServer.setRegistMode(true);
        }

        // The Server returned has no primary key set here and is not stored by this method.
        return regServer;
    }

    /**
     * サーバーの登録.(SharedPreferencesへ)
     *
     * @param context
     * @param server 追加するサーバー
     *
     * @return 結果
     */
    public int addServer(Context context, Server server) {

        String primaryKey = server.getPrimaryKey();
        String serverData = getServerAddData(server);

        SharedPreferences preferences = context.getSharedPreferences(PREFNAME, Context.MODE_PRIVATE);
        Editor editor = preferences.edit();

        // The caller must set the primary key first. The key is appended to the order without a
        // check, so adding a key already listed lists it twice, for example order "a" plus key "a"
        // becomes "a,a".
        editor.putString(primaryKey, serverData);

        String order = preferences.getString(PREFNAMEORDER, "");
        if (order.length() != 0) {
            order += ",";
        }

        order += primaryKey;
        editor.putString(PREFNAMEORDER, order);

        // The record and the order are written in one commit, so they are saved or lost together.
        if (editor.commit()) {
            return SUCCESS;
        } else {
            return ERROR;
        }
    }

    /**
     * サーバーの編集.(SharedPreferencesへ)
     *
     * @param context
     * @param server 編集するサーバー
     *
     * @return 結果
     */
    public int updateServer(Context context, Server server) {

        String primaryKey = server.getPrimaryKey();
        String serverData = getServerAddData(server);

        SharedPreferences preferences = context.getSharedPreferences(PREFNAME, Context.MODE_PRIVATE);
        Editor editor = preferences.edit();

        // Only the record is rewritten and the order is left alone, so the key must already be
        // listed there or the server will not appear in getServerList.
        editor.putString(primaryKey, serverData);

        if (editor.commit()) {
            return SUCCESS;
        } else {
            return ERROR;
        }
    }

    /**
     * サーバーの削除.(SharedPreferencesから)
     *
     * @param context
     * @param primaryKey プライマリキー
     *
     * @return 結果
     */
    public int deleteServer(Context context, String primaryKey) {

        SharedPreferences preferences = context.getSharedPreferences(PREFNAME, Context.MODE_PRIVATE);
        Editor editor = preferences.edit();

        editor.remove(primaryKey);

        String keys = preferences.getString(PREFNAMEORDER, "");
        if (keys.length() != 0) {
            // The order is rebuilt without every occurrence of the key, for example "a,b,c" minus
            // "b" gives "a,c". Deleting the last key leaves an empty order, which getServerList
            // reads as no servers.
            String[] key = keys.split(",");
            String newKeySequence = "";
            for (int i = 0; i < key.length; i++) {
                if (!key[i].equals(primaryKey)) {
                    if (newKeySequence.length() != 0) {
                        newKeySequence += ",";
                    }
                    newKeySequence += key[i];
                }
            }
            editor.putString(PREFNAMEORDER, newKeySequence);
        }

        if (editor.commit()) {
            return SUCCESS;
        } else {
            return ERROR;
        }
    }

    /**
     * Builds the stored form that getServer(Context, String) reads back: name, URL, user, password
     * and volume in that order. StringBuffer writes a null field as the text "null".
     */
    private String getServerAddData(Server server) {

        StringBuffer sb = new StringBuffer();

        sb.append(server.getServerName());
        sb.append(DELIMITER);
        sb.append(server.getServerUrl());
        sb.append(DELIMITER);
        sb.append(server.getUserName());
        sb.append(DELIMITER);
        sb.append(server.getUserPassword());
        sb.append(DELIMITER);
        sb.append(server.getVolume());

        return sb.toString();
    }

    /**
     * デフォルトサーバーの作成
     * 内部でサーバーリストを読み込んで作成
     *
     * @param context
     *
     * @return 結果
     */
    public static int setDefaultServerList(Context context) {

        SharedPreferences preferences = context.getSharedPreferences(PREFNAME, Context.MODE_PRIVATE);
        Editor editor = preferences.edit();

        String[] serverList = context.getResources().getStringArray(R.array.default_serverlist);
        for (int i = 0; i < serverList.length; i++) {
            // An entry with no DELIMITER is stored under its whole text as the key.
            String primaryKey = serverList[i].split(DELIMITER)[0];  //サーバー名をプライマリキーに
            editor.putString(primaryKey, serverList[i]);
        }
        // The defaults are committed and the old order dropped first, so the loop below reads
        // the defaults with the old data, and addServer builds the order anew from all of them.
        editor.remove(PREFNAMEORDER);
        editor.commit();

        // 前のデータ削除 プライマリーキーはサーバー名.
        Map<String,?> keys = preferences.getAll();
        for(Map.Entry<String, ?> entry : keys.entrySet()) {
            //キーを取得
            String key = entry.getKey();

            // Values with no DELIMITER split into one field and are only removed, not re-added.
            String[] dataList = preferences.getString(key, "").split(DELIMITER, -1);

            Server server;

            if (dataList.length != 1) {
                server = new Server();
                server.setServerName(dataList[0]);
                server.setServerUrl(dataList[1]);
                server.setUserName(dataList[2]);
                server.setUserPassword(dataList[3]);
                server.setVolume(dataList[4]);

                server.setPrimaryKey();

                 // Each re-added server goes through its own editor and commit, which stores the
                 // record and appends its key to the new order.
                 new ServerManager().addServer(context, server);
            }

            //古いデータはキーで消す
            editor.remove(key);
        }
        // The result reflects only this commit; the return values of the earlier commit and of
        // each addServer call are not checked.
        if (editor.commit()) {
            return SUCCESS;
        } else {
            return ERROR;
        }

    }
}
