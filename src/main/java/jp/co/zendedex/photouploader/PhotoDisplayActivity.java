/*
 * Shows a single image file, named by the "filepath" intent extra, in an ImageView with PhotoView
 * pinch-zoom. The image is decoded at reduced size to fit roughly 480×640. The bitmap is recycled
 * in onDestroy.
 */
package jp.co.zendedex.photouploader;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * 写真表示画面のクラス
 *
 */
public class PhotoDisplayActivity extends Activity {

	/** レイアウト */
	private ImageView photoView;

	/** 取り込んだ画像 */
	private Bitmap captureImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_photo);

		findview();

		displayView();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// captureImage is null when the file could not be decoded.
		if(null != captureImage) {
			captureImage.recycle();
		}

		photoView.setImageBitmap(null);
	}

	protected void findview() {
		photoView = (ImageView)findViewById(R.id.photo_view);
	}

	protected void displayView() {
		Intent intent = getIntent();
		String lastpicturePath = intent.getStringExtra("filepath");

		reductionBitmap(lastpicturePath);

		photoView.setImageBitmap(captureImage);

        // Attaching after setImageBitmap lets update() read the image's size for zoom and pan.
        PhotoViewAttacher mAttacher = new PhotoViewAttacher(photoView);
        mAttacher.update();

	}

	protected void reductionBitmap(String lastpicturePath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(lastpicturePath, options);
		// The first decode only reads the dimensions. Each ratio is rounded down and then
		// incremented, so it is at least 1. For example, 1000×600 gives 3 and 1, so the sample
		// size is 3.
		int widthRate = (options.outWidth / 480) + 1;
		int heightRate = (options.outHeight / 640) + 1;

		int sampleSize = Math.max(widthRate, heightRate);

		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;

		captureImage = BitmapFactory.decodeFile(lastpicturePath, options);
	}

}
