package jp.co.zendedex.photouploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

import jp.co.zendedex.photouploader.server.Server;
import jp.co.zendedex.photouploader.server.ServerManager;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** The phone's part (mounted storage with free space, pictures, results of other apps) and waits. */
public abstract class AppTestBase {

    protected Context context;

    @Before
    public void mountStorage() {
        context = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
    }

    /** A real JPEG file on the external storage, as a phone's camera would leave it. */
    protected static File jpeg(String name, int width, int height) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    protected static Server storeServer(Context context, String name, String url) {
        Server server = new Server();
        server.setServerName(name);
        server.setServerUrl(url);
        server.setUserName("user");
        server.setUserPassword("secret");
        server.setVolume("vol1");
        server.setPrimaryKey();
        new ServerManager().addServer(context, server);
        return server;
    }

    /** Runs the main looper until the condition holds, while background tasks and servers work. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Starts the activity that the caller started last, with the caller's intent, as the host does. */
    protected static <T extends Activity> T started(Activity caller, Class<T> type) {
        Intent intent = shadowOf(caller).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Hands the activity that the caller started for a result back to it with that result. */
    protected static void returnResult(Activity caller, int resultCode, Intent data) {
        Intent request = shadowOf(caller).getNextStartedActivityForResult().intent;
        shadowOf(caller).clearNextStartedActivities();
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(caller);
        shadowOf(caller).receiveResult(request, resultCode, data);
        instrumentation.callActivityOnResume(caller);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks a photo through the gallery button; the picker answers with the file's URI. */
    protected static void pick(MainActivity main, File file) {
        main.startGallery(null);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(main).peekNextStartedActivityForResult().intent.getAction());
        returnResult(main, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** Chooses a destination as a user does: send-to button, a tap on its row, the camera tab. */
    protected static void choose(MainActivity main, int row) {
        main.Button_s(null);
        ServerActivity servers = started(main, ServerActivity.class);
        ListView list = servers.findViewById(R.id.server_list2);
        shadowOf(list).performItemClick(row);
        servers.Button_cam(null);
        returnResult(main, shadowOf(servers).getResultCode(), shadowOf(servers).getResultIntent());
    }

    protected static void later(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected static String count(MainActivity main) {
        return ((TextView) main.findViewById(R.id.data_num)).getText().toString();
    }

    protected static View row(MainActivity main, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((ListView) main.findViewById(R.id.listView)).getChildAt(position);
    }

    /** Comments a photo on the edit panel and saves it; gives the message that the save showed. */
    protected static String comment(MainActivity main, int position, String text) {
        row(main, position).findViewById(R.id.comment_main).performClick();
        later(500);
        ((EditText) main.findViewById(R.id.comment_edit)).setText(text);
        main.findViewById(R.id.save).performClick();
        AlertDialog saved = dialog();
        click(saved, DialogInterface.BUTTON_POSITIVE);
        later(500);
        return message(saved);
    }

    protected static AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    protected static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
