/*
 * Shows one saved destination server for editing, loaded through ServerManager by the "primaryKey"
 * intent extra, and lets the user save changes, delete the server, or refill the form from a
 * scanned QR code. Save and delete report their outcome in a dialog. On success they return
 * RESULT_OK with a "work" extra that tells the caller what changed. Two flags are shared across
 * callbacks: touchEnabled blocks further button taps until the current action is settled, and
 * first makes the back key need two presses. Any text edit or a 7-second timer sets first back to
 * true. onCreate fills the fields before it attaches the listeners and watchers.
 */
package jp.co.zendedex.photouploader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import eu.livotov.zxscan.ZXScanHelper;

import jp.co.zendedex.photouploader.server.Server;
import jp.co.zendedex.photouploader.server.ServerManager;

/**
 * 送信先変更画面のクラス
 *
 */
public class ModifyServerActivity extends Activity {

	/** 戻るボタン2度押し判定フラグ */
	private boolean first;

	/**
	 * Key of the server being edited, read from the intent in setServer. It is passed unchanged to
	 * updateServer and deleteServer and echoed back in both result intents.
	 */
	private String primaryKey = "";

	/** レイアウト */
	private EditText server_name;
	private EditText server_url;
	private EditText user_id;
	private EditText user_password;
	private EditText volume;

	/** ボタン */
	private Button modify_server;
	private Button delete_server;
	private Button button_QR;

	/**
	 * Request code handed to ZXScanHelper.scan and matched in onActivityResult to recognise the
	 * scanner's reply.
	 */
	private static final int REQUEST_QR_CAMERA = 0x67;

	/**
	 * Set to false by the first tap on save, delete or QR so that further taps are ignored. It is
	 * set back to true by onResume, by a failed validation, or by answering "いいえ" to the delete
	 * prompt.
	 */
	private boolean touchEnabled = true;

	private LinearLayout server_modify;

	private ScrollView scrollView;

	/**
	 * Focus target used to pull focus off the edit fields when the user taps outside them.
	 */
	private TextView dummy;


	/** リスナー定義 */
	private TextWatcher server_name_watcher;
	private TextWatcher server_url_watcher;
	private TextWatcher user_id_watcher;
	private TextWatcher user_password_watcher;
	private TextWatcher volume_watcher;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_server_modify);

		findViews();

		// Fills the fields from the stored server. The watchers are attached later in
		// setListeners, so this initial text does not fire them.
		setServer();

		setTextWatcher();

		setListeners();

		first = true;

		// Puts the cursor after the prefilled text in each field, so typing appends to the value
		// instead of inserting at the start.
		server_name.setSelection(server_name.getText().toString().length());
		server_url.setSelection(server_url.getText().toString().length());
		user_id.setSelection(user_id.getText().toString().length());
		user_password.setSelection(user_password.getText().toString().length());
		volume.setSelection(volume.getText().toString().length());
	}

	@Override
	protected void onResume() {
		// onActivityResult runs before onResume when the scanner returns, so this re-enables the
		// buttons after the scan result has been handled.
		super.onResume();
		//QRカメラから戻ってきた時用
		touchEnabled = true;
	}

	protected void findViews(){

		server_name = (EditText)findViewById(R.id.server_name);
		server_url = (EditText)findViewById(R.id.server_url);
		user_id = (EditText)findViewById(R.id.user_id);
		user_password = (EditText)findViewById(R.id.user_password);
		volume = (EditText)findViewById(R.id.volume);

		modify_server = (Button)findViewById(R.id.modify_server);
		delete_server = (Button)findViewById(R.id.delete_server);
		button_QR = (Button)findViewById(R.id.qrbutton);

		server_modify = (LinearLayout)findViewById(R.id.server_modify_lLayout);
		scrollView = (ScrollView)findViewById(R.id.scrollView1);

		dummy = (TextView)findViewById(R.id.dummy);

	}

	protected void setServer() {
		Intent intent = getIntent();
		// The same key is reused by modifyServer and deleteServer and put into the result intents.
		primaryKey = intent.getStringExtra("primaryKey");

		Server server = new ServerManager().getServer(this, primaryKey);
		server_name.setText(server.getServerName());
		server_url.setText(server.getServerUrl());
		user_id.setText(server.getUserName());
		user_password.setText(server.getUserPassword());
		volume.setText(server.getVolume());
	}

	protected void setTextWatcher() {

		// Each watcher only sets first to true. Editing any field after one back press therefore
		// cancels the pending exit, and the next back press only shows the toast again.
		// beforeTextChanged does nothing in all five watchers.
		server_name_watcher = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				first = true;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {}

			@Override
			public void afterTextChanged(Editable s) {
				first = true;
				return;
			}
		};

		server_url_watcher = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				first = true;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {}

			@Override
			public void afterTextChanged(Editable s) {
				first = true;
				return;
			}
		};

		user_id_watcher = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				first = true;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
				return;
			}

			@Override
			public void afterTextChanged(Editable s) {
				first = true;
				return;
			}
		};

		user_password_watcher = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				first = true;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
				return;
			}

			@Override
			public void afterTextChanged(Editable s) {
				// 文字が入力されたときの処理
				first = true;
				return;
			}
		};

		volume_watcher = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				first = true;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
				return;
			}

			@Override
			public void afterTextChanged(Editable s) {
				first = true;
				return;
			}
		};
	}

	protected void setListeners() {
		modify_server.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Same guard on all three buttons: the first tap clears touchEnabled before
				// starting its action, so a fast second tap returns here.
				if ( !touchEnabled ) return;
				touchEnabled = false;
				doSave();
			}
		});

		delete_server.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if ( !touchEnabled ) return;
				touchEnabled = false;
				doDelete();
			}
		});

		button_QR.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if ( !touchEnabled ) return;
				touchEnabled = false;
				startQRCamera();
			}
		});

		// Tapping the blank area of the layout hides the keyboard and moves focus to the dummy
		// view, so no field stays focused.
		server_modify .setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){

				//キーボード非表示
				InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.hideSoftInputFromWindow(server_modify.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

				//フォーカス移動
				dummy.requestFocus();

			}
		});

		scrollView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if(event.getAction() == MotionEvent.ACTION_UP){
					// How long the finger was down, in milliseconds. A release within 100 ms
					// counts as a tap. Longer touches are drags or scrolls and leave the keyboard
					// alone.
					long tapTime = event.getEventTime() - event.getDownTime();

					if(tapTime <= 100){
				    	//キーボード非表示
						InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						inputMethodManager.hideSoftInputFromWindow(scrollView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

						//フォーカス移動
						dummy.requestFocus();

					}
				}
				// Returning false leaves the event unconsumed, so the ScrollView still scrolls
				// normally.
				return false;
			}
        });

		// Watchers are attached last so that the setText calls in setServer did not trigger them.
		server_name.addTextChangedListener(server_name_watcher);
		server_url.addTextChangedListener(server_url_watcher);
		user_id.addTextChangedListener(user_id_watcher);
		user_password.addTextChangedListener(user_password_watcher);
		volume.addTextChangedListener(volume_watcher);
	}

	private void doSave() {
		InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard using the decor view's token, whichever field has focus.
		inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

		if(validate()) {
			// validate re-enables touch when it fails. On either outcome of the update, the
			// activity finishes after the dialog.
			int ret = modifyServer(primaryKey);
			// Any value other than SUCCESS is treated as failure.
			if(ret == ServerManager.SUCCESS) {
				new AlertDialog.Builder(this)
				.setTitle("確認")
				.setMessage("送信先情報を変更しました。")
				.setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                		Intent intent = new Intent();
                		intent.putExtra("work", "rewrite");
                		intent.putExtra("primaryKey", primaryKey);
                		// Sends the raw field text, while modifyServer stores the name trimmed.
                		// For example, " A " is returned as " A " and saved as "A".
                		intent.putExtra("fileName", server_name.getText().toString());
                		setResult(RESULT_OK, intent);
                		finish();
                    }
                }).show();
			} else {
				new AlertDialog.Builder(this)
				.setTitle("確認")
				.setMessage("送信先情報の更新に失敗しました。")
				.setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                		// Finishes without setResult, so the caller gets RESULT_CANCELED and no
                		// extras.
                		finish();
                    }
                }).show();
			}
		}
	}

	private void doDelete() {

		InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

		// Asks for confirmation naming the server. Deletion happens only from the "はい" button.
		new AlertDialog.Builder(this)
		.setTitle("確認")
		.setMessage("「" + server_name.getText().toString() + "」を削除します。\nよろしいですか？")
		.setCancelable(false)
        .setPositiveButton("はい", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
    			// On success, the caller gets "work"="delete" and the key. On failure, the
    			// activity finishes with no result set.
    			int ret = deleteServer(primaryKey);
    			if(ret == ServerManager.SUCCESS) {
    				new AlertDialog.Builder(ModifyServerActivity.this)
					.setTitle("確認")
					.setMessage("送信先情報を削除しました。")
					.setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                    		Intent intent = new Intent();
                    		intent.putExtra("work", "delete");
                    		intent.putExtra("primaryKey", primaryKey);
                    		setResult(RESULT_OK, intent);
                    		finish();
                        }
                    }).show();
    			} else {
    				new AlertDialog.Builder(ModifyServerActivity.this)
					.setTitle("確認")
					.setMessage("送信先情報の削除に失敗しました。")
					.setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                    		finish();
                        }
                    }).show();
    			}
            }
        })
        .setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                // Cancelling is the only path where the screen stays open after delete, so the
                // buttons must be re-enabled here.
                touchEnabled = true;
            }
        })
		.show();
	}

	/**
	 * 送信先情報更新処理
	 * @param primaryKey
	 */
	private int modifyServer(String primaryKey) {
		// Builds a fresh Server from the field values. Only the name is trimmed; the URL, user,
		// password and volume are stored exactly as typed.
		Server server = new Server();

		server.setServerName(server_name.getText().toString().trim());
		server.setServerUrl(server_url.getText().toString());
		server.setUserName(user_id.getText().toString());
		server.setUserPassword(user_password.getText().toString());
		server.setVolume(volume.getText().toString());
		server.setPrimaryKey(primaryKey);

		// The returned code is compared with ServerManager.SUCCESS by doSave.
		return new ServerManager().updateServer(this, server);
	}

	/**
	 * 送信先情報削除処理
	 * @param primaryKey
	 */
	private int deleteServer(String primaryKey) {
		return new ServerManager().deleteServer(this, primaryKey);
	}

	/**
	 * Checks the fields in screen order and stops at the first one that is empty after trimming.
	 * Only one alert appears per attempt, for example for the URL when the name is filled and the
	 * URL holds only spaces. Each failure re-enables touch because no save follows.
	 */
	private boolean validate() {
		if("".equals(server_name.getText().toString().trim())) {
			validateAlert(this.getResources().getString(R.string.server_name) + "を入力してください。");
			touchEnabled = true;
			return false;
		}
		if("".equals(server_url.getText().toString().trim())) {
			validateAlert(this.getResources().getString(R.string.server_url) + "を入力してください。");
			touchEnabled = true;
			return false;
		}
		if("".equals(user_id.getText().toString().trim())) {
			validateAlert(this.getResources().getString(R.string.user_id) + "を入力してください。");
			touchEnabled = true;
			return false;
		}
		if("".equals(user_password.getText().toString().trim())) {
			validateAlert(this.getResources().getString(R.string.user_password) + "を入力してください。");
			touchEnabled = true;
			return false;
		}
		if("".equals(volume.getText().toString().trim())) {
			validateAlert(this.getResources().getString(R.string.volume) + "を入力してください。");
			touchEnabled = true;
			return false;
		}
		return true;
	}

	/**
	 * Plain OK dialog that only closes itself. The activity stays open so the user can correct the
	 * field.
	 */
	protected void validateAlert(final String msg) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage(msg)
		.setTitle("確認")
		.setCancelable(false)
        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
		AlertDialog alert = dialog.create();
		alert.show();
	}

	public void startQRCamera() {
		// Uses an installed external scanner app when one exists; otherwise it scans in-app with
		// the custom layout, sound off and vibration on.
		ZXScanHelper.setUseExternalApplicationIfAvailable(true);
		ZXScanHelper.setCustomScanLayout(R.layout.activity_qrcamera);
		ZXScanHelper.setBlockCameraRotation(true);
		ZXScanHelper.setPlaySoundOnRead(false);
		ZXScanHelper.setVibrateOnRead(true);
		ZXScanHelper.scan(this, REQUEST_QR_CAMERA);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Cancelled scans and other request codes are ignored.
		if(REQUEST_QR_CAMERA == requestCode && resultCode == Activity.RESULT_OK) {
			String scannedCode = ZXScanHelper.getScannedCode(intent);
			String info = "";
			Server server = null;

			// Only text with the "photouploader:" prefix is parsed. getServer returns null for
			// text it cannot turn into a server, which shows the invalid-code toast.
			if(scannedCode.startsWith("photouploader:")) {
				server = new ServerManager().getServer(scannedCode);
				if(null == server) {
					info = "不正なQRコードです";
				} else {
					info = "送信先設定を読み込みました";
				}
			} else {
				info = this.getResources().getString(R.string.app_name) + "形式ではありません";
			}
			// One toast always reports the outcome before any fields change.
			Toast.makeText(getBaseContext(), info, Toast.LENGTH_LONG).show();

			if(null != server) {
				// In regist mode the scanned values overwrite all five fields, firing the
				// watchers. Otherwise the raw scanned text goes to MainActivity as "qr_text".
				if(server.isRegistMode()) {
					server_name.setText(server.getServerName());
					server_url.setText(server.getServerUrl());
					user_id.setText(server.getUserName());
					user_password.setText(server.getUserPassword());
					volume.setText(server.getVolume());
				} else {
					Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
					// FLAG_ACTIVITY_CLEAR_TOP finishes the activities above an existing
					// MainActivity in the task, including this screen.
					mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					mainIntent.putExtra("qr_text", ZXScanHelper.getScannedCode(intent));
					startActivity(mainIntent);
				}
			}
		}
	}

	//戻るを2度押して終了
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first back press skips super.onKeyDown, so the default back handling does not run
        // and the screen stays open. While first is false, back goes to the superclass and closes
        // the screen. Other keys always go to the superclass.
        if(first && keyCode == KeyEvent.KEYCODE_BACK){

            //次回の戻るで終了できるようにする
            first = false;

            //firstを再度trueに変更するメソッドの呼び出し
            firstReset();

            //トースト表示
            Toast.makeText(getApplicationContext(),"再度戻るをタップで終了します",Toast.LENGTH_SHORT).show();

            //戻るボタン処理終了
            return false;
        }

        //super.onKeyDown(keyCode, event)を返す
        return super.onKeyDown(keyCode, event);
	}
	//firstを7秒後にtrueに変更するメソッド
    public void firstReset() {
    	//インスタンス生成
        Handler handler = new Handler();

        //7秒後にpostで処理を実現
        handler.postDelayed(new Runnable() {
            // Runs on the thread that created the Handler, here the main thread, since onKeyDown
            // calls firstReset. Earlier timers are not cancelled, so each resets first 7 seconds
            // after its own press.
            public void run() {
            	first = true;
            }
        }, 7000);
    }
}
