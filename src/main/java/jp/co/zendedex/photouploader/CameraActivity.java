/*
 * Camera screen that returns an image file path to its caller in the "filePath" extra with
 * RESULT_OK. The path comes either from a new shot or from a picture chosen in a system picker.
 * While visible, the activity listens to the magnetic-field and accelerometer sensors and keeps
 * the device orientation, whose third value, in degrees, goes to CameraView.shutt when the shutter
 * is pressed. A thread started by storedFile then polls CameraView until its bitmap exists, stores
 * it and finishes the activity. Sensor listeners and the camera are released in onPause, onStop
 * and onDestroy, and sensors are registered again in onResume.
 */
package jp.co.zendedex.photouploader;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.util.Iterator;
import java.util.List;

import jp.co.zendedex.photouploader.camera.CameraView;

public class CameraActivity extends Activity implements
SensorEventListener, Runnable{
    /**
     * Request code that onActivityResult matches against the picker launched by the viewer button.
     */
    private static final int REQUEST_SELECT_IMAGE = 101;
    /**
     * Rotation matrices are kept as 4×4, which getRotationMatrix and remapCoordinateSystem accept
     * as 16-element arrays.
     */
    private static final int MATRIX_SIZE = 16;

    private CameraView cameraView;          //カメラプレビューの表示領域
    private ImageView button_cam;           //撮影ボタン
    private ImageView button_viewer;        //ビューワー呼び出しボタン

    float[] inR = new float[MATRIX_SIZE];
    float[] outR = new float[MATRIX_SIZE];
    float[] inclination = new float[MATRIX_SIZE];

    //Sensor関連
    private SensorManager manager;// センサーマネージャ
    private float[] orientationValues = new float[3];// センサーの値格納
    private float[] magneticValues = new float[3]; // 地磁気センサの値
    private float[] accelerometerValues = new float[3]; // 加速度センサの値
    /**
     * Each flag is set once a listener is registered for that sensor type, so setSensors does not
     * register twice. The release paths clear the flags so that onResume can register again.
     */
    private boolean isMagSensor = false;
    private boolean isAccSensor = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //レイアウトデータの呼び出し
        setContentView(R.layout.activity_camera);

        findView();
        setSensors();
        setListeners();
    }

    /** 画面サーフェースインスタンスと各ボタンの実体化 */
    protected void findView() {
        cameraView = (CameraView) findViewById(R.id.cameraView);

        // 撮影ボタンインスタンスの実体化
        button_cam = (ImageView) findViewById(R.id.shutter);

        // ビューワーボタンインスタンスの実体化
        button_viewer = (ImageView) findViewById(R.id.viewer);

        //センサーマネージャ
        manager = (SensorManager) getSystemService(SENSOR_SERVICE);
    }

    //センサーの立ち上げ
    protected void setSensors() {
        // サポートされているセンサーをすべて取得
        List sensors = manager.getSensorList(Sensor.TYPE_ALL);
        Iterator it = sensors.iterator();
        while (it.hasNext()) {
            Sensor sensor = (Sensor) it.next();

            // Only the first sensor of each type in the list is registered.
            if (!isMagSensor && (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)) {
                manager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
                isMagSensor = true;
            }
            if (!isAccSensor && (sensor.getType() == Sensor.TYPE_ACCELEROMETER)) {
                manager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
                isAccSensor = true;
            }
        }
    }

    protected void setListeners() {
        //撮影ボタンのリスナーをセット
        button_cam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                // orientationValues[2] is the roll angle in radians from getOrientation, converted
                // to whole degrees before the shot.
                cameraView.shutt(radianToDegree(orientationValues[2]));

                // Saving runs on its own thread because run() blocks in a polling loop until the
                // bitmap is ready.
                storedFile();
            }
        });

        //ビューワ呼び出しボタンのリスナーをセット
        button_viewer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // 各環境によってintentを変更
                if (Build.VERSION.SDK_INT < 19) {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("image/*");
                    startActivityForResult(intent, REQUEST_SELECT_IMAGE);
                }
                else {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("image/*");
                    startActivityForResult(intent, REQUEST_SELECT_IMAGE);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (cameraView != null) {
            cameraView.startPreview();
        }
        // Called again here because onPause unregisters the listeners and clears the flags. On
        // first start, the flags set during onCreate mean nothing new is registered.
        setSensors();
    }

    @Override
    protected void onActivityResult(final int requestCode,
            final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (REQUEST_SELECT_IMAGE == requestCode && resultCode == RESULT_OK) {
            // The picked item's Intent is turned into a file path and returned to the caller the
            // same way as a new shot.
            String filePath = AppUtility.getFilePath(this, intent);
            Intent result = new Intent();
            result.putExtra("filePath", filePath);
            setResult(RESULT_OK, result);
            this.finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (isMagSensor || isAccSensor) {
            manager.unregisterListener(this);
            isMagSensor = false;
            isAccSensor = false;
        }

        if (cameraView != null) {
            cameraView.stopCamera();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isMagSensor || isAccSensor) {
            manager.unregisterListener(this);
            isMagSensor = false;
            isAccSensor = false;
        }

        if (cameraView != null) {
            cameraView.stopCamera();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (isMagSensor || isAccSensor) {
            manager.unregisterListener(this);
            isMagSensor = false;
            isAccSensor = false;
        }

        if (cameraView != null) {
            cameraView.stopCamera();
        }
    }

    //センサー値の変更時に呼ばれる。
    @Override
    public void onSensorChanged(SensorEvent event) {
        // Each reading is cloned so the stored array does not share storage with the event's
        // array.
        switch (event.sensor.getType()) {
            // 加速度センサーの場合
            case Sensor.TYPE_ACCELEROMETER:
                // 加速度センサーの各軸の値を取得
                accelerometerValues = event.values.clone();
                break;

            //地磁気センサの場合
            case Sensor.TYPE_MAGNETIC_FIELD:
                magneticValues = event.values.clone();
                break;
        }

        // The rotation is built from the latest accelerometer and magnetic readings. Remapping Y
        // onto Z gives angles for a device held upright, as for a camera, before getOrientation
        // fills orientationValues in radians.
        if (magneticValues != null && accelerometerValues != null) {
            //回転行列を求める
            SensorManager.getRotationMatrix(inR, inclination,
            accelerometerValues, magneticValues);
            SensorManager.remapCoordinateSystem(inR,
                    SensorManager.AXIS_X, SensorManager.AXIS_Z, outR);
            SensorManager.getOrientation(outR, orientationValues);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    //センサーの値を角度に変換
    protected int radianToDegree(float cameraDegree) {
        // Converts to degrees and rounds down: -0.5 rad is -28.65°, which floors to -29.
        return (int) Math.floor(Math.toDegrees(cameraDegree));
    }

    protected String getPath(Uri uri) {
        return AppUtility.getFilePath(this, uri);
    }

    protected void storedFile() {
        new Thread(this).start();
    }


    @Override
    public void run() {
        // Polls once per second. An interrupted sleep is logged and the loop keeps waiting.
        while (!cameraView.isCleatedBitmap()) {
            try {
                Thread.sleep(1000);
            } catch (Exception e) {
                Log.v("", e.getMessage());
            }
        }

        // stored() gives the saved file's path, which is returned to the caller before the
        // activity finishes.
        String path = cameraView.stored(this);

        Intent result = new Intent();
        result.putExtra("filePath", path);
        setResult(RESULT_OK, result);
        this.finish();
        return;
    }

    /**
     * True for whole degrees from -145 through -45 inclusive; for example, -90 gives true and -44
     * gives false.
     */
    protected boolean isSlope(int degree) {
        if (degree < -44 && degree > -146) {
            return true;
        }
        return false;
    }
}
