// Stand-in for the kevin uCrop library: a small working crop view with only the members this program calls.
package com.kevin.crop.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

// Dims the area outside the crop frame and draws the frame, with a 3x3 grid when asked.
public class OverlayView extends View {
	private final GestureCropImageView crop;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean showGrid;

	OverlayView(Context context, GestureCropImageView crop) {
		super(context);
		this.crop = crop;
	}

	public void setShowCropGrid(boolean show) {
		showGrid = show;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas c) {
		RectF r = crop.cropRect;
		if (r.isEmpty()) return;
		int w = getWidth(), h = getHeight();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0x8C000000);
		c.drawRect(0, 0, w, r.top, paint);
		c.drawRect(0, r.bottom, w, h, paint);
		c.drawRect(0, r.top, r.left, r.bottom, paint);
		c.drawRect(r.right, r.top, w, r.bottom, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.WHITE);
		paint.setStrokeWidth(2);
		c.drawRect(r, paint);
		if (!showGrid) return;
		paint.setStrokeWidth(1);
		for (int i = 1; i < 3; i++) {
			float x = r.left + r.width() * i / 3, y = r.top + r.height() * i / 3;
			c.drawLine(x, r.top, x, r.bottom, paint);
			c.drawLine(r.left, y, r.right, y, paint);
		}
	}
}
