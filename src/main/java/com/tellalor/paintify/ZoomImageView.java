/*
 * Zooms its picture with a pinch. Every touch event goes to a scale gesture detector. On each
 * scale step, a copy of the current image matrix is multiplied by the step's factor around the
 * fingers' focus point, and the view switches to matrix scaling.
 */
package com.tellalor.paintify;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView whose picture zooms with a two-finger pinch.
 */
public class ZoomImageView extends ImageView {

	private ScaleGestureDetector mScaleDetector;

	public ZoomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				Matrix matrix = new Matrix(getImageMatrix());
				matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(),
						detector.getFocusX(), detector.getFocusY());
				// Without the MATRIX scale type the view would ignore the set matrix and keep its
				// own scaling.
				setScaleType(ScaleType.MATRIX);
				setImageMatrix(matrix);
				return true;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mScaleDetector.onTouchEvent(event);
	}
}
