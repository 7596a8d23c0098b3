/*
 * Runs the main screen's upload against a local PhotoServer that knows the accounts in the map
 * given to it, and reads what arrived back through uploads(). Destinations are stored with
 * storeServer and adjusted through ServerManager before the screen selects one. Locations are fed
 * through Robolectric's shadow LocationManager, and dialogs are answered in order with click. The
 * send helper follows the confirm, progress and answer dialogs of one upload, while opened follows
 * what an action leads to: a browser launch or a dialog. Further tests cover the destination
 * list's web button, which needs a browser in the shadow package manager, and starting the app
 * from a photouploader: link.
 */
package jp.co.zendedex.photouploader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import jp.co.zendedex.photouploader.server.Server;
import jp.co.zendedex.photouploader.server.ServerManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import photoserver.PhotoServer;

@RunWith(RobolectricTestRunner.class)
public class UploadTest extends AppTestBase {

    private PhotoServer server;
    private LocationManager locationManager;
    private String url;

    @Before
    public void startServer() throws Exception {
        // The server knows two accounts, and the failure tests rely on any other password being
        // refused.
        server = new PhotoServer(0, Map.of("user", "secret", "山田", "秘密"));
        // The URL is built from the port the server reports, with the upload action under the
        // /photo container.
        url = "http://127.0.0.1:" + server.port() + "/photo/upload";
        locationManager = (LocationManager) context.getSystemService(LocationManager.class);
        // Both providers are enabled so the start-up warning about disabled location stays away;
        // the test that turns GPS off expects that warning.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    @After
    public void stopServer() {
        // Stopping after each test frees the port; one test also stops the server early to make it
        // unreachable.
        server.stop();
    }

    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** A destination whose account and volume are Japanese, chosen after a GPS fix. */
    private MainActivity startLocatedWithDestination() {
        MainActivity main = start();
        // The account fields are set on the stored Server and written back through updateServer.
        // The upload later sends this volume and user name.
        Server account = storeServer(context, "本社", url);
        account.setUserName("山田");
        account.setUserPassword("秘密");
        account.setVolume("第1巻");
        new ServerManager().updateServer(context, account);
        // A GPS fix before choosing the destination gives the upload its position.
        locate(35.5, 139.25);
        choose(main, 0);
        return main;
    }

    private void locate(double latitude, double longitude) {
        locate(LocationManager.GPS_PROVIDER, latitude, longitude, 10f);
    }

    private void locate(String provider, double latitude, double longitude, float accuracy) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        // The fix is stamped with the current time, as a live fix would be.
        location.setTime(System.currentTimeMillis());
        // Idling the main looper delivers the simulated fix to the app's listeners before the test
        // goes on.
        shadowOf(locationManager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** 送信, then はい on the question, then the answer after the upload. */
    private AlertDialog send(MainActivity main, String question) throws Exception {
        main.findViewById(R.id.button_send).performClick();
        AlertDialog confirm = dialog();
        assertEquals(question, message(confirm));
        click(confirm, DialogInterface.BUTTON_POSITIVE);
        // After the positive answer the upload runs behind a ProgressDialog. The helper waits
        // until the newest dialog is neither the question nor the progress dialog, and returns
        // that answer.
        waitFor(() -> dialog() != confirm && !(dialog() instanceof ProgressDialog));
        return dialog();
    }

    /**
     * The confirmation question the send helper expects in the ordinary case.
     */
    private static final String ASK = "送信処理を実行します。\nよろしいですか？";

    /** A browser as the phone has it: an installed app whose activity views web pages. */
    private void installBrowser(String packageName) throws Exception {
        // The activity's label is the package name, and its icon is a blue ColorDrawable so the
        // chooser test can recognise it in a row.
        ComponentName component = new ComponentName(packageName, packageName + ".Browser");
        shadowOf(context.getPackageManager()).addPackage(packageName);
        shadowOf(context.getPackageManager()).setApplicationIcon(packageName, new ColorDrawable(Color.BLUE));
        ActivityInfo browser = shadowOf(context.getPackageManager()).addActivityIfNotPresent(component);
        browser.nonLocalizedLabel = packageName;
        shadowOf(context.getPackageManager()).addOrUpdateActivity(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataType("text/html");
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /** The page that the activity opened in a browser, or null when it showed a dialog instead. */
    private Uri opened(android.app.Activity from) throws Exception {
        // The dialog that was latest before the action is remembered, so one already open does not
        // count. The wait ends at the first started activity or new dialog, and
        // getNextStartedActivity then consumes the started intent.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null || ShadowAlertDialog.getLatestAlertDialog() != before);
        Intent intent = shadowOf(from).getNextStartedActivity();
        return intent == null ? null : intent.getData();
    }

    @Test
    public void uploadsEachPhotoWithItsCommentLocationAndUnitThenOpensTheSite() throws Exception {
        installBrowser("org.example.browser");
        MainActivity main = startLocatedWithDestination();
        // A later, coarser network fix at 500 m accuracy does not replace the GPS position: the
        // server still receives 35.5 and 139.25.
        locate(LocationManager.NETWORK_PROVIDER, 35.0, 139.0, 500f);
        File first = jpeg("DCIM/a.jpg", 64, 48);
        // Only the second photo gets a comment, so the first goes up with an empty commentdo[0].
        pick(main, first);
        pick(main, jpeg("DCIM/b.jpg", 64, 48));
        comment(main, 1, "北側の壁");

        AlertDialog done = send(main, ASK);
        PhotoServer.Upload upload = server.uploads().get(0);
        // Both photos arrive in one upload, as filedo[0] and filedo[1] with matching commentdo
        // fields. The first file's bytes are sent unchanged, and registUnit defaults to r1.
        assertArrayEquals(Files.readAllBytes(first.toPath()), upload.files.get("filedo[0]"));
        assertEquals(2, upload.files.size());
        assertEquals("", upload.fields.get("commentdo[0]"));
        assertEquals("北側の壁", upload.fields.get("commentdo[1]"));
        assertEquals("35.5", upload.fields.get("geolat"));
        assertEquals("139.25", upload.fields.get("geolong"));
        assertEquals("第1巻", upload.fields.get("volumeName"));
        assertEquals("山田", upload.fields.get("username"));
        assertEquals("r1", upload.fields.get("registUnit"));
        // The answer after a successful upload asks whether to open the site.
        assertTrue(message(done).endsWith("を開きますか？"));

        // Yes opens the gateway page with a 32-character passcode, the volume, type android and
        // one itemID per uploaded photo, joined by a comma.
        click(done, DialogInterface.BUTTON_POSITIVE);
        Uri site = opened(main);
        assertEquals("/photo/gateway", site.getPath());
        assertEquals(32, site.getQueryParameter("passcode").length());
        assertEquals("第1巻", site.getQueryParameter("volumeName"));
        assertEquals("android", site.getQueryParameter("type"));
        assertEquals("t000000000001,t000000000002", site.getQueryParameter("itemID"));
    }

    @Test
    public void missingPhotoIsSentAsNoImageAndCounted() throws Exception {
        MainActivity main = startLocatedWithDestination();
        File gone = jpeg("DCIM/gone.jpg", 64, 48);
        pick(main, gone);
        // The file is deleted after being picked, and the unit is switched to item 1, which goes
        // up as r0 instead of the default r1.
        gone.delete();
        main.findViewById(R.id.registunit_change).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);

        AlertDialog done = send(main, ASK);
        assertTrue(message(done).startsWith("1件画像データが送信されませんでした。"));
        // The missing photo goes up as a 150-pixel-wide no-image picture, the answer counts one
        // unsent photo, and no no_image.jpg is left in the app folder.
        Bitmap sent = BitmapFactory.decodeByteArray(server.uploads().get(0).files.get("filedo[0]"), 0,
                server.uploads().get(0).files.get("filedo[0]").length);
        assertEquals(150, sent.getWidth());
        assertEquals("r0", server.uploads().get(0).fields.get("registUnit"));
        assertFalse(new File(Environment.getExternalStorageDirectory(), "eB-SmartCamera/no_image.jpg").exists());

        // The browser is installed only now, and the opened site lists the single item id.
        installBrowser("org.example.browser");
        click(done, DialogInterface.BUTTON_POSITIVE);
        assertEquals("t000000000001", opened(main).getQueryParameter("itemID"));
    }

    @Test
    public void withoutLocationItAsksFirstAndSendsNoPosition() throws Exception {
        // With GPS off, start-up shows the disabled-location warning. Declining it leaves the app
        // without any fix even though the network provider stays on.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity main = start();
        AlertDialog gps = dialog();
        assertTrue(message(gps).startsWith("GPS機能/無線ネットワークが有効になっていません。"));
        click(gps, DialogInterface.BUTTON_NEGATIVE);
        storeServer(context, "本社", url);
        choose(main, 0);
        pick(main, jpeg("DCIM/a.jpg", 64, 48));

        // Sending without a fix asks first and then sends 0.0 as the latitude.
        AlertDialog done = send(main, "位置情報が取得できていませんが、送信しますか？");
        assertEquals("0.0", server.uploads().get(0).fields.get("geolat"));
        // Declining to open the site finishes the main screen.
        click(done, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(main.isFinishing());
    }

    @Test
    public void refusesToSendWithoutDestinationPhotosOrNetwork() throws Exception {
        MainActivity main = start();
        // The checks come in order: destination, then photos, and only after the confirmation the
        // network. A missing active network stops the send before anything reaches the server.
        main.findViewById(R.id.button_send).performClick();
        assertEquals("送信先情報が選択されていません。", message(dialog()));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);

        storeServer(context, "本社", url);
        choose(main, 0);
        main.findViewById(R.id.button_send).performClick();
        assertEquals("送信画像が選択されていません。", message(dialog()));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);

        pick(main, jpeg("DCIM/a.jpg", 64, 48));
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        main.findViewById(R.id.button_send).performClick();
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("ネットワークが接続されていません。", message(dialog()));
        assertTrue(server.uploads().isEmpty());
    }

    @Test
    public void reportsWrongAccountAndUnreachableServer() throws Exception {
        MainActivity main = start();
        // The first destination uses a refused password. The second points at the same upload URL
        // and becomes unreachable only once the server is stopped.
        Server wrong = storeServer(context, "本社", url);
        wrong.setUserPassword("wrong");
        new ServerManager().updateServer(context, wrong);
        storeServer(context, "停止中", "http://127.0.0.1:" + server.port() + "/photo/upload");
        choose(main, 0);
        pick(main, jpeg("DCIM/a.jpg", 64, 48));
        locate(35.5, 139.25);

        // A refused account comes back as a registration failure whose message begins with 失敗:.
        AlertDialog refused = send(main, ASK);
        assertEquals("登録失敗", shadowOf(refused).getTitle().toString());
        assertTrue(message(refused).startsWith("失敗:"));
        click(refused, DialogInterface.BUTTON_POSITIVE);

        choose(main, 1);
        // With the server stopped, the answer is a send failure whose message begins with 404.
        server.stop();
        AlertDialog failed = send(main, ASK);
        assertEquals("送信失敗", shadowOf(failed).getTitle().toString());
        assertTrue(message(failed).startsWith("404"));
    }

    /** The destination list with one destination, at that URL and with that password, checked. */
    private ServerActivity serversWithCheckedRow(String serverUrl, String password) {
        MainActivity main = start();
        // The password is written back through updateServer before Button_s opens the destination
        // list.
        Server server = storeServer(context, "本社", serverUrl);
        server.setUserPassword(password);
        new ServerManager().updateServer(context, server);
        main.Button_s(null);
        ServerActivity list = started(main, ServerActivity.class);
        // Clicking row 0 checks it, which gives the web button its destination.
        shadowOf((ListView) list.findViewById(R.id.server_list2)).performItemClick(0);
        return list;
    }

    @Test
    public void webButtonOpensTheSiteInTheOnlyBrowser() throws Exception {
        installBrowser("org.example.browser");
        // With exactly one browser installed, the site opens directly at the gateway, with no
        // itemID parameter.
        ServerActivity list = serversWithCheckedRow(url, "secret");
        list.findViewById(R.id.button_s_web).performClick();
        Uri site = opened(list);
        assertEquals("/photo/gateway", site.getPath());
        assertNull(site.getQueryParameter("itemID"));
    }

    @Test
    public void webButtonLetsTheUserChooseAmongBrowsersUnlessOneIsTheDefault() throws Exception {
        // With two browsers and no default, a chooser lists both with icon and label. Picking row
        // 1 launches the browser whose label that row showed.
        installBrowser("org.example.first");
        installBrowser("org.example.second");
        ServerActivity list = serversWithCheckedRow(url, "secret");
        list.findViewById(R.id.button_s_web).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, chooser.getListView().getAdapter().getCount());
        View row = chooser.getListView().getAdapter().getView(1, null, chooser.getListView());
        TextView labelView = row.findViewById(R.id.app_name);
        assertTrue(labelView.getCompoundDrawables()[0] instanceof ColorDrawable);
        String label = labelView.getText().toString();
        shadowOf(chooser).clickOnItem(1);
        Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals(label, context.getPackageManager().resolveActivity(opened, 0).loadLabel(context.getPackageManager()).toString());
        assertEquals("/photo/gateway", opened.getData().getPath());

        // Once the second browser is the preferred VIEW handler, the button opens it straight away
        // without a chooser.
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        ComponentName second = new ComponentName("org.example.second", "org.example.second.Browser");
        context.getPackageManager().addPreferredActivity(view, 0, new ComponentName[]{second}, second);
        list.findViewById(R.id.button_s_web).performClick();
        waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
        assertEquals(second, shadowOf(list).getNextStartedActivity().getComponent());
    }

    @Test
    public void webButtonReportsThatNoBrowserIsInstalled() throws Exception {
        // No browser is installed in this test, so the action ends in a dialog.
        webAnswer(url, "secret", "利用可能なブラウザが存在しません。");
    }

    private void webAnswer(String serverUrl, String password, String expected) throws Exception {
        // The helper expects no browser launch, only a dialog carrying the given message.
        ServerActivity list = serversWithCheckedRow(serverUrl, password);
        list.findViewById(R.id.button_s_web).performClick();
        assertNull(opened(list));
        assertEquals(expected, message(dialog()));
    }

    @Test
    public void webButtonRefusesUrlWithoutContainer() throws Exception {
        // A URL with no path segment has no container, so the button reports an invalid URL.
        webAnswer("http://127.0.0.1:" + server.port(), "secret", "URLが不正です。\n設定を確認してください。");
    }

    @Test
    public void webButtonReportsFailedSignOn() throws Exception {
        // A wrong password makes the sign-on fail with an authentication message.
        webAnswer(url, "wrong", "認証に失敗しました");
    }

    private MainActivity startFromLink(String link) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        return Robolectric.buildActivity(MainActivity.class, view).setup().get();
    }

    @Test
    public void linkStartsFixedToItsDestinationAndSendsBatchAfterBatch() throws Exception {
        installBrowser("org.example.browser");
        // The link is the photouploader: scheme, then the upload URL, then user, password, volume,
        // item id and a percent-encoded title, each separated by XXX_XXX.
        MainActivity main = startFromLink("photouploader:" + url + "XXX_XXXuserXXX_XXXsecretXXX_XXXvol1XXX_XXXt202401011230XXX_XXX%E7%8F%BE%E5%A0%B4");
        // A link fixes the destination and batch registration, and the controls for changing the
        // destination are disabled or hidden.
        assertEquals("送信先自動設定", ((TextView) main.findViewById(R.id.editText_sendserver)).getText().toString());
        assertEquals("まとめて登録", ((TextView) main.findViewById(R.id.editText_registunit)).getText().toString());
        assertFalse(main.findViewById(R.id.button_s).isEnabled());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.tab_button_s).getVisibility());
        locate(35.5, 139.25);
        pick(main, jpeg("DCIM/a.jpg", 64, 48));

        AlertDialog done = send(main, ASK);
        // In link mode the answer offers to send again, and yes clears the selection and its
        // stored key for the next batch.
        assertEquals("処理が完了しました。\n続けて送信を行いますか？", message(done));
        // The link's item id and title go up with the photos, and registUnit is r0 for the batch
        // choice.
        assertEquals("t202401011230", server.uploads().get(0).fields.get("itemID"));
        assertEquals("現場", server.uploads().get(0).fields.get("linkTitle"));
        assertEquals("r0", server.uploads().get(0).fields.get("registUnit"));
        click(done, DialogInterface.BUTTON_POSITIVE);
        assertEquals("選択数 0件", count(main));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(main).contains("jsonImages"));

        pick(main, jpeg("DCIM/b.jpg", 64, 48));
        // Declining to continue leads to a further dialog, whose yes opens the site with the
        // link's item id.
        click(send(main, ASK), DialogInterface.BUTTON_NEGATIVE);
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("t202401011230", opened(main).getQueryParameter("itemID"));
    }

    @Test
    public void unreadableOrRegistrationLinksCloseTheApp() {
        // A link with too few fields shows the invalid-parameters toast and finishes the activity.
        MainActivity main = startFromLink("photouploader:http://127.0.0.1/photo/upXXX_XXXuser");
        assertEquals("パラメータが不正なため、アプリ起動に失敗しました。", ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
        // A link split by YYY_YYY does not start an upload screen either; the activity finishes.
        main = startFromLink("photouploader:http://127.0.0.1/photo/upYYY_YYYuYYY_YYYpYYY_YYYvYYY_YYY名前");
        assertTrue(main.isFinishing());
    }
}
