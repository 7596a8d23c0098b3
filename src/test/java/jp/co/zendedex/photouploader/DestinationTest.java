/*
 * Robolectric tests of the destination screens reached from the main screen. They cover choosing,
 * adding, editing and deleting a destination, leaving the edit form with two back presses, reading
 * destinations from QR codes, and keying older stored entries on first start. Each test starts a
 * fresh MainActivity and stores destinations directly through ServerManager. It then walks the
 * screens as a user would: each next activity is started from the caller's recorded intent, and
 * results are handed back with returnResult. openEditor sets the shared servers field, so it must
 * run before a test returns to the list screen.
 */
package jp.co.zendedex.photouploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import jp.co.zendedex.photouploader.server.Server;
import jp.co.zendedex.photouploader.server.ServerManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DestinationTest extends AppTestBase {

    /**
     * Built fresh before each test; building it also runs the main screen's start-up code.
     */
    private MainActivity main;
    /**
     * Set only by openEditor: the list screen that lies underneath the editor.
     */
    private ServerActivity servers;

    @Before
    public void firstStart() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Idles the main looper first so that pending list updates are applied before the rows are
     * read.
     */
    private static ListView list(ServerActivity servers) {
        shadowOf(Looper.getMainLooper()).idle();
        return servers.findViewById(R.id.server_list2);
    }

    private static String rowName(ServerActivity servers, int row) {
        return ((ServerBean) list(servers).getItemAtPosition(row)).getServerName();
    }

    private ServerActivity openServers() {
        main.Button_s(null);
        return started(main, ServerActivity.class);
    }

    /**
     * Checks the given row by a tap, as a user would, before any button that needs a selection.
     */
    private ServerActivity openServersWithCheckedRow(int row) {
        ServerActivity servers = openServers();
        shadowOf(list(servers)).performItemClick(row);
        return servers;
    }

    /** Stores a destination, checks its row and opens it with the edit button. */
    private ModifyServerActivity openEditor() {
        storeServer(context, "本社", "http://127.0.0.1/a/up");
        servers = openServersWithCheckedRow(0);
        servers.findViewById(R.id.button_s_edit).performClick();
        return started(servers, ModifyServerActivity.class);
    }

    /**
     * Brings a paused screen back to the foreground by clearing its finishing flag and calling
     * onResume. The list then shows data changed by the screen above it.
     */
    private static void resume(Activity activity) {
        shadowOf(activity).resetIsFinishing();
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void choosesDestinationAndRemembersIt() {
        ServerActivity servers = openServers();
        // With no destinations stored, the empty-list notice is visible.
        assertEquals(View.VISIBLE, servers.findViewById(R.id.serverlist_empty).getVisibility());
        // Closes this list screen with a cancel result before any destinations are stored.
        returnResult(main, Activity.RESULT_CANCELED, null);

        storeServer(context, "本社", "http://127.0.0.1/a/up");
        Server branch = storeServer(context, "支社", "http://127.0.0.1/b/up");
        servers = openServersWithCheckedRow(1);
        ListView list = list(servers);
        assertEquals("支社", rowName(servers, 1));
        // The checked row is drawn orange and the other row white. Once a row is checked, the web
        // button is enabled and the edit tab's text turns red.
        assertEquals(servers.getResources().getColor(R.color.orange), ((ColorDrawable) list.getChildAt(1).getBackground()).getColor());
        assertEquals(Color.WHITE, ((ColorDrawable) list.getChildAt(0).getBackground()).getColor());
        assertTrue(servers.findViewById(R.id.button_s_web).isEnabled());
        assertEquals(Color.rgb(255, 0, 0), ((TextView) servers.findViewById(R.id.tab_button_s_edit)).getCurrentTextColor());

        servers.Button_cam(null);
        returnResult(main, shadowOf(servers).getResultCode(), shadowOf(servers).getResultIntent());
        assertEquals("支社", text(main, R.id.editText_sendserver));
        // The chosen key is saved under pKey in the default preferences, so the next opening
        // checks row 1 again.
        assertEquals(branch.getPrimaryKey(), PreferenceManager.getDefaultSharedPreferences(main).getString("pKey", ""));

        servers = openServers();
        assertEquals(1, list(servers).getCheckedItemPosition());
        // With no row checked, the camera button returns an empty primaryKey and the main screen
        // clears the destination name.
        list(servers).clearChoices();
        servers.Button_cam(null);
        assertEquals("", shadowOf(servers).getResultIntent().getStringExtra("primaryKey"));
        returnResult(main, shadowOf(servers).getResultCode(), shadowOf(servers).getResultIntent());
        assertEquals("", text(main, R.id.editText_sendserver));
    }

    @Test
    public void addsDestinationAfterValidation() {
        storeServer(context, "本社", "http://127.0.0.1/a/up");
        ServerActivity servers = openServers();
        servers.findViewById(R.id.button_s_add).performClick();
        AddServerActivity add = started(servers, AddServerActivity.class);
        type(add, R.id.server_name, "新規");
        // Three spaces count as blank, so the first empty field reported is the URL and the stored
        // list still has one entry.
        type(add, R.id.server_url, "   ");
        add.findViewById(R.id.add_server).performClick();
        assertEquals("URLを入力してください。", message(dialog()));
        assertEquals(1, new ServerManager().getServerList(context).size());

        type(add, R.id.server_url, "http://127.0.0.1/c/up");
        type(add, R.id.user_id, "u");
        type(add, R.id.user_password, "p");
        type(add, R.id.volume, "v");
        add.findViewById(R.id.add_server).performClick();
        // Confirming the success dialog closes the add screen.
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(add.isFinishing());

        resume(servers);
        // The new entry shows up after the existing one, at row 1.
        assertEquals("新規", rowName(servers, 1));
        Server stored = new ServerManager().getServerList(context).get(1);
        assertEquals("http://127.0.0.1/c/up", stored.getServerUrl());
        assertEquals("v", stored.getVolume());
    }

    @Test
    public void editsDestination() {
        ModifyServerActivity modify = openEditor();
        assertEquals("http://127.0.0.1/a/up", text(modify, R.id.server_url));
        assertEquals("user", text(modify, R.id.user_id));

        // An emptied volume is refused, and the stored volume stays vol1.
        type(modify, R.id.volume, "");
        modify.findViewById(R.id.modify_server).performClick();
        assertEquals("ボリュームを入力してください。", message(dialog()));
        assertEquals("vol1", new ServerManager().getServerList(context).get(0).getVolume());

        type(modify, R.id.volume, "vol2");
        // The spaces around the name are trimmed on save, so 東京本社 is stored.
        type(modify, R.id.server_name, "  東京本社 ");
        modify.findViewById(R.id.modify_server).performClick();
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        // The editor's result marks the change with work set to rewrite.
        assertEquals("rewrite", shadowOf(modify).getResultIntent().getStringExtra("work"));
        Server stored = new ServerManager().getServerList(context).get(0);
        assertEquals("東京本社", stored.getServerName());
        assertEquals("vol2", stored.getVolume());
        resume(servers);
        assertEquals("東京本社", rowName(servers, 0));
    }

    @Test
    public void backTwiceLeavesTheForm() {
        ModifyServerActivity modify = openEditor();
        // The first back press only shows a toast and keeps the form open; the second press closes
        // it.
        pressBack(modify);
        assertEquals("再度戻るをタップで終了します", ShadowToast.getTextOfLatestToast());
        assertFalse(modify.isFinishing());
        pressBack(modify);
        assertTrue(modify.isFinishing());
    }

    private static void pressBack(Activity activity) {
        // Both the down and the up event are sent, so the key is seen whichever of them the screen
        // handles.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void deletesDestinationOnlyWhenConfirmed() {
        ModifyServerActivity modify = openEditor();
        modify.findViewById(R.id.delete_server).performClick();
        AlertDialog confirm = dialog();
        // The confirmation names the destination, and the negative button keeps it.
        assertEquals("「本社」を削除します。\nよろしいですか？", message(confirm));
        click(confirm, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, new ServerManager().getServerList(context).size());

        modify.findViewById(R.id.delete_server).performClick();
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        // The first OK confirms the delete; the second closes the dialog that reports the result.
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(new ServerManager().getServerList(context).isEmpty());
        // Hands the editor's result to the list screen. The list then has no rows and no checked
        // row, and its edit button is disabled.
        returnResult(servers, shadowOf(modify).getResultCode(), shadowOf(modify).getResultIntent());
        assertEquals(0, list(servers).getCount());
        assertEquals(-1, list(servers).getCheckedItemPosition());
        assertFalse(servers.findViewById(R.id.button_s_edit).isEnabled());
    }

    /**
     * Opens the editor and taps the QR button, which starts the ZXing scan intent. The given text
     * then comes back as SCAN_RESULT.
     */
    private ModifyServerActivity scan(String code) {
        ModifyServerActivity modify = openEditor();
        modify.findViewById(R.id.qrbutton).performClick();
        assertEquals("com.google.zxing.client.android.SCAN", shadowOf(modify).peekNextStartedActivityForResult().intent.getAction());
        returnResult(modify, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
        return modify;
    }

    @Test
    public void registrationQrCodeFillsTheFormAndIsSaved() {
        // A code of five parts joined by YYY_YYY fills the form with the URL, user, password,
        // volume and name, and saving stores those values.
        ModifyServerActivity modify = scan("photouploader:http://127.0.0.1/q/upYYY_YYYquserYYY_YYYqpassYYY_YYYqvolYYY_YYYQR先");
        assertEquals("QR先", text(modify, R.id.server_name));
        assertEquals("qpass", text(modify, R.id.user_password));
        modify.findViewById(R.id.modify_server).performClick();
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        Server stored = new ServerManager().getServerList(context).get(0);
        assertEquals("http://127.0.0.1/q/up", stored.getServerUrl());
        assertEquals("qvol", stored.getVolume());
    }

    @Test
    public void autoSettingQrCodeStartsTheMainScreenFixedToIt() {
        // A code of four parts joined by XXX_XXX starts a new main screen. It carries the text as
        // qr_text, fixes the destination and disables the send-to button.
        String code = "photouploader:http://127.0.0.1/q/upXXX_XXXquserXXX_XXXqpassXXX_XXXqvol";
        ModifyServerActivity modify = scan(code);
        assertEquals("送信先設定を読み込みました", ShadowToast.getTextOfLatestToast());
        MainActivity auto = started(modify, MainActivity.class);
        assertEquals(code, auto.getIntent().getStringExtra("qr_text"));
        assertEquals("送信先自動設定", text(auto, R.id.editText_sendserver));
        assertEquals("まとめて登録", text(auto, R.id.editText_registunit));
        assertFalse(auto.findViewById(R.id.button_s).isEnabled());
    }

    @Test
    public void foreignAndUnreadableQrCodesAreRefused() {
        // Text without the photouploader: prefix is refused with one toast. A prefixed text of
        // only two parts gets another toast. Neither starts a screen or changes the form.
        ModifyServerActivity modify = scan("https://example.com/");
        assertEquals("PhotoUploader形式ではありません", ShadowToast.getTextOfLatestToast());
        modify.findViewById(R.id.qrbutton).performClick();
        returnResult(modify, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "photouploader:http://hXXX_XXXu"));
        assertEquals("不正なQRコードです", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(modify).getNextStartedActivity());
        assertEquals("本社", text(modify, R.id.server_name));
    }

    @Test
    public void firstStartKeysDestinationsSavedInTheOlderForm() {
        // Entries are stored under their names in the serverlist file, each with its fields joined
        // into one string, and without a primary key.
        context.getSharedPreferences("serverlist", 0).edit()
                .putString("旧本社", "旧本社XXX_XXXhttp://127.0.0.1/a/upXXX_XXXuXXX_XXXpXXX_XXXv")
                .putString("旧支社", "旧支社XXX_XXXhttp://127.0.0.1/b/upXXX_XXXuXXX_XXXpXXX_XXXv").commit();
        // Clearing the default preferences makes the next MainActivity start a first start again,
        // so the stored entries are converted.
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();

        List<Server> servers = new ServerManager().getServerList(context);
        assertEquals(2, servers.size());
        // After the conversion the name-keyed entries are gone, and each entry has its own primary
        // key.
        assertNull(context.getSharedPreferences("serverlist", 0).getString("旧本社", null));
        assertFalse(servers.get(0).getPrimaryKey().equals(servers.get(1).getPrimaryKey()));
        ServerActivity list = openServers();
        assertEquals(2, list(list).getCount());
        // Both converted entries are listed; only the name prefix of row 0 is checked, not which
        // of the two it is.
        assertTrue(rowName(list, 0).startsWith("旧"));
    }
}
