/*
 * Shows the saved servers in a single-choice list and lets the user open the selected one in the
 * web, edit it, add a new one, or go back to the camera screen with its key. The list is rebuilt
 * from ServerManager on create and again on every resume. The remembered primary key pKey, first
 * read from the default SharedPreferences under "pKey", is then matched against that list to
 * re-check a row and load targetServer. touchEnabled guards against repeated taps: handlers clear
 * it before leaving the screen, and onResume sets it back.
 */
package jp.co.zendedex.photouploader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.zendedex.photouploader.server.Server;
import jp.co.zendedex.photouploader.server.ServerManager;

public class ServerActivity extends Activity{
    ServerAdapter adapter;
    private ListView server_list2;
    private Button button_s_web;
    private Button button_s_edit;
    private Button button_s_add;
    private TextView serverlist_empty;
    /**
     * Last list fetched from ServerManager; setInitSelect uses its indexes as list row positions,
     * so it relies on the list coming back in the order setServer used to build the rows.
     */
    private List<Server> serverlist_conmenu;
    /**
     * Primary key of the last selected server, with "" meaning none; setInitSelect calls equals on
     * it, so it is expected to be non-null.
     */
    private String pKey;
    private static final int REQUEST_MODIFY_SERVER = 102;
    private static final int REQUEST_ADD_SERVER = 101;
    /**
     * Full server record for the selected key; the web and edit handlers dereference it, relying
     * on a row having been selected first.
     */
    private Server targetServer;
    private TextView tab_button_s_web;
    private TextView tab_button_s_edit;
    /**
     * Cleared by handlers that start another screen or finish this one, and restored in onResume.
     */
    private boolean touchEnabled = true;
	private TextView tab_button_s;
	private TextView tab_button_cam;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.server_select);
        //コンポーネントの取得
        findViews();
        //リスナーの登録
        setListeners();

        // Must run before setInitSelect, which calls notifyDataSetChanged on the adapter that
        // setServer creates.
        setServer();
        //PreferenceManagerの取得
      	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        pKey = pref.getString("pKey", "");

        setInitSelect();
    }

    @Override
    protected void onResume() {
        super.onResume();
        //サーバーリストの取得
        setServer();
        //前回選択したリストを選択
        setInitSelect();
        // getCheckedItemPosition is negative when no row is checked, so web and edit stay disabled
        // and their tab labels grey until a server is chosen.
        if(server_list2.getCheckedItemPosition() < 0){
            button_s_web.setEnabled(false);
	        button_s_edit.setEnabled(false);
	        tab_button_s_web.setTextColor(Color.rgb(119, 119, 119));
	        tab_button_s_edit.setTextColor(Color.rgb(119, 119, 119));
        }else{
            button_s_web.setEnabled(true);
	        button_s_edit.setEnabled(true);
	        tab_button_s_web.setTextColor(Color.rgb(255, 0, 0));
	        tab_button_s_edit.setTextColor(Color.rgb(255, 0, 0));
        }
        // Re-enables taps after returning from the add or modify screen, whose launchers left the
        // flag cleared.
        touchEnabled = true;
    }

    protected void findViews() {
        server_list2 = (ListView) findViewById(R.id.server_list2);
        button_s_web = (Button) findViewById(R.id.button_s_web);
        button_s_edit = (Button) findViewById(R.id.button_s_edit);
        button_s_add = (Button) findViewById(R.id.button_s_add);
        serverlist_empty = (TextView) findViewById(R.id.serverlist_empty);

        tab_button_s_web = (TextView) findViewById(R.id.tab_button_s_web);
        tab_button_s_edit = (TextView) findViewById(R.id.tab_button_s_edit);

        tab_button_s= (TextView) findViewById(R.id.tab_button_s);
        tab_button_cam= (TextView) findViewById(R.id.tab_button_cam);

    }

    protected void setListeners() {
        server_list2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The flag is cleared and restored within this same handler, so it only blocks
                // re-entry while this block runs.
                if(touchEnabled){
                	//タッチを無効に
                    touchEnabled = false;

                    //Adapterのコール
                    adapter.notifyDataSetChanged();
                    //WEBボタンを有効に
                    button_s_web.setEnabled(true);
                    //編集ボタンを有効に
                    button_s_edit.setEnabled(true);
                    ListView lv = (ListView) parent;
                    //選択されたlistアイテムの取得
                    ServerBean item = (ServerBean) lv.getItemAtPosition(position);
                    //ターゲットサーバーの設定
                    setTargetServer(item.getPrimaryKey());
                    //選択されたlistアイテムのPrimaryKeyの取得
                    pKey = item.getPrimaryKey();
                    //タッチを有効に
                    touchEnabled = true;
                }
            }
        });
        button_s_web.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(touchEnabled){
                    // Uses the URL, user name, password and volume of targetServer, passing null
                    // as the last argument.
                    AppUtils.doSingleSignOn(ServerActivity.this, targetServer.getServerUrl(), targetServer.getUserName(),
                    				targetServer.getUserPassword(), targetServer.getVolume(), null);
                }
            }
        });
        button_s_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	if(touchEnabled){
            		//タッチを無効に
                    touchEnabled = false;
	                //サーバー設定画面の呼び出し
	                Intent intent = new Intent(getApplicationContext(),
	                        ModifyServerActivity.class);
	                //プライマリーキーの設定
	                intent.putExtra("primaryKey", targetServer.getPrimaryKey());
	                //intent発行
	                startActivityForResult(intent, REQUEST_MODIFY_SERVER);
            	}
            }
        });
        button_s_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (touchEnabled) {
                	//タッチを無効に
                    touchEnabled = false;
	                //サーバー設定画面の呼び出し
	                Intent intent = new Intent(getApplicationContext(),
	                        AddServerActivity.class);
	                //intent発行
	                startActivityForResult(intent, REQUEST_ADD_SERVER);
                }
            }
        });
    }

    /**
     * 「カメラ」クリック時の処理
     */
	public void Button_cam(View view){
		// Returns to the caller with the selected server's key under "primaryKey", or "" when no
		// row is checked, and finishes with no transition animation.
		if(touchEnabled){
			//イベント保護
			touchEnabled=false;
			//インテントの生成
			Intent intent = new Intent();
			//サーバーが選ばれていた場合、サーバーの設定情報を引き継ぐ
			if(server_list2.getCheckedItemPosition() >= 0){
				//サーバーの設定情報を引き継ぐ
				intent.putExtra("primaryKey", targetServer.getPrimaryKey());
			}else{
				//引き継ぎデータを空文字に設定
				intent.putExtra("primaryKey", "");
			}
			//発行
			setResult(RESULT_OK,intent);
			//画面終了
			finish();
			//アニメーションなし
			overridePendingTransition(0,0);
		}
    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only modify results are handled. On "delete", pKey and targetServer are cleared, so the
		// following onResume finds no key to re-select. On "rewrite", pKey is kept, and onResume
		// re-checks the same row and reloads the edited record.
		if(REQUEST_MODIFY_SERVER == requestCode){
			if(resultCode == RESULT_OK){
				//インテントデータの取得
	            String work = data.getStringExtra("work");
	            if("delete".equals(work)){
	            	//削除時
	            	pKey = "";	//初期化
					targetServer = null; //初期化
	            }else if("rewrite".equals(work)){
	            	//編集時
	            }
			}
		}
	}

    //ターゲットサーバーの設定
    protected void setTargetServer(String pkey) {
        // A new ServerManager is created on each call; the result is null-checked by no caller
        // shown.
        ServerManager servers = new ServerManager();
        targetServer = servers.getServer(this, pkey);
    }
    //サーバーリストの取得
    private void setServer() {
        // Copies only name and primary key into ServerBean rows, shows the empty message when
        // there are none, and replaces the adapter on every call.
        ServerManager servers = new ServerManager();
        serverlist_conmenu = servers.getServerList(this);
        List<ServerBean> sList = new ArrayList<ServerBean>();
        for (Server server : serverlist_conmenu) {
            ServerBean sb = new ServerBean();
            sb.setServerName(server.getServerName());
            sb.setPrimaryKey(server.getPrimaryKey());
            sList.add(sb);
        }
        //メッセージの表示・非表示
        if (sList.size() == 0) {
            //リスト消失時のメッセージ表示
            serverlist_empty.setVisibility(View.VISIBLE);
        } else {
            //リストが存在時のメッセージ非表示
            serverlist_empty.setVisibility(View.GONE);
        }
        //Adapterインスタンスの生成
        adapter = new ServerAdapter(getApplicationContext(), sList);
        //ListViewのAdapterのセット
        server_list2.setAdapter(adapter);
    }

    //前回選択をもとにリスト選択を行う。
    private void setInitSelect() {
        // With pKey "" nothing is checked. Otherwise the first server whose key equals pKey is
        // checked and loaded, and the loop stops there.
        if (!pKey.equals("")) {
            ServerManager servers = new ServerManager();
            //サーバーリストの取得
            serverlist_conmenu = servers.getServerList(this);
            //リスト選択の設定
            for (int i = 0; i < serverlist_conmenu.size(); i++) {
            	//サーバーリストのなかから前回選んだＰＫと同じＰＫのサーバを見つけて、ターゲットに入れる
                if (serverlist_conmenu.get(i).getPrimaryKey().equals(pKey)) {
                    // Row i is checked because the rows were built from getServerList in the same
                    // order as serverlist_conmenu.
                    server_list2.setItemChecked(i, true);
                    setTargetServer(serverlist_conmenu.get(i).getPrimaryKey());
                    break;
                }
            }
            //Adapterのコール
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Draws each server name in one line, shortened to the screen width, and colours the checked
     * row and the web/edit tab labels.
     */
    private class ServerAdapter extends ArrayAdapter<ServerBean> {

        private LayoutInflater mInflater;
        private TextView mServerName;
        public ServerAdapter(Context context, List<ServerBean> items) {
            super(context, 0, items);
            mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A recycled row is reused as is; only a new row is inflated from list_row.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_row, null);
            }
            ServerBean item = getItem(position);
            if (item != null) {
                // itemName
                mServerName = (TextView) convertView
                        .findViewById(R.id.row_server_name);
                mServerName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                mServerName.setTextColor(Color.BLACK);
                //サーバー名の取得
                String itemName = item.getServerName();
                //表示幅に収まらない場合は省略して表示する
                if (itemName != null) {
                	//単語の文字数
                    int maxCharNum = itemName.length();
                    //ディスプレイサイズの横幅を取得
                    DisplayMetrics dm = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(dm);
                    int scWidth = dm.widthPixels;
                    //表示幅計測用
                    Paint paint = new Paint();
                    // Gives the measuring paint the label's pixel text size, so measured widths
                    // match what the label draws.
                    paint.setTextSize(mServerName.getTextSize());
                    //文字数の幅の取得
                    float maxW = paint.measureText(itemName.substring(0, maxCharNum));
                    //終了条件：表示サイズ＜＝ディスプレイの横幅
            		while (scWidth < maxW) {
            			// Drops one character at a time until the prefix fits the full screen
            			// width. For example, with a 40-character name whose first 30 characters
            			// fit, the loop stops at 30, and the branch below shows 28 characters plus
            			// "...".
            			maxCharNum--;
            			//文字数の幅の再チェック
                        maxW = paint.measureText(itemName.substring(0, maxCharNum));
                    }
                    //すべての文字が表示できている時は文字のサイズ変更なし
            		if (maxCharNum == itemName.length()){
            			mServerName.setText(itemName);
            		//すべて表示できないとき、「・・・」で表示を行う
            		}else{
            			mServerName.setText(itemName.substring(0, maxCharNum-2) + "...");
            		}
                }

                ListView sList = (ListView) parent;
                // The checked row gets the orange background; every other row is set back to
                // white, which also resets recycled rows.
                if (sList.getCheckedItemPosition() == position) {
                	//選択項目の色を変える
                    convertView.setBackgroundColor(getResources().getColor(
                            R.color.orange));
                } else {
                	//未選択
                    convertView.setBackgroundColor(Color.WHITE);
                }
                //サーバーリストから対象が選ばれていた場合
                if (sList.getCheckedItemPosition() >= 0) {
                    // The tab labels are recoloured on every row drawn, keeping them in step with
                    // the selection after each notifyDataSetChanged.
                    tab_button_s_web.setTextColor(Color.rgb(255, 0, 0));
                    tab_button_s_edit.setTextColor(Color.rgb(255, 0, 0));
                }else{
                	//選択されなかった場合
                    tab_button_s_web.setTextColor(Color.rgb(119, 119, 119));
                    tab_button_s_edit.setTextColor(Color.rgb(119, 119, 119));
                }
            }
            return convertView;
        }
    }

    //Backkeyで画面を終了する
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // Back finishes without calling setResult, and no transition animation is shown; any other
        // key is reported as not handled.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            finish();
        	//アニメーションなし
    		overridePendingTransition(0,0);
            return true;
        }
        return false;
    };

    //ダイアログのアイコン
    public class DialogAdapter extends ArrayAdapter<ListItem> {

        private Context mContext = null;

        /**
         * Uses list_row_dialog rows and puts each item's toString text into app_name.
         */
        public DialogAdapter(Context context, ListItem[] objects) {
            super(context, R.layout.list_row_dialog, R.id.app_name, objects);
            mContext = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ListItem item = getItem(position);
            View view = super.getView(position, convertView, parent);
            TextView textView = (TextView) view.findViewById(R.id.app_name);
            // Places the item's icon to the left of its text.
            textView.setCompoundDrawablesWithIntrinsicBounds(item.icon, null, null, null);
            // Converts 5 dp to pixels with rounding; for example, density 1.5 gives 7.5 + 0.5 = 8
            // pixels.
            int dp5 = (int) (5 * mContext.getResources().getDisplayMetrics().density + 0.5f);
            textView.setCompoundDrawablePadding(dp5);
            return view;
        }
    }

    /**
     * Pairs a label with an icon; toString returns the label, which ArrayAdapter shows as the row
     * text.
     */
    private static class ListItem
    {
        private String text;
        private Drawable icon;

        private ListItem(String text, Drawable icon)
        {
            this.text = text;
            this.icon = icon;
        }

        @Override
        public String toString()
        {
            return text;
        }
    }
}
