package jp.co.zendedex.photouploader.camera;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import jp.co.zendedex.photouploader.AppUtility;

/**
 * Camera preview surface. The capture flow is shutt, then autofocus, then takePicture, then
 * onPictureTaken, which decodes the photo into bmp. stored then writes bmp as a JPEG.
 */
public class CameraView
extends SurfaceView
implements SurfaceHolder.Callback, Camera.PictureCallback{

	private static final String SAVE_FOLDER = "/eB-SmartCamera/";
	private Camera        camera;
	private Bitmap        bmp;
	private Camera.Size   pictureSize;
	float rollDegree=0;
	boolean isCreated=false;

	// AutoFocus CallBack
	private Camera.AutoFocusCallback mAutoFocusListener =
		new Camera.AutoFocusCallback() {
	    @Override
	    public void onAutoFocus(boolean result, Camera camera) {
	      // The picture is taken once focusing finishes, whether or not focus succeeded.
	      camera.takePicture(null, null, CameraView.this);
	    }
	  };
	private OnClickListener onClickListener=new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			if(camera!=null){
				// set AutoFocus
				camera.cancelAutoFocus();
				// A tap only refocuses because the callback is null, so nothing is captured. If
				// the camera was released, a tap reopens it.
				camera.autoFocus(null);
			}else{
				OpenCameraInterface();
			}
		}
	};

	/*
	 * コンストラクタ
	 */
	public CameraView(Context context) {
		super(context);

		// add callback
		getHolder().addCallback(this);
	}

	/*
	 * コンストラクタ
	 */
	public CameraView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// add callback
		getHolder().addCallback(this);
	}

	public void surfaceCreated(SurfaceHolder holder) {

		OpenCameraInterface();

		setOnClickListener(onClickListener);
		isCreated=true;
	}

	private void OpenCameraInterface(){

		 // get camera object
		try{
			// Open or preview errors are only logged. A null camera ends setup at the check below.
			camera = Camera.open();

			camera.setPreviewDisplay(getHolder());
		} catch(Exception e) {

			// if error
			Log.v(CameraView.class.getName(), e.getMessage());
		}


		if(camera==null)return;

		// get parameter
		Camera.Parameters param = camera.getParameters();

		// set rotate
		camera.setDisplayOrientation(90);

		// エンコードサイズ、プレビューサイズの取得
		List<Camera.Size> encodingSizes = param.getSupportedPictureSizes();
		List<Camera.Size> previewSizes  = param.getSupportedPreviewSizes();

		if(encodingSizes!=null && previewSizes!=null
				&& encodingSizes.size()>0 && previewSizes.size()>0){

			// get Largest Encoding Size

			// 縦横のサイズの大きい方が1600 pixcelを超えないようにする。
			pictureSize = null;
			// Keeps the largest size whose longer side is at most 1600. A size no larger than the
			// current pick in both dimensions is skipped. From 2048x1536, 1600x1200 and 1280x960,
			// it picks 1600x1200.
			for (Camera.Size size : encodingSizes) {
				if(pictureSize != null &&
						pictureSize.width>=size.width &&
						pictureSize.height>=size.height) continue;
				if(1600 < Math.max(size.width, size.height))continue;
				pictureSize = size;
			}

			// get optimal Preview Size
			WindowManager manager = (WindowManager)((Activity)getContext()).
										getBaseContext().
											getSystemService(Context.WINDOW_SERVICE);
			Display disp = manager.getDefaultDisplay();

			// The preview is turned 90 degrees, so the camera's width lies along the display's height.
			Camera.Size previewSize = getOptimalPreviewSize(previewSizes, disp.getHeight(), disp.getWidth());

			// カメラ画面サイズ設定 param

		    param.setPictureSize(pictureSize.width, pictureSize.height);
		    param.setPreviewSize(previewSize.width, previewSize.height);
		    camera.setParameters(param);
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {

		// The camera is null when it could not be opened.
		if(camera!=null)camera.startPreview();
	}

	public void surfaceDestroyed(SurfaceHolder holder) {

		// Releases the camera whenever the surface goes away.
		stopCamera();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Fills whatever size the parent offers, regardless of the preview aspect ratio.
		int View_width=MeasureSpec.getSize(widthMeasureSpec);
		int View_height=MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(View_width,View_height);
	 }


	public void onPictureTaken(byte[] data, Camera camera) {

		  // The previous capture is recycled before it is replaced.
		  if (null != bmp) {
			  bmp.recycle();
		  }


		  // 1600pxを超える場合、1600pixcelになるようにリサイズバイナリデータにする。
		  BitmapFactory.Options options = new BitmapFactory.Options();
		  // The first decode reads only the dimensions and allocates no pixels.
		  options.inJustDecodeBounds = true;
		  BitmapFactory.decodeByteArray(data, 0, data.length, options);
		  int width = options.outWidth;
		  int height = options.outHeight;

		  if(1600 < Math.max(width, height)){
			  // The decoder takes only powers of two, so the smallest one that brings the long side to
			  // 1600 or less is used: 2 up to 3200, 4 up to 6400. For example, 3264 gives 4. A long
			  // side of exactly 1600 is decoded unsampled.
			  options.inSampleSize = Integer.highestOneBit((Math.max(width, height) - 1)/1600) * 2;
		  }
		  // bitmap generate
		  options.inJustDecodeBounds = false;
		  bmp = BitmapFactory.decodeByteArray(data, 0, data.length, options);
	  }

	  // take picture
	  public void shutt(float degree) {
		  rollDegree = degree;

		  // set AutoFocus, unless the camera could not be opened
		  if(camera!=null)camera.autoFocus(mAutoFocusListener);
	  }

	  /**
	    * Saving image
	   */
	  public String stored(Context context) {
		  FileOutputStream fos = null;
		  String filePath = "";
		  boolean written = false;
		  try {
			  String saveDir = android.os.Environment.getExternalStorageDirectory().getPath();
			  File file = new File(saveDir+SAVE_FOLDER);
			  // mkdir creates only the last folder level.
			  if(!file.exists()){file.mkdir();}
			  filePath = saveDir+SAVE_FOLDER+AppUtility.createImageName();

			  fos = new FileOutputStream(filePath);
			  rotateBitmap(rollDegree);
			  int quality = 95;
			  written = bmp.compress(Bitmap.CompressFormat.JPEG, quality, fos);
			  //画像情報の登録
		      ContentValues values = new ContentValues();
		      ContentResolver contentResolver = context.getApplicationContext().getContentResolver();
	          long takenDate = System.currentTimeMillis();
	          // date_added, date_modified は秒単位
	          values.put(MediaStore.Images.Media.MIME_TYPE,"image/jpeg");
	          // DATA is the absolute file path. It is registered below so media apps can list the
	          // file.
	          values.put(MediaStore.Images.Media.DATA,filePath);
	          values.put(MediaStore.Images.Media.SIZE,new File(filePath).length());
	          values.put(MediaStore.Images.Media.DATE_ADDED,takenDate / 1000);
	          values.put(MediaStore.Images.Media.DATE_TAKEN,takenDate);
	          values.put(MediaStore.Images.Media.DATE_MODIFIED,takenDate / 1000);

	          contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			  recycleBitMap();
		  } catch( Exception e ) {
			  // if occur error
			  Log.v(CameraView.class.getName(), e.getMessage());
		  }
		  finally {
			  try {
				  if(fos != null) fos.close();
			  }
			  catch(IOException e ) {
				  // if occur error
				  written = false;
				  Log.v(CameraView.class.getName(), e.getMessage());
			  }
		  }
		  // Returns "" when the picture was not written whole. A failure to register it in the
		  // MediaStore still returns the path, since the file itself is complete.
		  return written ? filePath : "";
	  }

	  public void startPreview() {
		  // Does nothing until the surface exists. It reopens the camera if stopCamera released
		  // it.
		  if(isCreated){

				if(camera==null)OpenCameraInterface();
				if(camera!=null)camera.startPreview();
		  }
	  }

	  public void stopCamera(){
		  if(null != camera) {
				// if camera object is exist

				// cancel AutoFocus
				camera.cancelAutoFocus();

				// preview stop
				camera.stopPreview();


				// camera release
				camera.release();
				// Set to null so startPreview and a tap know the camera must be reopened.
				camera = null;
			}
	  }

	  /*
	   * Rotate the bitmap by a multiple of 90 degrees
	   */
	  public void rotateBitmap(float degree) {
		  	int width = bmp.getWidth();
		  	int height = bmp.getHeight();
		  	// degree is divided by 90 and rounded, then one quarter turn is added and the result is
		  	// brought into 0 to 359. For example, 10 gives 90, 170 gives 270, and -85 gives 0,
		  	// which means no rotation.
		  	float angle=90*(Math.round(degree/90f)+1);	// 0,90,180,270
		  	while(angle<0){
		  		angle+=360;
		  	}
		  	while(angle>=360){
		  		angle-=360;
		  	}
		  	Log.v("rotate", angle+"");
			if(angle != 0 && angle!=360){
				Bitmap bmpTemp = Bitmap.createScaledBitmap(bmp, width, height, true);
				Matrix matrixTemp = new Matrix();
				matrixTemp.postRotate(angle);

				bmp = Bitmap.createBitmap(bmpTemp, 0, 0,
						bmpTemp.getWidth(), bmpTemp.getHeight(),
						matrixTemp, true);
				// Only the temporary copy is recycled. The rotated result replaces bmp.
				if(bmpTemp != null) {
					bmpTemp.recycle();
				}
			}
	  }

	  /**
	   * Recycles the bitmap but keeps the reference, so isCleatedBitmap still returns true
	   * afterwards.
	   */
	  public void recycleBitMap() {
		  	if(bmp != null) {
		  		bmp.recycle();
		  	}
	  }

	  public boolean isCleatedBitmap() {
		  return (bmp != null);
	  }

	  /*
	   * get OptimalPreview Size
	   */
	  private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes,
			  int w, int h) {
			// Among sizes whose width/height ratio is within 0.05 of w/h, picks the one whose
			// height is closest to h. For a 1920x1080 target (ratio 1.778), 1280x720 qualifies and
			// 640x480 (ratio 1.333) does not.
			final double ASPECT_TOLERANCE = 0.05;
			double targetRatio = (double) w / h;

			if (sizes == null) return null;

			Camera.Size optimalSize = null;
			double minDiff = Double.MAX_VALUE;
			double minH=Double.MAX_VALUE;
			for (Camera.Size size : sizes) {
			    double ratio = (double) size.width / size.height;
			    if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) {
			    	continue;
			    }
			    if (Math.abs(size.height - h) < minH) {
			        optimalSize = size;
			        minH = Math.abs(size.height - h);
			    }
			}

			// If no size matches the ratio, falls back to the height closest to h with the ratio
			// ignored.
			if (optimalSize == null) {
			    for (Camera.Size size : sizes) {
			        if (Math.abs(size.height - h) < minDiff) {
			            optimalSize = size;
			            minDiff = Math.abs(size.height - h);
			        }
			    }
			}
			return optimalSize;
		}
}
