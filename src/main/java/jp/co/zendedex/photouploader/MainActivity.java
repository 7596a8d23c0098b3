/*
 * Runs the main upload screen: the user gathers images from the camera or a document picker, edits
 * a comment per image, picks a destination server and a registration unit, then sends everything
 * through DataUploard, whose result comes back as a Message to the handler field. The selection is
 * held in three places that are kept in step: listDatas backs the list view, picFilePaths is the
 * comma-prefixed path string handed to the upload, and the jsonImages preference stores paths and
 * comments so onResume and the row-delete screen can rebuild the list. Thumbnails are decoded at a
 * reduced sample size into a static LruCache keyed by file path, filled in the background by
 * BitmapWorkerTask. A touchEnabled flag is cleared when a user action starts and set again when
 * its dialog closes or the screen resumes, so overlapping taps are ignored. The destination comes
 * from ServerManager, looked up by a stored primary key, by a QR text extra or by a VIEW intent's
 * URI, and the last two lock the server choice.
 */
package jp.co.zendedex.photouploader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.util.LruCache;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.zendedex.photouploader.http.DataUploard;
import jp.co.zendedex.photouploader.server.Server;
import jp.co.zendedex.photouploader.server.ServerManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Runnable contract is met by run() further down, which only sleeps for three seconds.
 */
public class MainActivity extends Activity implements Runnable {
    /**
     * Launch kinds stored in startGroup: START_APP for an ordinary start, START_WEB when a VIEW
     * intent carried a server URI.
     */
    private static final int START_APP = 0;
    private static final int START_WEB = 1;
    /**
     * Set once in onCreate; onResume picks its setup branch from it, and Button_s only opens
     * server selection for START_APP.
     */
    private int startGroup;

    /**
     * Lets onResume run the one-time launch setup (registration unit text, location settings
     * check) only on the first resume after creation.
     */
    private boolean firstTime = true;
    /**
     * Set when the user chooses not to use location in checkGpsService; later resumes then skip
     * enableGPS and the send confirmation uses the no-location wording.
     */
    private boolean noGPSSelect = false;
    /**
     * True when the server was set automatically; after a successful upload the handler then
     * offers to clear the list and keep sending, instead of storing sentPKey.
     */
    private boolean sendContinue = false;
    /**
     * Marks that automatic setup has run, so later resumes neither reapply the QR server nor
     * replace it with the one stored under pKey.
     */
    private boolean autoSetting = false;
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult.
     */
    private static final int REQUEST_CAMERA = 100;
    private static final int REQUEST_SET_SERVER = 103;
    private static final int REQUEST_GYALLERY = 104;
    private static final int REQUEST_DELETE_COLUMN = 106;
    /**
     * Guard for leaving with Back: true means the next Back only shows a warning; firstReset sets
     * it true again seven seconds after a warning, and every accepted comment edit also sets it
     * true.
     */
    private boolean first;
    /**
     * True while the comment editing panel is shown; onKeyDown then routes Back to the cancel
     * button.
     */
    private boolean isEditComment;
    /**
     * Scratch row reassigned each time a row is built; it is not the row currently shown or
     * edited.
     */
    private ListData listData;
    private ListAdapter listAdapter;
    /**
     * Selected images in display order; ListAdapter reads this list directly and saveImages
     * serialises it into jsonImages.
     */
    private List<ListData> listDatas;
    private ListView listView;
    private Button button_send, registunit_change, save, cancel, button_s;
    private TextView data_num, tab_button_s;
    private TextView dummy;
    private ImageView comment_image;
    private TextView comment_length;
    private EditText edittext_sendserver, edittext_registunit;
    private EditText comment_edit;
    private ScrollView scrollComment;
    /**
     * Limit checked when a comment is saved; 0 would switch off both the text watcher and the save
     * check. While typing only the 1000-character ceiling is enforced.
     */
    private int comment_max_length = 200;
    /**
     * Destination for the upload; null means none is chosen, and validate refuses to send.
     */
    private Server targetServer;
    private GpsManager gpsManager;
    /**
     * MediaStore row created in startCamera; on return it gives the photo's file path, or it is
     * deleted if the camera was cancelled.
     */
    private Uri imageUri;
    private String primaryKey = "";
    /**
     * picFilePaths gets a comma and the path for each image, so it starts with a comma, e.g. two
     * images give ",/a.jpg,/b.jpg". filePath holds a picked image's path from onActivityResult
     * until GetGoogleDrivePictureAddTask finishes writing it.
     */
    private String picFilePaths, filePath;
    /**
     * Last comment text accepted by the watcher; restored into the editor when input goes past
     * 1000 characters.
     */
    private String tmpComment = "";
    /**
     * Static so that every instance of the activity and its inner tasks share one thumbnail cache;
     * it is rebuilt in each onCreate.
     */
    static LruCache<String, Bitmap> mMemoryCache;
    private ProgressDialog progressDialog;
    /**
     * Index in listDatas of the row whose comment is being edited; the save button replaces that
     * row.
     */
    private static int itempos;
    /**
     * Cleared at the start of each tap-driven action and set again when that action's dialog
     * closes or the activity resumes.
     */
    private boolean touchEnabled = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        // The InitStateVer4 flag means the default server list and the per-image registration unit
        // are written only on the first launch of this install.
        if (pref.getInt("InitStateVer4", 0) == 0) {
            ServerManager.setDefaultServerList(this);
            pref.edit().putInt("InitStateVer4", 1).apply();
            pref.edit().putString("registunit","画像単位で登録").apply();
        }
        // State starts empty here; onResume fills it from jsonImages before the screen is shown.
        listDatas = new ArrayList<>();
        picFilePaths = "";
        first = true;
        isEditComment = false;

        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024) / 8;
        // The budget is in kilobytes, e.g. a 256 MB heap limit is 262144 KB, giving 32768 KB;
        // sizeOf reports each bitmap in the same unit so entries are evicted by memory, not count.
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than number
                // of items.
                return bitmap.getByteCount() / 1024;
            }
        };
        // Runs before the layout is set; finish() inside it does not return from onCreate, so the
        // views below are still created.
        this.startupCheckSDCard();
        setContentView(R.layout.activity_main);

        // findViews must run after setContentView, and before setListeners and the count text,
        // which use the found views.
        findViews();
        setListeners();
        setManager();

        data_num.setText("選択数 " + String.valueOf(listDatas.size()) + "件");

        //前回送信した設定を復元
        String sentPKey = pref.getString("sentPKey", "");
        // sentPKey is written only after a successful upload without automatic setup. If it no
        // longer resolves to a server both keys are dropped; otherwise it is copied to pKey so
        // onResume resolves the same server.
        if (!sentPKey.equals("")) {
            setTargetServer(sentPKey);
            if (targetServer == null) {
                pref.edit().remove("sentPKey").apply();
                pref.edit().remove("pKey").apply();
                edittext_sendserver.setText("");
            } else {
                pref.edit().putString("pKey", sentPKey).apply();
                edittext_sendserver.setText(targetServer.getServerName());
            }
        } else {
            pref.edit().remove("pKey").apply();
        }


        //アプリからの起動か、URLスキーマが付いて起動したかを判別
        Intent webIntent = getIntent();
        // The URI of a VIEW intent is parsed by ServerManager into a server; no match, or a server
        // in regist mode, shows an error and ends the activity.
        if (Intent.ACTION_VIEW.equals(webIntent.getAction())) {
            startGroup = START_WEB;
            Uri uri = webIntent.getData();
            ServerManager serverManager = new ServerManager();
            targetServer = serverManager.getServer(uri.toString());
            if (targetServer == null || targetServer.isRegistMode()) {
                Toast.makeText(this, "パラメータが不正なため、アプリ起動に失敗しました。", Toast.LENGTH_LONG).show();
                finish();
            }
        } else {
            startGroup = START_APP;
        }

        //アプリから直接起動ならキャッシュクリア
        if (((webIntent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) == 0) && startGroup != START_WEB) {
            // The stored selection survives only when the activity was brought back with
            // FLAG_ACTIVITY_CLEAR_TOP or opened from a web link; any other start clears it.
            pref.edit().remove("jsonImages").apply();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The list and path string are rebuilt from jsonImages on every resume, so a row not
        // written by saveImages is dropped here.
        listDatas.clear();
        picFilePaths = "";

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        String jsonImages = pref.getString("jsonImages", "{}");
        // The default "{}" means nothing stored. Each entry is re-cached and appended to
        // picFilePaths in the same comma-prefixed form, keeping the path order equal to the row
        // order; a JSONException keeps the entries read before it.
        if (!jsonImages.equals("{}")) {
            try {
                JSONObject jsonObj = new JSONObject(jsonImages);
                JSONArray jsonImagesArray = jsonObj.getJSONArray("images");
                for (int i = 0; i < jsonImagesArray.length(); i++) {
                    JSONObject jsonImageObj = jsonImagesArray.getJSONObject(i);
                    listData = new ListData();
                    listData.setListData(jsonImageObj.getString("imagepath"), jsonImageObj.getString("comment"));
                    listDatas.add(listData);
                    makeCache(jsonImageObj.getString("imagepath"));
                    picFilePaths += "," + jsonImageObj.getString("imagepath");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // A fresh adapter is bound each time, and the count label is refreshed to match the
        // rebuilt list.
        listAdapter = new ListAdapter(MainActivity.this, 0, listDatas);
        listView.setAdapter(listAdapter);
        listAdapter.notifyDataSetChanged();
        selectNumUpdate();

        if (startGroup == START_APP) {
            Intent intent = getIntent();
            int flag = intent.getFlags();

            // On the first resume a CLEAR_TOP intent selects batch registration and skips the
            // location check; any other start selects per-image registration and checks the
            // location settings.
            if (firstTime) {
                firstTime = false;
                String sepType = "画像単位で登録";
                if ((flag & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                    sepType = "まとめて登録";
                } else {
                    if (gpsManager != null) {
                        checkGpsService();
                        gpsManager.enableGPS();
                    }
                }
                edittext_registunit.setText(sepType);
            }
            // Location is re-enabled on every resume unless the user declined it, because onPause
            // turns it off.
            if (gpsManager != null && !noGPSSelect) {
                gpsManager.enableGPS();
            }
            ServerManager serverManager = new ServerManager();
            final String pKey = pref.getString("pKey", "");
            // The stored key is resolved unless automatic setup already chose the server; a key
            // that no longer matches is removed and the field cleared.
            if (!pKey.equals("") && !autoSetting) {
                setTargetServer(pKey);
                if (targetServer == null) {
                    pref.edit().remove("pKey").apply();
                    edittext_sendserver.setText("");
                }
            }
            //QRリーダーで読み取った自動登録単位による送信先自動設定
            String qr_text = getIntent().getStringExtra("qr_text");
            // The QR extra is applied only once. When it resolves, the server button, registration
            // unit button and tab label are disabled or hidden and sendContinue is set;
            // autoSetting is set even when nothing matched.
            if (qr_text != null && !autoSetting) {
                targetServer = serverManager.getServer(qr_text);
                if (targetServer != null) {
                    edittext_sendserver.setText("送信先自動設定");
                    button_s.setEnabled(false);
                    button_s.setAlpha(0);
                    registunit_change.setEnabled(false);
                    tab_button_s.setVisibility(View.INVISIBLE);
                    sendContinue = true;
                }
                autoSetting = true;
            }
        } else if (startGroup == START_WEB) {

            // The server was already resolved in onCreate; on the first resume a match fixes batch
            // registration and locks the server controls the same way as the QR path.
            if (firstTime) {
                firstTime = false;
                if (targetServer != null) {
                    edittext_registunit.setText("まとめて登録");
                    edittext_sendserver.setText("送信先自動設定");
                    button_s.setEnabled(false);
                    button_s.setAlpha(0);
                    registunit_change.setEnabled(false);
                    tab_button_s.setVisibility(View.INVISIBLE);
                    sendContinue = true;
                }

                if (gpsManager != null) {
                    checkGpsService();
                    gpsManager.enableGPS();
                }

                autoSetting = true;
            }
            if (gpsManager != null && !noGPSSelect) {
                gpsManager.enableGPS();
            }
        }
        // Returning from any screen launched here re-enables taps, since those actions cleared
        // touchEnabled before leaving.
        touchEnabled = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Location updates stop while the screen is in the background; onResume starts them again.
        if (gpsManager != null) {
            gpsManager.disableGPS();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (gpsManager != null) {
            gpsManager.disableGPS();
        }
    }

    /**
     * インテントを受け取って画像を登録する
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The camera wrote into the row inserted by startCamera. Its file path is looked up
        // through getPath, the media scan makes the file visible to other apps, and the row is
        // added, persisted and counted before the path is appended.
        if (REQUEST_CAMERA == requestCode && resultCode == RESULT_OK) {
            MediaScannerConnection.scanFile(this,
                    new String[]{getPath(this, imageUri)},
                    new String[]{"image/jpeg"}, null);
            addListData(getPath(this, imageUri));
            saveImages();
            selectNumUpdate();
            picFilePaths += "," + getPath(this, imageUri);
        } else if (REQUEST_CAMERA == requestCode && resultCode != RESULT_OK) {
            // キャンセル時 画像URIがあれば画像を削除
            if (imageUri != null) {
                // Removes the MediaStore row that startCamera inserted before launching the
                // camera; a failure is only logged.
                ContentResolver resolver = getContentResolver();
                //削除
                try {
                    resolver.delete(imageUri, null, null);
                } catch (Exception e) {
                    Log.v(MainActivity.class.getName(), e.getMessage());
                }
            }
        } else if (REQUEST_GYALLERY == requestCode && resultCode == RESULT_OK) {
            // AppUtility.getFilePath yields null when the pick has no usable file path; that case
            // copies the image into the app folder first.
            filePath = AppUtility.getFilePath(this, data);

            if (filePath == null) {
                // パスが取得できない場合は画像を読み込んでフォルダに保存する
                Uri uri = data.getData();
                String mimeType = getContentResolver().getType(uri);
                Cursor cursor = getContentResolver().query(uri, null, null, null, null);
                // Only the display name column is read further on; the cursor must have a first
                // row for getString to succeed.
                int idxName = cursor.getColumnIndex("_display_name");
                int idxSize = cursor.getColumnIndex("_size");
                cursor.moveToFirst();

                Bitmap bitmap = null;
                try (InputStream stream = getContentResolver().openInputStream(uri)) {
                    bitmap = BitmapFactory.decodeStream(stream);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Copies go into a fixed folder under external storage, created below when
                // missing.
                String folderPath = Environment.getExternalStorageDirectory().getPath() + "/eB-SmartCamera";

                String displayName = cursor.getString(idxName);
                cursor.close();
                // File.getName keeps only the last segment of the provider's display name, e.g.
                // "dir/photo.jpg" becomes "photo.jpg".
                if (displayName != null) {
                    displayName = new File(displayName).getName();
                }
                filePath = folderPath + "/" + displayName;

                // A stream that does not decode as a bitmap ends the pick with a message and adds
                // nothing.
                if (bitmap == null) {
                    Toast.makeText(getApplicationContext(), "選択されたファイルは利用可能ではありません", Toast.LENGTH_LONG).show();
                    return;
                } else {
                    File folder = new File(folderPath);
                    if (!folder.exists()) {//フォルダ構成確認
                        // mkdir creates only the last folder level; failure ends the pick with a
                        // message.
                        if (!folder.mkdir()) {
                            Toast.makeText(getApplicationContext(), "ディレクトリの作成に失敗しました", Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    File f = new File(filePath);
                    // With no file of that name yet, the copy is written in the background and the
                    // task's onPostExecute adds the row, so this method returns early; an existing
                    // file of that name is used as is.
                    if (!f.exists()) {
                        new GetGoogleDrivePictureAddTask().execute(bitmap);
                        return;
                    }
                }
            }
            // Common tail for picks with a usable path: add the row, persist jsonImages, refresh
            // the count, append to picFilePaths.
            addListData(filePath);
            saveImages();
            selectNumUpdate();
            picFilePaths += "," + filePath;
        } else if (REQUEST_SET_SERVER == requestCode && resultCode == RESULT_OK) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
            // An empty key from ServerActivity clears the destination; otherwise it is stored with
            // commit, which writes synchronously, and resolved into targetServer.
            primaryKey = data.getStringExtra("primaryKey");
            if (!primaryKey.equals("")) {
                pref.edit().putString("pKey", primaryKey).commit();
                setTargetServer(primaryKey);
                edittext_sendserver.setText(targetServer.getServerName());
            } else {
                pref.edit().remove("pKey").commit();
                edittext_sendserver.setText("");
            }
        } else if (REQUEST_DELETE_COLUMN == requestCode && resultCode == RESULT_OK) {
            //行削除ボタンで帰ったあとのリスト再構築
            listDatas.clear();
            picFilePaths = "";
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
            String jsonImages = pref.getString("jsonImages", "{}");
            if (!jsonImages.equals("{}")) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonImages);
                    JSONArray jsonImagesArray = jsonObj.getJSONArray("images");
                    for (int i = 0; i < jsonImagesArray.length(); i++) {
                        JSONObject jsonImageObj = jsonImagesArray.getJSONObject(i);
                        listData = new ListData();
                        listData.setListData(jsonImageObj.getString("imagepath"), jsonImageObj.getString("comment"));
                        listDatas.add(listData);
                        makeCache(jsonImageObj.getString("imagepath"));
                        picFilePaths += "," + jsonImageObj.getString("imagepath");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            listAdapter = new ListAdapter(MainActivity.this, 0, listDatas);
            listView.setAdapter(listAdapter);
            listAdapter.notifyDataSetChanged();
            selectNumUpdate();
        }
    }

    /**
     * Resolves a content URI to a file path through the MediaStore DATA column, reading column 0
     * of the first row; the query must return at least one row.
     */
    public static String getPath(Context context, Uri uri) {
        String path = "";
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(uri, new String[]{MediaStore.Images.ImageColumns.DATA},
                null, null, null);
        cursor.moveToFirst();
        path = cursor.getString(0);
        cursor.close();
        return path;
    }

    /**
     * Caches a thumbnail, appends a row with an empty comment and binds a new adapter; it updates
     * neither jsonImages nor picFilePaths, so callers follow it with saveImages and the path
     * append.
     */
    public void addListData(String imagepath) {
        makeCache(imagepath);
        listData = new ListData();
        listData.setListData(imagepath, "");
        listDatas.add(listData);
        listAdapter = new ListAdapter(MainActivity.this, 0, listDatas);
        listView.setAdapter(listAdapter);
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Starts a background decode only on a cache miss; several calls for one path before the first
     * task ends each start a task, and addBitmapToMemoryCache keeps whichever bitmap is stored
     * first.
     */
    public void makeCache(String imagepath) {
        //キャッシュが無ければ作る
        if (getBitmapFromMemCache(imagepath) == null) {
            new BitmapWorkerTask().execute(imagepath);
        }
    }

    /**
     * Shows the size of listDatas in the count label; called after every change to the list.
     */
    public void selectNumUpdate() {
        data_num.setText("選択数 " + String.valueOf(listDatas.size()) + "件");
    }

    /**
     * Sleeps three seconds on the calling thread and logs an interruption.
     */
    @Override
    public void run() {
        try {
            Thread.sleep(3000);
        } catch (Exception e) {
            Log.v(MainActivity.class.getName(), e.getMessage());
        }
    }

    /**
     * Inserts an empty JPEG row titled with the current time in milliseconds plus ".jpg", then
     * asks the camera app to write into it through EXTRA_OUTPUT; the result comes back as
     * REQUEST_CAMERA.
     */
    public void startCamera(View view) {
        if (touchEnabled) {
            touchEnabled = false;
            String fileName = System.currentTimeMillis() + ".jpg";
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, fileName);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

            ContentResolver resolver = getContentResolver();
            // insert実施
            imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

            // カメラ起動
            Intent intent = new Intent();
            intent.setAction("android.media.action.IMAGE_CAPTURE");
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

            startActivityForResult(intent, REQUEST_CAMERA);
        }
    }

    public void startGallery(View view) {
        if (touchEnabled) {
            touchEnabled = false;
            //ギャラリー遷移
            if (Build.VERSION.SDK_INT < 19) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(intent, REQUEST_GYALLERY);
            } else {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                startActivityForResult(intent, REQUEST_GYALLERY);
            }
        }
    }

    /**
     * Looks up every view used by the activity; must run after setContentView.
     */
    protected void findViews() {
        button_send = (Button) findViewById(R.id.button_send);
        listView = (ListView) findViewById(R.id.listView);
        comment_edit = (EditText) findViewById(R.id.comment_edit);
        save = (Button) findViewById(R.id.save);
        cancel = (Button) findViewById(R.id.cancel);
        data_num = (TextView) findViewById(R.id.data_num);
        edittext_sendserver = (EditText) findViewById(R.id.editText_sendserver);
        comment_image = (ImageView) findViewById(R.id.comment_image);
        comment_length = (TextView) findViewById(R.id.comment_length);
        button_s = (Button) findViewById(R.id.button_s);
        edittext_registunit = (EditText) findViewById(R.id.editText_registunit);
        registunit_change = (Button) findViewById(R.id.registunit_change);
        scrollComment = (ScrollView) findViewById(R.id.scroll_comment_edit);
        dummy = (TextView) findViewById(R.id.dummy);
        tab_button_s = (TextView) findViewById(R.id.tab_button_s);
    }

    /**
     * Creates the GpsManager that the send button, dataUpload and the location lifecycle read;
     * debug and release builds both pass the same key string.
     */
    protected void setManager() {

        //debugモードならtrue
        final boolean isDebug = isDebug(this);
        if (isDebug) {
            gpsManager = new GpsManager(this, "YOUR_GOOGLE_API_KEY");
        } else {
            gpsManager = new GpsManager(this, "YOUR_GOOGLE_API_KEY");
        }
    }

    /**
     * Reads FLAG_DEBUGGABLE from the installed package's ApplicationInfo; any failure in the
     * lookup yields false.
     */
    private static Boolean isDebug(Context context) {
        Boolean debuggable;
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), 0);
            debuggable = (0 != (ai.flags & ApplicationInfo.FLAG_DEBUGGABLE));
        } catch (Exception e) {
            debuggable = false;
            e.getStackTrace();
        }
        return debuggable;
    }

    /**
     * Wires the send, comment, save, cancel and registration unit controls; the save, cancel and
     * comment touch handlers set here are replaced each time a comment row is tapped.
     */
    protected void setListeners() {
        button_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (touchEnabled) {
                    touchEnabled = false;
                    // validate shows its own alert and re-enables touch when a check fails.
                    if (validate()) {
                        double latitude = gpsManager.getLatitude();
                        double longitude = gpsManager.getLongitude();

                        String alertMsg = "送信処理を実行します。\nよろしいですか？";
                        // A position of exactly 0, 0 is taken as no fix, so the user is asked
                        // whether to send without location.
                        if (noGPSSelect || (latitude == 0 && longitude == 0)) {
                            alertMsg = "位置情報が取得できていませんが、送信しますか？";
                        }
                        new AlertDialog.Builder(MainActivity.this)
                                .setTitle("確認")
                                .setMessage(alertMsg)
                                .setCancelable(false)
                                .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        //no_image画像を用意してから送信する
                                        makeNoImage();
                                        // Runs only after makeNoImage returns, so the placeholder
                                        // file exists first.
                                        dataUpload();
                                    }
                                })
                                .setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                        // Only the negative button restores touch here; after
                                        // "yes" the upload path or its result handler restores it.
                                        touchEnabled = true;
                                    }
                                })
                                .show();
                    }
                }
            }
        });

        // Returning false lets the touch continue to the normal handling.
        comment_edit.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent e) {
                return false;
            }
        });

        save.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent e) {
                return false;
            }
        });
        cancel.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent e) {
                return false;
            }
        });

        registunit_change.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (touchEnabled) {
                    touchEnabled = false;
                    // The chosen text is shown and saved under the registunit preference;
                    // dataUpload and validate compare against exactly these two strings.
                    final CharSequence[] items = {"画像単位で登録", "まとめて登録"};

                    AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
                    dialog.setTitle("画像の登録方法を選択");
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Dismissing the list with Back or outside tap must re-enable touch,
                            // since no item handler runs.
                            touchEnabled = true;
                        }
                    });
                    dialog.setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            edittext_registunit.setText(items[item]);
                            PreferenceManager.getDefaultSharedPreferences(MainActivity.this)
                                    .edit().putString("registunit", String.valueOf(items[item])).apply();
                            touchEnabled = true;
                        }
                    });
                    AlertDialog alert = dialog.create();
                    alert.show();
                }
            }
        });

        // The watcher is attached only when a limit is set.
        if (comment_max_length != 0) {

            comment_edit.addTextChangedListener(new TextWatcher() {
                //EditText内に文字を入れる前に呼ばれる
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                //EditText内に文字が入力された時に呼ばれる
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                //EditText内に文字を入力し終えたに呼ばれる
                @Override
                public void afterTextChanged(Editable s) {
                    //指定文字以上が入力された時
                    if (s.toString().length() > 1000) {
                        //アラートダイアログ表示
                        new AlertDialog.Builder(MainActivity.this)
                                .setTitle("確認")
                                .setMessage("コメント欄には最大1000文字しか入力できません。\nまた、送信する際は200文字以内にしてください。")
                                .setCancelable(false)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Putting back the last accepted text fires this watcher
                                        // again, now with a length at or under 1000.
                                        comment_edit.setText(tmpComment);
                                    }
                                })
                                .show();
                    } else {
                        // The hint counts down from comment_max_length and can go negative, e.g.
                        // 230 characters with a limit of 200 shows -30; the 200 limit is enforced
                        // only when saving.
                        comment_length.setHint("残り " + String.valueOf(comment_max_length - s.toString().length()) + "文字");
                        // Any accepted edit resets the Back guard, so an earlier warning no longer
                        // counts toward leaving.
                        first = true;
                        tmpComment = s.toString();
                    }
                }
            });
        }
    }

    /**
     * Opens ServerActivity for a result only on app launches; the chosen key arrives as
     * REQUEST_SET_SERVER.
     */
    public void Button_s(View v) {
        if (touchEnabled) {
            touchEnabled = false;
            if (startGroup == START_APP) {
                Intent intent = new Intent(this, ServerActivity.class);
                startActivityForResult(intent, REQUEST_SET_SERVER);
                overridePendingTransition(0, 0);
            }
        }
    }

    /**
     * Opens the row delete screen; on its return the list is rebuilt from jsonImages under
     * REQUEST_DELETE_COLUMN.
     */
    public void Button_del(View v) {
        if (touchEnabled) {
            touchEnabled = false;
            Intent intent = new Intent(this, CommentDeleteActivity.class);
            startActivityForResult(intent, REQUEST_DELETE_COLUMN);
            overridePendingTransition(0, 0);
        }
    }

    /**
     * Builds the JSON text by hand, using JSONObject.quote to escape each value, e.g. one row
     * gives {"images":[{"imagepath":"/a.jpg","comment":""}]}; an empty list gives {"images":[]},
     * which onResume parses into zero rows.
     */
    public void saveImages() {
        String str = "{\"images\":[";
        for (int i = 0; i < listDatas.size(); i++) {
            str += "{\"imagepath\":";
            str += JSONObject.quote(listDatas.get(i).getImagePath());
            str += ",\"comment\":";
            str += JSONObject.quote(listDatas.get(i).getComment());
            str += "}";

            if (i != listDatas.size() - 1) {
                str += ",";
            }
        }
        str += "]}";

        PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().putString("jsonImages", str).apply();
    }

    /**
     * Ignores null bitmaps and never replaces an existing entry, so the first bitmap stored for a
     * path stays.
     */
    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        if (bitmap != null && getBitmapFromMemCache(key) == null) {
            mMemoryCache.put(key, bitmap);
        }
    }

    public Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }

    /**
     * On a cache miss the thumbnail is decoded synchronously on the calling thread for immediate
     * display, and a background task is also started to fill the cache.
     */
    public void loadBitmap(String imagePath, ImageView imageView) {
        final Bitmap bitmap = getBitmapFromMemCache(imagePath);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            imageView.setImageBitmap(makeBitmap(imagePath));
            new BitmapWorkerTask().execute(imagePath);
        }
    }

    /**
     * A bounds-only decode reads the size, then the file is decoded with a sample size from
     * integer division by 270, e.g. 4000x3000 gives max(14, 11) = 14. Images under 270 pixels in
     * both sides give 0, which the decoder treats as no subsampling.
     */
    public Bitmap makeBitmap(String imagePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        final float scale = Math.max(
                (float) (options.outWidth / 270),
                (float) (options.outHeight / 270));
        options.inJustDecodeBounds = false;
        options.inSampleSize = (int) scale;
        options.inPurgeable = true;
        // RGB_565 uses two bytes per pixel instead of four, halving each cached thumbnail.
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        return BitmapFactory.decodeFile(imagePath, options);
    }

    /**
     * Writes the bundled no_object_150 drawable as a full-quality JPEG named no_image.jpg in the
     * app folder, once; an existing file is left untouched and write errors are only logged.
     */
    public void makeNoImage() {
        FileOutputStream fos = null;
        String folderPath = Environment.getExternalStorageDirectory().getPath() + "/eB-SmartCamera/";
        File folder = new File(folderPath);            // make Folder if does not exist
        if (!folder.exists()) folder.mkdir();
        String PicPath = folderPath + "no_image.jpg";      // make name
        if (new File(PicPath).exists()) return;            // if exist already, skip making file

        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.no_object_150);

        try {
            fos = new FileOutputStream(PicPath);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        } catch (Exception e) {
            Log.v(MainActivity.class.getName(), e.getMessage());
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Log.v(MainActivity.class.getName(), e.getMessage());
                }
            }
        }
    }

    /**
     * Decodes and caches a thumbnail off the main thread; it has no onPostExecute, so rows show
     * the cached bitmap only when next bound.
     */
    public class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap bitmap = makeBitmap(params[0]);
            addBitmapToMemoryCache(params[0], bitmap);
            return bitmap;
        }
    }

    /**
     * True when the package has at least one preferred activity registered with the package
     * manager.
     */
    public boolean isDefault(Context context, String packageName) {
        final PackageManager packageManager = context.getPackageManager();

        final List<IntentFilter> filters = new ArrayList<>();

        final List<ComponentName> activities = new ArrayList<>();

        packageManager.getPreferredActivities(filters, activities, packageName);
        return activities.size() > 0;
    }

    /**
     * getCount and getItem read the outer listDatas rather than the list given to super, so the
     * adapter always reflects that field.
     */
    public class ListAdapter extends ArrayAdapter<ListData> {

        private LayoutInflater layoutInflater;

        public ListAdapter(Context context, int textViewResourceId, List<ListData> objects) {
            super(context, textViewResourceId, objects);
            layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return listDatas.size();
        }

        @Override
        public ListData getItem(int position) {
            return listDatas.get(position);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ListData listData = getItem(position);
            final String path = listData.getImagePath();
            final String comment = listData.getComment();
            ScrollView scrollView = (ScrollView) findViewById(R.id.scroll_comment_edit);
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_row_mainactivity, null);
            }

            if (listData != null) {
                final ImageView imageView = (ImageView) convertView.findViewById(R.id.image_main);
                // Shows the cached thumbnail or decodes one on the spot.
                loadBitmap(listData.getImagePath(), imageView);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens PhotoDisplayActivity with the row's file path.
                        if (touchEnabled) {
                            touchEnabled = false;
                            Intent intent = new Intent(getApplicationContext(), PhotoDisplayActivity.class);
                            intent.putExtra("filepath", path);
                            startActivity(intent);
                            overridePendingTransition(R.anim.feedin, R.anim.feedout);
                        }
                    }
                });

                TextView textView = (TextView) convertView.findViewById(R.id.comment_main);
                textView.setText(listData.getComment());

                final ImageView image_comment = (ImageView) convertView.findViewById(R.id.image_main);
                final TextView text_comment = (TextView) convertView.findViewById(R.id.comment_main);
                // Tapping a comment opens the editing panel filled with that row's comment and
                // thumbnail.
                text_comment.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (touchEnabled) {
                            touchEnabled = false;
                            isEditComment = true;
                            comment_edit.setText(comment);
                            tmpComment = comment;
                            // Stored in the static field so the save handler, built below,
                            // replaces the row tapped most recently.
                            itempos = position;
                            loadBitmap(listData.getImagePath(), comment_image);
                            //コメント編集画面を表示
                            RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.edit_layout);
                            AlphaAnimation anim = new AlphaAnimation(0, 1);
                            anim.setDuration(200);
                            relativeLayout.startAnimation(anim);
                            relativeLayout.setVisibility(RelativeLayout.VISIBLE);
                            // The blocking layer swallows every touch so the list behind the panel
                            // cannot be used while editing.
                            RelativeLayout relativeLayout2 = (RelativeLayout) findViewById(R.id.touch_block);
                            relativeLayout2.startAnimation(anim);
                            relativeLayout2.setVisibility(RelativeLayout.VISIBLE);
                            relativeLayout2.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View view, MotionEvent motionEvent) {
                                    return true;
                                }
                            });
                            // A tap of 100 ms or less between down and up on the scroll area hides
                            // the keyboard and moves focus to the dummy view; longer touches pass
                            // through as scrolling.
                            scrollComment.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View view, MotionEvent motionEvent) {
                                    if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                                        if ((motionEvent.getEventTime()- motionEvent.getDownTime())<= 100) {
                                            InputMethodManager inputMgr = (InputMethodManager) MainActivity.this.getSystemService(INPUT_METHOD_SERVICE);
                                            inputMgr.hideSoftInputFromWindow(scrollComment.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                                            dummy.requestFocus();
                                        }
                                    }
                                    return false;
                                }
                            });
                            // A quick tap on the editor focuses it, shows the keyboard and after
                            // 100 ms scrolls the panel to its bottom so the field stays visible.
                            comment_edit.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View view, MotionEvent motionEvent) {
                                    if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                                        if ((motionEvent.getEventTime() - motionEvent.getDownTime()) <= 100) {
                                            comment_edit.requestFocus();
                                            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                            imm.showSoftInput(comment_edit, 0);
                                            scrollView.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    scrollView.smoothScrollTo(0, scrollView.getBottom());
                                                }
                                            }, 100);
                                        }
                                    }
                                    return false;
                                }
                            });
                            // The keyboard is shown 300 ms after the panel starts fading in, and
                            // touch is re-enabled only then; the scroll to the bottom follows at
                            // 450 ms.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    comment_edit.requestFocus();
                                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                    imm.showSoftInput(comment_edit, 0);

                                    touchEnabled = true;
                                }
                            }, 300);
                            scrollView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.smoothScrollTo(0, scrollView.getBottom());
                                }
                            }, 450);
                            // Replaced on every comment tap; saving passes comment_validate, then
                            // confirms before writing.
                            save.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(final View v) {
                                    if (touchEnabled) {
                                        touchEnabled = false;
                                        dummy.requestFocus();
                                        // comment_validate shows its own alert and re-enables
                                        // touch when the text is too long.
                                        if (comment_validate()) {
                                            new AlertDialog.Builder(MainActivity.this)
                                                    .setTitle("確認")
                                                    .setMessage("コメントを保存しました。")
                                                    .setCancelable(false)
                                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            //設定の更新
                                                            dialog.cancel();
                                                            // The row is replaced by a new ListData with the
                                                            // same path and the edited text, then jsonImages is
                                                            // rewritten so the comment survives the next resume.
                                                            MainActivity.this.listData = new ListData();
                                                            MainActivity.this.listData.setListData(listDatas.get(itempos).getImagePath(), comment_edit.getText().toString());
                                                            listDatas.set(itempos, MainActivity.this.listData);
                                                            listAdapter.notifyDataSetChanged();
                                                            saveImages();
                                                            selectNumUpdate();
                                                            dummy.requestFocus();
                                                            InputMethodManager inputMgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                                            inputMgr.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                                                            // The panel fades out 250 ms after the keyboard is
                                                            // asked to hide; touch and isEditComment are
                                                            // restored only then.
                                                            new Handler().postDelayed(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.edit_layout);
                                                                    AlphaAnimation anim = new AlphaAnimation(1, 0);
                                                                    anim.setDuration(150);
                                                                    relativeLayout.startAnimation(anim);
                                                                    relativeLayout.setVisibility(RelativeLayout.GONE);

                                                                    RelativeLayout relativeLayout2 = (RelativeLayout) findViewById(R.id.touch_block);
                                                                    relativeLayout2.startAnimation(anim);
                                                                    relativeLayout2.setVisibility(RelativeLayout.GONE);
                                                                    // The blocking layer goes back to passing touches
                                                                    // through.
                                                                    relativeLayout2.setOnTouchListener(new View.OnTouchListener() {
                                                                        @Override
                                                                        public boolean onTouch(View view, MotionEvent motionEvent) {
                                                                            return false;
                                                                        }
                                                                    });
                                                                    isEditComment = false;

                                                                    touchEnabled = true;
                                                                }
                                                            }, 250);
                                                        }
                                                    }).show();
                                        }
                                    }
                                }
                            });
                            // Closes the panel without writing the edited text back to the row.
                            cancel.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(final View v) {
                                    if (touchEnabled) {
                                        touchEnabled = false;
                                        dummy.requestFocus();
                                        InputMethodManager inputMgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                        inputMgr.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.edit_layout);
                                                AlphaAnimation anim = new AlphaAnimation(1, 0);
                                                anim.setDuration(150);
                                                relativeLayout.startAnimation(anim);
                                                relativeLayout.setVisibility(RelativeLayout.GONE);

                                                RelativeLayout relativeLayout2 = (RelativeLayout) findViewById(R.id.touch_block);
                                                relativeLayout2.startAnimation(anim);
                                                relativeLayout2.setVisibility(RelativeLayout.GONE);
                                                relativeLayout2.setOnTouchListener(new View.OnTouchListener() {
                                                    @Override
                                                    public boolean onTouch(View view, MotionEvent motionEvent) {
                                                        return false;
                                                    }
                                                });

                                                isEditComment = false;
                                                touchEnabled = true;
                                            }
                                        }, 250);
                                    }
                                }
                            });
                        }
                    }
                });


                // Each row's delete button is hidden on this screen, while the image and comment
                // are shown.
                Button btn = (Button) convertView.findViewById(R.id.column_delete);
                imageView.setVisibility(View.VISIBLE);
                textView.setVisibility(View.VISIBLE);
                btn.setVisibility(View.GONE);
            }
            return convertView;
        }
    }

    /**
     * Dialog rows show the item's text through toString with its icon drawn to the left.
     */
    public class DialogAdapter extends ArrayAdapter<ListItem> {
        private Context mContext = null;

        public DialogAdapter(Context context, ListItem[] items) {
            super(context, R.layout.list_row_dialog, R.id.app_name, items);
            mContext = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ListItem item = getItem(position);

            View view = super.getView(position, convertView, parent);
            TextView textView = (TextView) view.findViewById(R.id.app_name);

            // Converts 5 dp to pixels, rounding to nearest, e.g. density 2.0 gives 10 pixels of
            // icon padding.
            int px = (int) (5 * mContext.getResources().getDisplayMetrics().density + 0.5f);

            textView.setCompoundDrawablesWithIntrinsicBounds(item.icon, null, null, null);
            textView.setCompoundDrawablePadding(px);

            return view;
        }
    }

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
     * Shows a non-cancelable spinner, then starts DataUploard with the server, path string,
     * coordinates, comments and registration type; the result returns to handler, which dismisses
     * the spinner.
     */
    private void dataUpload() {
        boolean connection = AppUtility.isConnected(MainActivity.this);
        if (connection) {
            progressDialog = new ProgressDialog(MainActivity.this);
            progressDialog.setTitle("通信中");
            progressDialog.setMessage("データ送信中．．．");
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.show();

            // Coordinates are sent as strings straight from GpsManager.
            String longitude = String.valueOf(gpsManager.getLongitude());
            String latitude = String.valueOf(gpsManager.getLatitude());

            // Comments are taken in list order, which matches the order of paths in picFilePaths
            // because both are appended together.
            String[] comments = new String[listDatas.size()];

            for (int i = 0; i < listDatas.size(); i++) {
                comments[i] = listDatas.get(i).getComment();
            }

            String separateType = "";

            // Batch registration is sent as r0 and per-image as r1; the handler reads the same
            // codes back from the response.
            if (edittext_registunit.getText().toString().equals("まとめて登録")) {
                separateType = "r0";
            } else {
                separateType = "r1";
            }

            DataUploard dataUploard = new DataUploard(targetServer, picFilePaths, latitude, longitude, comments, separateType, handler);

            dataUploard.execute();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setTitle("確認").setMessage("ネットワークが接続されていません。")
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Without a connection nothing is sent and touch is restored when the
                            // alert closes.
                            touchEnabled = true;
                        }
                    })
                    .show();
        }
    }

    /**
     * Prompts when either the GPS or the network provider is off and the user has not already
     * declined; one button opens the location settings, the other sets noGPSSelect.
     */
    private void checkGpsService() {
        if (!noGPSSelect && (!gpsManager.isEnableGpsSencer() || !gpsManager.isEnableNetworkSencer())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setMessage("GPS機能/無線ネットワークが有効になっていません。\nどちらも有効化してください。")
                    .setCancelable(false)
                    .setPositiveButton("GPS設定起動", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            MainActivity.this.startActivity(intent);
                        }
                    })
                    .setNegativeButton("GPSを使用しない", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            noGPSSelect = true;
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Replaces targetServer with the server stored under the key; the result is null when no
     * server matches.
     */
    protected void setTargetServer(String primaryKey) {

        ServerManager serverManager = new ServerManager();

        targetServer = serverManager.getServer(this, primaryKey);
    }

    /**
     * Checks a destination, at least one image in picFilePaths, and one of the two registration
     * unit texts; each failure alerts and re-enables touch.
     */
    protected boolean validate() {
        if (targetServer == null) {
            validateAlert("送信先情報が選択されていません。");
            touchEnabled = true;
            return false;
        }
        if (picFilePaths == "") {
            validateAlert("送信画像が選択されていません。");
            touchEnabled = true;
            return false;
        }
        if (!edittext_registunit.getText().toString().equals("画像単位で登録") && !edittext_registunit.getText().toString().equals("まとめて登録")) {
            validateAlert("登録単位が選択されていません。");
            touchEnabled = true;
            return false;
        }

        return true;
    }

    /**
     * Rejects a comment longer than comment_max_length, unless that limit is 0.
     */
    protected boolean comment_validate() {
        if (comment_edit.getText().toString().length() > comment_max_length && comment_max_length != 0) {
            validateAlert("入力文字数が制限を超えています。");
            touchEnabled = true;
            return false;
        }

        return true;
    }

    /**
     * Shows a non-cancelable alert whose OK button only closes it; callers restore touch
     * themselves.
     */
    protected void validateAlert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setMessage(message)
                .setTitle("確認")
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Ends the activity when external storage is not mounted or has under 10 MB free, e.g.
     * 4096-byte blocks with 2000 available give 8192000 bytes, which divides down to 7 MB.
     */
    protected void startupCheckSDCard() {

        //毎回チェック・・・
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, "SDカードが読み書き可能な状態ではありません。", Toast.LENGTH_LONG).show();
            finish();
        }

        String sdPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        StatFs statFs = new StatFs(sdPath);
        long sdCapacity = 0;
        if (Build.VERSION.SDK_INT < 18) {
            // Before API 18 only the int getters exist, so both are widened to long before
            // multiplying to avoid overflow.
            sdCapacity = (long) statFs.getBlockSize() * (long) statFs.getAvailableBlocks() / (1024 * 1024);
        } else {
            sdCapacity = statFs.getBlockSizeLong() * statFs.getAvailableBlocksLong() / (1024 * 1024);
        }
        Log.v("TAG", sdCapacity + "MB");
        if (sdCapacity < 10) {
            Toast.makeText(this, "SDカードの空き容量が不足しています。", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * With the editor open, Back closes it at once if the text is blank, otherwise the first Back
     * warns and a second within seven seconds cancels the edit. Otherwise the first Back warns and
     * a second clears jsonImages and finishes.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (isEditComment && keyCode == KeyEvent.KEYCODE_BACK) {
            if ("".equals(comment_edit.getText().toString().trim())) {
                cancel.performClick();
                return true;
            } else {
                if (first) {
                    first = false;
                    firstReset();
                    Toast.makeText(getApplicationContext(), "再度戻るをタップで終了します", Toast.LENGTH_SHORT).show();
                } else {
                    cancel.performClick();
                    return true;
                }
            }
            return false;
        } else if (first && keyCode == KeyEvent.KEYCODE_BACK) {
            first = false;
            firstReset();
            Toast.makeText(getApplicationContext(), "再度戻るをタップで終了します", Toast.LENGTH_SHORT).show();
            return false;
        } else if (!first && keyCode == KeyEvent.KEYCODE_BACK) {
            PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit()
                    .remove("jsonImages").commit();
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Re-arms the Back warning 7000 ms after it was shown.
     */
    public void firstReset() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                first = true;
            }
        }, 7000);
    }

    /**
     * msg.obj is a Map read for HTTP_STATUS, RESPONSE, NOPIC and ERROR. Success needs status "200"
     * and a RESPONSE starting with the success prefix followed by a colon; any exception while
     * handling dismisses the spinner and shows a generic failure.
     */
    protected Handler handler = new Handler() {
        public void handleMessage(final Message msg) {
            final Map map = (Map) msg.obj;
            String httpStatus = (String) map.get("HTTP_STATUS");
            try {
                progressDialog.dismiss();
                if ("200".equals(httpStatus)) {
                    String response = (String) map.get("RESPONSE");
                    if (response.indexOf("成功:") == 0) {
                        String noPicNum = (String) map.get("NOPIC");
                        // After an automatic setup the user may keep sending: "yes" clears the
                        // list, stored selection and paths, while "no" clears the stored selection
                        // and offers to open the web site.
                        if (sendContinue) {
                            String title = "画像データが送信されませんでした。\n続けて送信を行いますか？";
                            // NOPIC "0" means every image was sent; any other count is put in
                            // front of the message.
                            if (noPicNum.equals("0")) {
                                title = "処理が完了しました。\n続けて送信を行いますか？";
                            } else {
                                title = noPicNum + "件" + title;
                            }

                            new AlertDialog.Builder(MainActivity.this)
                                    .setTitle("完了")
                                    .setMessage(title)
                                    .setCancelable(false)
                                    .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            listDatas.clear();
                                            ListAdapter adapter = new ListAdapter(MainActivity.this, 0, listDatas);
                                            listView.setAdapter(adapter);
                                            adapter.notifyDataSetChanged();
                                            selectNumUpdate();
                                            PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().remove("jsonImages").commit();//キャッシュクリア
                                            picFilePaths = "";
                                            touchEnabled = true;
                                        }
                                    })
                                    .setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().remove("jsonImages").commit();//キャッシュクリア
                                            new AlertDialog.Builder(MainActivity.this)
                                                    .setTitle("完了")
                                                    .setMessage("eBASEwebを開きますか？")
                                                    .setCancelable(false)
                                                    .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            String response = (String) map.get("RESPONSE");

                                                            // With no item ID on the server, IDs come from the
                                                            // colon-separated response: a response split into s,
                                                            // a, b, r1, 10, 11 gives "10,11", while r0 or
                                                            // exactly five parts gives only the fifth part.
                                                            String resArr[] = response.split(":");

                                                            StringBuilder sb = new StringBuilder();
                                                            if (targetServer.getItemID() != null && targetServer.getItemID().length() > 0) {
                                                                sb.append(targetServer.getItemID());
                                                            } else {
                                                                if (resArr.length == 5 || "r0".equals(resArr[3])) {
                                                                    sb.append(resArr[4]);
                                                                } else if ("r1".equals(resArr[3])) {

                                                                    for (int i = 0; i < resArr.length - 4; i++) {
                                                                        if (i != 0) {
                                                                            sb.append(",");
                                                                        }

                                                                        sb.append(resArr[4 + i]);
                                                                    }
                                                                }
                                                            }
                                                            // Signs in on the web site with the server's URL,
                                                            // user name, password and volume, and passes the ID
                                                            // list.
                                                            AppUtils.doSingleSignOn(MainActivity.this, targetServer.getServerUrl(), targetServer.getUserName(), targetServer.getUserPassword(), targetServer.getVolume(), sb.toString());
                                                        }
                                                    })
                                                    .setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            finish();
                                                        }
                                                    })
                                                    .show();
                                        }
                                    })
                                    .show();
                        } else {
                            String title = "eBASEwebを開きますか？";
                            if (noPicNum.equals("0")) {
                            } else {
                                title = noPicNum + "件" + "画像データが送信されませんでした。\n" + title;
                            }

                            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                            // Storing the server's key lets the next onCreate restore this
                            // destination through sentPKey.
                            pref.edit().putString("sentPKey", targetServer.getPrimaryKey()).commit();
                            PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().remove("jsonImages").commit();//キャッシュクリア
                            new AlertDialog.Builder(MainActivity.this)
                                    .setTitle("完了")
                                    .setMessage(title)
                                    .setCancelable(false)
                                    .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            String response = (String) map.get("RESPONSE");
                                            String resArr[] = response.split(":");
                                            StringBuilder sb = new StringBuilder();

                                            if (targetServer.getItemID() != null && targetServer.getItemID().length() > 0) {
                                                sb.append(targetServer.getItemID());
                                            } else {
                                                if (resArr.length == 5 || "r0".equals(resArr[3])) {
                                                    sb.append(resArr[4]);
                                                } else if ("r1".equals(resArr[3])) {

                                                    for (int i = 0; i < resArr.length - 4; i++) {
                                                        if (i != 0) {
                                                            sb.append(",");
                                                        }
                                                        sb.append(resArr[4 + i]);
                                                    }
                                                }
                                            }

                                            AppUtils.doSingleSignOn(MainActivity.this, targetServer.getServerUrl(), targetServer.getUserName(), targetServer.getUserPassword(), targetServer.getVolume(), sb.toString());

                                        }
                                    })
                                    .setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    })
                                    .show();
                        }
                    } else {
                        // A 200 status without the success prefix shows the response text as the
                        // failure reason.
                        new AlertDialog.Builder(MainActivity.this)
                                .setTitle("登録失敗")
                                .setMessage((String) map.get("RESPONSE"))
                                .setCancelable(false)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        touchEnabled = true;
                                    }
                                })
                                .show();
                    }
                } else {
                    // Any status other than "200" shows the status with the ERROR entry.
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle("送信失敗")
                            .setMessage(httpStatus + " : " + map.get("ERROR"))
                            .setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    touchEnabled = true;
                                }
                            })
                            .show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                progressDialog.dismiss();
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("異常終了")
                        .setMessage("登録処理に失敗しました。")
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                touchEnabled = true;
                            }
                        })
                        .show();
            }
        }
    };

    /**
     * Writes a picked image that had no file path into filePath as a full-quality JPEG, showing a
     * spinner while it runs.
     */
    public class GetGoogleDrivePictureAddTask extends AsyncTask<Bitmap, Void, Bitmap> {

        @Override
        public void onPreExecute() {
            progressDialog = new ProgressDialog(MainActivity.this);
            progressDialog.setTitle("処理中");
            progressDialog.setMessage("データ取得中．．．");
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }

        @Override
        protected Bitmap doInBackground(Bitmap... bitmaps) {

            // Reads the outer filePath at run time, which onActivityResult set just before
            // starting the task.
            File file = new File(filePath);
            boolean written = false;
            try (FileOutputStream out = new FileOutputStream(file)) {
                written = bitmaps[0].compress(Bitmap.CompressFormat.JPEG, 100, out);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // A copy that could not be written is removed, and null tells onPostExecute so.
            if (!written) {
                file.delete();
                return null;
            }

            // The scan makes the written copy visible to other apps.
            MediaScannerConnection.scanFile(MainActivity.this, new String[]{filePath},
                    new String[]{"image/jpeg"}, null);

            return bitmaps[0];
        }

        @Override
        public void onPostExecute(Bitmap bitmap) {

            progressDialog.dismiss();
            if (bitmap == null) {
                Toast.makeText(getApplicationContext(), "画像の保存に失敗しました", Toast.LENGTH_LONG).show();
                return;
            }
            addListData(filePath);
            saveImages();
            selectNumUpdate();
            picFilePaths += "," + filePath;
        }
    }
}
