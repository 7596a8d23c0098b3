/*
 * Robolectric tests of the camera screen that drive its surface callbacks, fake accelerometer and
 * magnetic sensors, the shutter, autofocus and picture callbacks by hand. They then check the
 * result intent's filePath and the stored image's size. In shoot, the shared path, the sensors are
 * registered before the activity is built and the surface is created before the shutter is
 * pressed. Autofocus is answered before the picture bytes are delivered. lastCamera reads
 * CameraView's private camera field by reflection to get the device instance the view opened.
 */
package jp.co.zendedex.photouploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Environment;
import android.view.SurfaceHolder;

import java.io.File;
import java.nio.file.Files;

import jp.co.zendedex.photouploader.camera.CameraView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest extends AppTestBase {

    /**
     * Registers a fake sensor of the given type with the shadow manager so the activity can find
     * it.
     */
    private static Sensor sensor(SensorManager manager, int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        shadowOf(manager).addSensor(sensor);
        return sensor;
    }

    /**
     * Sends one event with the given values to every listener registered on the manager.
     */
    private static void sense(SensorManager manager, Sensor sensor, float... values) {
        shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build());
    }

    /** The device's camera, held by another app: it cannot be opened. */
    @Implements(Camera.class)
    public static class BusyCamera extends ShadowCamera {
        /**
         * Makes Camera.open fail, as a busy device would, in tests that use this shadow.
         */
        @Implementation
        protected static Camera open() {
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    @Test
    @Config(shadows = BusyCamera.class)
    public void busyCameraLeavesThePreviewEmpty() throws Exception {
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        CameraView view = activity.findViewById(R.id.cameraView);
        // Calls each surface callback the view registered, first created and then changed to
        // 320x470, as the system does when the preview appears.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(view.getHolder());
            callback.surfaceChanged(view.getHolder(), 0, 320, 470);
        }
        // A failed open leaves the view's camera field null instead of crashing the activity.
        assertNull(lastCamera(view));
    }

    @Test
    public void reportsNoPathWhenThePictureCannotBeWritten() throws Exception {
        // A plain file with the picture folder's name blocks creating that folder, so writing the
        // picture fails.
        Environment.getExternalStorageDirectory().mkdirs();
        assertTrue(new File(Environment.getExternalStorageDirectory(), "eB-SmartCamera").createNewFile());
        CameraActivity activity = shoot(new float[]{0f, 9.8f, 0f}, 200, 100);
        // The result still comes back when the write fails, with an empty filePath.
        assertEquals("", shadowOf(activity).getResultIntent().getStringExtra("filePath"));
    }

    /** Opens the camera screen with its surface created, and takes a picture that the device delivers. */
    private CameraActivity shoot(float[] gravity, int width, int height) throws Exception {
        // The sensors are added before the activity is built, so they already exist when its setup
        // looks them up.
        SensorManager sensors = (SensorManager) context.getSystemService(SensorManager.class);
        Sensor accelerometer = sensor(sensors, Sensor.TYPE_ACCELEROMETER);
        Sensor magnetic = sensor(sensors, Sensor.TYPE_MAGNETIC_FIELD);
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        CameraView view = activity.findViewById(R.id.cameraView);
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(view.getHolder());
        }
        // Gravity of (0, 9.8, 0) along +y models a phone held upright; the landscape test uses
        // (-9.8, 0, 0), along -x.
        sense(sensors, accelerometer, gravity);
        sense(sensors, magnetic, 0f, 20f, -40f);

        activity.findViewById(R.id.shutter).performClick();
        ShadowCamera device = shadowOf(lastCamera(view));
        // The shutter must request autofocus first; the picture bytes are delivered only after the
        // focus callback reports success.
        assertTrue(device.hasRequestedAutoFocus());
        device.invokeAutoFocusCallback(true, lastCamera(view));
        // Feeds the JPEG bytes to the view, as the camera does once the picture is taken.
        view.onPictureTaken(Files.readAllBytes(jpeg("sensor.jpg", width, height).toPath()), lastCamera(view));
        // Saving may finish off the main thread, so the test keeps idling the looper until the
        // activity is finishing.
        waitFor(activity::isFinishing);
        return activity;
    }

    private static Camera lastCamera(CameraView view) throws Exception {
        java.lang.reflect.Field field = CameraView.class.getDeclaredField("camera");
        field.setAccessible(true);
        return (Camera) field.get(view);
    }

    /**
     * Decodes only the image bounds, giving a string such as "500x1000" without loading the
     * pixels.
     */
    private static String size(String path) {
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, size);
        return size.outWidth + "x" + size.outHeight;
    }

    @Test
    public void takesPictureUprightAndStoresIt() throws Exception {
        // A 2000x1000 upright shot is expected to be turned to 1000x2000 and halved, which gives
        // 500x1000.
        CameraActivity activity = shoot(new float[]{0f, 9.8f, 0f}, 2000, 1000);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        File stored = new File(shadowOf(activity).getResultIntent().getStringExtra("filePath"));
        // Pictures are stored in eB-SmartCamera under external storage, with a .jpg name.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "eB-SmartCamera"), stored.getParentFile());
        assertTrue(stored.getName().endsWith(".jpg"));
        assertEquals("500x1000", size(stored.getPath()));
    }

    @Test
    public void keepsLandscapeShotUnrotatedAndUpTo1600Unsampled() throws Exception {
        // A landscape shot 1600 wide is expected to stay unrotated and full size at 1600x800.
        CameraActivity activity = shoot(new float[]{-9.8f, 0f, 0f}, 1600, 800);
        assertEquals("1600x800", size(shadowOf(activity).getResultIntent().getStringExtra("filePath")));
    }

    @Test
    public void viewerReturnsThePickedImagePath() throws Exception {
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        // The viewer button opens the document picker. The file URI that comes back becomes
        // filePath, and the screen finishes.
        activity.findViewById(R.id.viewer).performClick();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(activity).peekNextStartedActivityForResult().intent.getAction());
        File picked = jpeg("Pictures/p.jpg", 10, 10);
        returnResult(activity, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertEquals(picked.getPath(), shadowOf(activity).getResultIntent().getStringExtra("filePath"));
        assertTrue(activity.isFinishing());
    }
}
