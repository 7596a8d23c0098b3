/*
 * Collects a new destination's name, URL, user ID, password and volume from five text fields and
 * stores it through ServerManager with a fresh random primary key. A button tap runs doSave, which
 * first checks that no field is blank. If a field is blank, a dialog names the first one and the
 * screen stays open. Otherwise a dialog reports success or failure, and its OK button closes the
 * screen.
 */
package jp.co.zendedex.photouploader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import jp.co.zendedex.photouploader.server.Server;
import jp.co.zendedex.photouploader.server.ServerManager;

/**
 * 送信先追加画面のクラス
 *
 */
public class AddServerActivity extends Activity {

	/** レイアウト(送信先名、URL、ユーザーID、パスワード、ボリュームの順) */
	private EditText[] fields;

	/** 各入力欄の項目名 */
	private static final int[] LABELS = {R.string.server_name, R.string.server_url,
			R.string.user_id, R.string.user_password, R.string.volume};

	/**
	 * Guards against double taps: the first tap clears it, and only a failed validation sets it
	 * back, so a second save cannot start while the result dialog is showing.
	 */
	private boolean touchEnabled = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_server_add);

		// This order must match LABELS and the indexes used in doSave: 0 name, 1 URL, 2 user ID, 3
		// password, 4 volume.
		fields = new EditText[] {(EditText)findViewById(R.id.server_name), (EditText)findViewById(R.id.server_url),
				(EditText)findViewById(R.id.user_id), (EditText)findViewById(R.id.user_password),
				(EditText)findViewById(R.id.volume)};

		((Button)findViewById(R.id.add_server)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if ( !touchEnabled ) return;
				touchEnabled = false;
				doSave();
			}
		});
	}

	private void doSave() {
		// 空欄があれば最初の空欄の項目名で警告する
		for (int i = 0; i < fields.length; i++) {
			// Whitespace alone counts as blank. For example, a URL field of three spaces trims to
			// "" at index 1, so the message is built from LABELS[1] and nothing is stored.
			if ("".equals(fields[i].getText().toString().trim())) {
				new AlertDialog.Builder(this)
				.setTitle("確認")
				.setMessage(getResources().getString(LABELS[i]) + "を入力してください。")
				.setCancelable(false)
				.setPositiveButton("OK", null)
				.show();
				// Re-enables taps so the user can correct the field and press the button again.
				touchEnabled = true;
				return;
			}
		}

		Server server = new Server();
		// Only the name is trimmed; the URL, user ID, password and volume are kept exactly as
		// typed, including surrounding spaces.
		server.setServerName(fields[0].getText().toString().trim());
		server.setServerUrl(fields[1].getText().toString());
		server.setUserName(fields[2].getText().toString());
		server.setUserPassword(fields[3].getText().toString());
		server.setVolume(fields[4].getText().toString());
		// Each new entry gets a new UUID key, so two destinations with the same name still get
		// distinct keys.
		server.setPrimaryKey();

		String message = "送信先情報を登録しました。";
		// Any result other than ServerManager.SUCCESS is reported as a failure, and the screen
		// closes in both cases.
		if (new ServerManager().addServer(this, server) != ServerManager.SUCCESS) {
			message = "送信先情報の登録に失敗しました。";
		}
		new AlertDialog.Builder(this)
		.setTitle("確認")
		.setMessage(message)
		.setCancelable(false)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				// The screen finishes only after OK, so the result message stays visible until the
				// user acknowledges it.
				finish();
			}
		}).show();
	}
}
