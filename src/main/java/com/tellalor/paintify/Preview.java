/*
 * Shows a camera's live preview on this surface. The constructor registers the view as its own
 * holder callback, so the preview starts once the surface exists and stops when it is destroyed.
 * setFlashMode reads the camera's parameters, changes the flash mode and writes them back.
 */
package com.tellalor.paintify;

import java.io.IOException;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Shows the camera's preview on its surface.
 */
public class Preview extends SurfaceView implements SurfaceHolder.Callback {

	final static private String TAG = "Preview";

	private Camera mCamera;

	public Preview(Context context, Camera camera) {
		super(context);
		mCamera = camera;
		getHolder().addCallback(this);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// The surface must be set as display before startPreview, and it only exists once this
			// callback fires.
			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();
		} catch (IOException e) {
			Log.e(TAG, "Error setting camera preview: " + e.getMessage());
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		mCamera.stopPreview();
	}

	public void setFlashMode(String flashMode) {
		Camera.Parameters parameters = mCamera.getParameters();
		parameters.setFlashMode(flashMode);
		mCamera.setParameters(parameters);
	}
}
