// Stand-in for the kevin uCrop library: a small working crop view with only the members this program calls.
package com.kevin.crop.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import java.io.IOException;
import java.io.InputStream;

// Shows an image under a centred crop frame of the target aspect ratio; one finger moves it, two
// fingers scale and rotate it, a tap clicks. The image always covers the frame.
public class GestureCropImageView extends ImageView {
	public interface CropChangeListener {
		void onOver();
		void onInitImgOver();
	}

	private static final int MAX_SIDE = 2048;
	final RectF cropRect = new RectF();
	private final Matrix matrix = new Matrix();
	private final int slop;
	private float ratio;
	private boolean scaleEnabled, rotateEnabled, pendingInit, moved;
	private float[] initValues;
	private CropChangeListener cropListener;
	private float sx, sy, lx, ly, ld, la;
	private int lc;
	View overlay;

	public GestureCropImageView(Context context) {
		this(context, null);
	}

	public GestureCropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		slop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setScaleEnabled(boolean enabled) {
		scaleEnabled = enabled;
	}

	public void setRotateEnabled(boolean enabled) {
		rotateEnabled = enabled;
	}

	public void setCropChangeListener(CropChangeListener listener) {
		cropListener = listener;
	}

	public void setTargetAspectRatio(float ratioWH) {
		ratio = ratioWH;
		if (updateCropRect() && !pendingInit) wrap();
	}

	// Big pictures are sampled down; the image is fitted to the frame once the view has its size.
	public void setImageUri(Uri uri) throws IOException {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
			BitmapFactory.decodeStream(in, null, o);
		}
		o.inJustDecodeBounds = false;
		o.inSampleSize = 1;
		while (Math.max(o.outWidth, o.outHeight) / o.inSampleSize > MAX_SIDE) o.inSampleSize *= 2;
		Bitmap bmp;
		try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
			bmp = BitmapFactory.decodeStream(in, null, o);
		}
		if (bmp == null) throw new IOException("can not decode " + uri);
		setImageBitmap(bmp);
		initValues = null;
		pendingInit = true;
		post(this::initImage);
	}

	public void setInitMatrixValues(float[] values) {
		if (pendingInit) {
			initValues = values;
		} else {
			matrix.setValues(values);
			setImageMatrix(matrix);
		}
	}

	public float[] getMatrixValue() {
		float[] v = new float[9];
		matrix.getValues(v);
		return v;
	}

	public Matrix getCurrentImageMatrix() {
		return new Matrix(matrix);
	}

	public RectF getCropRect() {
		return new RectF(cropRect);
	}

	// The part of the image inside the frame, at the image's own resolution.
	public Bitmap cropImageByCanvas() {
		Drawable d = getDrawable();
		if (d == null || cropRect.isEmpty()) return null;
		float[] v = {1, 0};
		matrix.mapVectors(v);
		float s = (float) Math.hypot(v[0], v[1]);
		int w = Math.round(cropRect.width() / s), h = Math.round(cropRect.height() / s);
		if (w <= 0 || h <= 0) return null;
		Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(out);
		c.scale(1 / s, 1 / s);
		c.translate(-cropRect.left, -cropRect.top);
		c.concat(matrix);
		d.draw(c);
		return out;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateCropRect();
		if (pendingInit) post(this::initImage);
		else wrap();
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		int n = e.getPointerCount();
		float fx = 0, fy = 0, d = 0, a = 0;
		for (int i = 0; i < n; i++) {
			fx += e.getX(i) / n;
			fy += e.getY(i) / n;
		}
		if (n > 1) {
			float dx = e.getX(1) - e.getX(0), dy = e.getY(1) - e.getY(0);
			d = (float) Math.hypot(dx, dy);
			a = (float) Math.toDegrees(Math.atan2(dy, dx));
		}
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			moved = false;
			sx = fx;
			sy = fy;
			lc = n;
			break;
		case MotionEvent.ACTION_MOVE:
			if (n == lc && getDrawable() != null && !pendingInit) {
				matrix.postTranslate(fx - lx, fy - ly);
				if (n > 1 && ld > 0 && scaleEnabled) matrix.postScale(d / ld, d / ld, fx, fy);
				if (n > 1 && rotateEnabled) matrix.postRotate((a - la + 540) % 360 - 180, fx, fy);
				setImageMatrix(matrix);
			}
			lc = n;
			if (n > 1 || Math.hypot(fx - sx, fy - sy) > slop) moved = true;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_POINTER_UP:
			lc = -1;
			moved = true;
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (!moved) {
				if (e.getActionMasked() == MotionEvent.ACTION_UP) performClick();
			} else if (getDrawable() != null && !pendingInit) {
				wrap();
				if (cropListener != null) cropListener.onOver();
			}
			return true;
		}
		lx = fx;
		ly = fy;
		ld = d;
		la = a;
		return true;
	}

	private void initImage() {
		Drawable d = getDrawable();
		if (!pendingInit || d == null || !updateCropRect()) return;
		pendingInit = false;
		if (initValues != null) {
			matrix.setValues(initValues);
		} else {
			float w = d.getIntrinsicWidth(), h = d.getIntrinsicHeight();
			float s = Math.max(cropRect.width() / w, cropRect.height() / h);
			matrix.setScale(s, s);
			matrix.postTranslate(cropRect.centerX() - w * s / 2, cropRect.centerY() - h * s / 2);
		}
		setImageMatrix(matrix);
		if (cropListener != null) cropListener.onInitImgOver();
	}

	private boolean updateCropRect() {
		float w = getWidth(), h = getHeight();
		if (w <= 0 || h <= 0) return false;
		float r = ratio > 0 ? ratio : w / h;
		float cw = Math.min(w, h * r), ch = cw / r;
		cropRect.set((w - cw) / 2, (h - ch) / 2, (w + cw) / 2, (h + ch) / 2);
		if (overlay != null) overlay.invalidate();
		return true;
	}

	// Scales the image up and moves it so that it covers the whole frame.
	private void wrap() {
		Drawable d = getDrawable();
		if (d == null || cropRect.isEmpty()) return;
		float w = d.getIntrinsicWidth(), h = d.getIntrinsicHeight();
		RectF r = cropInImage();
		float s = Math.max(r.width() / w, r.height() / h);
		if (s > 1) {
			matrix.postScale(s, s, cropRect.centerX(), cropRect.centerY());
			r = cropInImage();
		}
		float[] v = {r.left < 0 ? r.left : r.right > w ? r.right - w : 0, r.top < 0 ? r.top : r.bottom > h ? r.bottom - h : 0};
		matrix.mapVectors(v);
		matrix.postTranslate(v[0], v[1]);
		setImageMatrix(matrix);
	}

	private RectF cropInImage() {
		Matrix inv = new Matrix();
		matrix.invert(inv);
		RectF r = new RectF(cropRect);
		inv.mapRect(r);
		return r;
	}
}
