package jp.co.zendedex.photouploader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.widget.Button;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import photoserver.PhotoServer;

@RunWith(RobolectricTestRunner.class)
public class UploadTest extends AppTestBase {

    private PhotoServer server;

    @Before
    public void startServer() throws Exception {
        server = new PhotoServer(0, Collections.singletonMap("user", "secret"));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void uploadsPhotosWithCommentsLocationAndUnit() throws Exception {
        LocationManager locationManager = (LocationManager) context.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        storeServer(context, "本社", "http://127.0.0.1:" + server.port() + "/photo/upload");
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(35.5);
        location.setLongitude(139.25);
        shadowOf(locationManager).simulateLocation(location);

        choose(main, 0);
        File photo = jpeg("DCIM/a.jpg", 64, 48);
        pick(main, photo);

        main.findViewById(R.id.button_send).performClick();
        AlertDialog confirm = dialog();
        assertEquals("送信処理を実行します。\nよろしいですか？", message(confirm));
        click(confirm, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> dialog() != confirm && !(dialog() instanceof ProgressDialog));

        PhotoServer.Upload upload = server.uploads().get(0);
        assertArrayEquals(Files.readAllBytes(photo.toPath()), upload.files.get("filedo[0]"));
        assertEquals("", upload.fields.get("commentdo[0]"));
        assertEquals("35.5", upload.fields.get("geolat"));
        assertEquals("139.25", upload.fields.get("geolong"));
        assertEquals("vol1", upload.fields.get("volumeName"));
        assertEquals("r1", upload.fields.get("registUnit"));
        assertTrue(message(dialog()).endsWith("を開きますか？"));
    }
}
