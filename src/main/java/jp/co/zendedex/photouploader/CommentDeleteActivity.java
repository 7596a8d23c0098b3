/*
 * Screen that lists the saved images with their comments and lets the user delete entries.
 * onResume reads the JSON stored under the "jsonImages" preference into listDatas and binds it
 * through ListAdapter. Each delete removes a row from listDatas and rewrites the whole preference
 * through saveImages, so storage follows the screen after every deletion. Thumbnails come from the
 * shared MainActivity.mMemoryCache or are decoded at reduced size by makeBitmap. The touchEnabled
 * flag lets one tap act at a time: it is cleared when an action starts and set again after a
 * delete or when the screen resumes.
 */
package jp.co.zendedex.photouploader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentDeleteActivity extends Activity {

    private Button   button_complete;
    private TextView image_select_empty;
    private ListData listData;

    private String[]       imagePaths;
    private String[]       comments;
    private ListView       listView;
    private ListAdapter    listAdapter;

    /**
     * Backing list shared by the adapter and the delete handlers; ListAdapter reads it directly
     * for its count and items.
     */
    private List<ListData>  listDatas;

    private boolean firstTime = true;
    /**
     * Handlers act only while this is true and set it false first, so a double tap cannot start
     * two transitions or deletions. onResume sets it back, for example after returning from
     * PhotoDisplayActivity.
     */
    private boolean touchEnabled = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        //ArrayList<ListData> の初期化
        listDatas  = new ArrayList<ListData>();

        //レイアウトデータの呼び出し
        setContentView(R.layout.activity_comment_delete);

        findViews();
        setListener();
    }

    //各アクティビティ遷移時にonResume()が呼ばれるので
    //ListItemのデータの更新、listAdapterの更新を行う。
    @Override
    protected void onResume(){
        super.onResume();

        //ListData ArrayList の初期化
        listDatas.clear();

        // listDatas was cleared above because onResume runs on every return, and the rows are
        // rebuilt from storage each time. The default "{}" means nothing was saved. Any other
        // value needs an "images" array of objects with "imagepath" and "comment" strings, the
        // form saveImages writes.
        String json_result = PreferenceManager.getDefaultSharedPreferences(this).getString("jsonImages", "{}");

        if (json_result.equals("{}")) {
            imagePaths = new String[0];
            comments   = new String[0];
        }
        else {
            try {
                JSONObject jsons = new JSONObject(json_result);
                JSONArray jsonary = jsons.getJSONArray("images");
                imagePaths = new String[jsonary.length()];
                comments   = new String[jsonary.length()];
                for (int i = 0; i < jsonary.length(); i++) {
                    JSONObject json = jsonary.getJSONObject(i);
                    imagePaths[i] = json.getString("imagepath");
                    comments[i]   = json.getString("comment");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        //読み込んだデータをArrayListに追加
        for (int i = 0; i < imagePaths.length; i++) {
            listData = new ListData();
            listData.setListData(imagePaths[i], comments[i]);
            listDatas.add(listData);
        }

        /* イメージ、コメント部分のリストの作成 */
        listAdapter = new ListAdapter(this, 0, listDatas);
        listView.setAdapter(listAdapter);
        listAdapter.notifyDataSetChanged();

        // With no rows, the list is hidden and the empty-state text is shown instead.
        if(listDatas.size() == 0) {
            listView.setVisibility(View.GONE);
            image_select_empty.setVisibility(View.VISIBLE);
        }

        if(firstTime) {
            firstTime = false;
        }

        touchEnabled = true;
    }

    //各Viewの索引。
    public void findViews() {
        listView = (ListView)findViewById(R.id.listView);
        image_select_empty = (TextView)findViewById(R.id.image_select_empty);
        button_complete = (Button)findViewById(R.id.button_complete);
    }

    public void setListener() {
        button_complete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(touchEnabled) {
                    touchEnabled = false;
                    backToImageSelect();
                }
            }
        });
    }

    //撮影ボタン
    public void Button_cam(View v){
        // Behaves like the complete button; the View parameter lets it serve as a layout click
        // handler.
        if(touchEnabled) {
            touchEnabled = false;
            backToImageSelect();
        }
    }

    //ImageSelectActivityへ移動
    public void backToImageSelect() {
        // The result carries RESULT_OK and no extras. overridePendingTransition(0, 0) after finish
        // suppresses the closing animation.
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        finish();
        overridePendingTransition(0, 0);
    }

    public void saveImages() {
        // Builds the JSON by hand. JSONObject.quote wraps and escapes each value so that onResume
        // can parse it back. Commas go only between objects, so two entries give
        // {"images":[{...},{...}]}. An empty list gives {"images":[]}, which onResume parses into
        // zero rows instead of taking the "{}" shortcut.
        String json = "{\"images\":[";
        for (int i = 0; i < listDatas.size(); i++) {
            json += "{\"imagepath\":";
            json += JSONObject.quote(listDatas.get(i).getImagePath());
            json += ",\"comment\":";
            json += JSONObject.quote(listDatas.get(i).getComment());
            json += "}";
            if (i != listDatas.size() - 1) {
                json += ",";
            }
        }
        json += "]}";

        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the next onResume already reads the new value.
        PreferenceManager.getDefaultSharedPreferences(this)
            .edit().putString("jsonImages", json).apply();
    }

    public class ListAdapter extends ArrayAdapter<ListData>{
        private LayoutInflater layoutInflater;

        //複数行のアイテム数の取得
        @Override
        public int getCount(){
            // Count and items come straight from listDatas, so removing from that list and calling
            // notifyDataSetChanged is enough to refresh the rows.
            return listDatas.size();
        }

        //引数の位置から行オブジェクトを取得
        @Override
        public ListData getItem(int position){
            return listDatas.get(position);
        }

        //コンストラクタ
        public ListAdapter(Context context, int resource, List<ListData> list){
            super(context, resource, list);
            layoutInflater = (LayoutInflater)context.getSystemService(LAYOUT_INFLATER_SERVICE);
        }

        //行オブジェクトを参照して行単位のView[LinearLayout]オブジェクトを生成
        @Override
        public View getView(final int position, View convertView, ViewGroup parent){
            ListData listData = getItem(position);
            final String path = listData.getImagePath();

            //再利用のviewを一時的に保持する変数
            View view = convertView;

            //再利用できるViewがない場合は生成する
            if(view == null){
                // A recycled convertView is reused as it is; every part of the row is set again
                // below, so stale content from another row is overwritten.
                view = layoutInflater.inflate(R.layout.list_row_deleteactivity, null);
            }

            if(listData != null){
                //イメージ部の画像パスをBitmapに変換、Viewに表示
                ImageView imageMain = (ImageView)view.findViewById(R.id.image_main);
                // Shows a cached thumbnail when there is one, otherwise decodes a reduced copy of
                // the file.
                loadBitmap(listData.getImagePath(), imageMain);

                imageMain.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(touchEnabled) {
                            touchEnabled = false;
                            // Opens the full-size picture. touchEnabled stays false until onResume
                            // runs on return.
                            Intent photoDisplayIntent = new Intent(getApplicationContext(),PhotoDisplayActivity.class);
                            photoDisplayIntent.putExtra("filepath",path);
                            startActivity(photoDisplayIntent);
                            overridePendingTransition(R.anim.feedin, R.anim.feedout);
                        }
                    }
                });

                //コメント部の設定
                ((TextView)view.findViewById(R.id.comment_main)).setText(listData.getComment());

                //削除ボタンリスナーの設定
                ((Button)view.findViewById(R.id.column_delete)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(touchEnabled) {
                            touchEnabled = false;
                            //listDatasから削除
                            listDatas.remove(position);
                            // The removed position is the one captured when this row was bound.
                            // notifyDataSetChanged rebinds the rows, so each listener gets its
                            // current position again.
                            listAdapter.notifyDataSetChanged();

                            if(listDatas.size() == 0) {
                                listView.setVisibility(View.GONE);
                                image_select_empty.setVisibility(View.VISIBLE);
                            }

                            // Storage is rewritten from the remaining rows right away, so the
                            // deletion persists even if the screen closes next.
                            saveImages();
                            touchEnabled = true;
                        }
                    }
                });

                ImageView imageView = (ImageView)view.findViewById(R.id.image_main);
                TextView commentMain = (TextView)view.findViewById(R.id.comment_main);
                Button columnDelete = (Button)view.findViewById(R.id.column_delete);

                imageView.setVisibility(View.VISIBLE);
                commentMain.setVisibility(View.VISIBLE);
                columnDelete.setVisibility(View.VISIBLE);
            }
            else{
                //イメージ部を非表示に
                ImageView imageMain = (ImageView)view.findViewById(R.id.image_main);

                //コメント部を非表示に
                TextView commentMain = (TextView)view.findViewById(R.id.comment_main);

                //削除ボタンを非表示に
                Button columnDelete = (Button)view.findViewById(R.id.column_delete);

                // A row without data hides its image, comment and delete button.
                imageMain.setVisibility(View.GONE);
                commentMain.setVisibility(View.GONE);
                columnDelete.setVisibility(View.GONE);
            }

            return view;
        }
    }

    //メモリキャッシュにbitmapが保存されているかチェック、されていないなら保存する
    public void addBitmapToMemoryCache(String key, Bitmap bitmap){
        // The cache is shared through MainActivity.mMemoryCache and keyed by file path. An
        // existing entry is never replaced, and a file that could not be decoded is not cached.
        if(bitmap != null && getBitmapFromMemCache(key) == null){
            MainActivity.mMemoryCache.put(key, bitmap);
        }
    }

    //メモリキャッシュからbitmapを取得する。
    public Bitmap getBitmapFromMemCache(String key){
        return MainActivity.mMemoryCache.get(key);
    }

    //画像をBitmapに変換してメモリキャッシュに保存する
    public class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap>{
        @Override
        protected Bitmap doInBackground(String... params){
            // Decodes on the worker thread and only fills the cache; the returned bitmap is not
            // set on any view.
            Bitmap bitmap = makeBitmap(params[0]);
            addBitmapToMemoryCache(params[0], bitmap);
            return bitmap;
        }
    }

    public void loadBitmap(String path,ImageView imageMain) {
        final Bitmap bitmap = getBitmapFromMemCache(path);
        if (bitmap != null) {
            imageMain.setImageBitmap(bitmap);
        } else {
            // On a cache miss, the thumbnail is decoded synchronously for this row. A background
            // task decodes the same file again to store it in the cache for later binds.
            imageMain.setImageBitmap(makeBitmap(path));
            new BitmapWorkerTask().execute(path);
        }
    }

    //ImageViewの大きさに合わせて、画像をメモリ上で縮小させる。
    public Bitmap makeBitmap(String imagePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions into outWidth and outHeight, without allocating
        // pixels.
        options.inJustDecodeBounds = true;
        //オプションの属性だけ呼び出す
        BitmapFactory.decodeFile(imagePath, options);
        //imageviewに合わせて画像を縮小させる。
        float sampleSize = Math.max((float) (options.outWidth / 270),(float) (options.outHeight / 270));
        options.inJustDecodeBounds = false;
        // sampleSize comes from integer divisions done before the float cast: a 4000×3000 image
        // gives max(14, 11) = 14, and the decoder rounds that down to a power of two, 8. Images
        // under 270 pixels on both sides give 0, which BitmapFactory treats as 1.
        options.inSampleSize = (int) sampleSize;
        //メモリ不足時に破棄可能なBitmapとして読み込む
        options.inPurgeable = true;
        //1ピクセルあたり2バイトのRGB_565で読み込む
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
        return bitmap;
    }

    //戻るボタンの挙動
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;

        switch (keyCode) {
            // Back finishes without the closing animation and reports the key as handled; no
            // result is set, so the caller receives RESULT_CANCELED. Other keys return false so
            // the default handling runs.
            case KeyEvent.KEYCODE_BACK:
                finish();
                overridePendingTransition(0, 0);

                break;
            default:
                result = false;

                break;
        }

        return result;
    }

}
