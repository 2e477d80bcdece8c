package com.tellalor.paintify;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for the phone's camera: Robolectric's camera hands the JPEG callback
 * an empty array, this one a real 640x480 landscape JPEG of a plain scene (sky
 * over grass, a sun in the top left corner), as a camera would, on the main looper.
 */
@Implements(Camera.class)
public class ShadowJpegCamera extends ShadowCamera {

	@RealObject
	private Camera mCamera;

	@Implementation
	protected void takePicture(final Camera.ShutterCallback shutter, final Camera.PictureCallback raw,
			final Camera.PictureCallback jpeg) {
		Bitmap frame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(frame);
		Paint paint = new Paint();
		canvas.drawColor(Color.rgb(90, 160, 230));
		paint.setColor(Color.rgb(60, 150, 60));
		canvas.drawRect(0, 320, 640, 480, paint);
		paint.setColor(Color.YELLOW);
		canvas.drawCircle(100, 100, 60, paint);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
		final byte[] picture = out.toByteArray();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (shutter != null)
					shutter.onShutter();
				if (raw != null)
					raw.onPictureTaken(null, mCamera);
				if (jpeg != null)
					jpeg.onPictureTaken(picture, mCamera);
			}
		});
	}
}
