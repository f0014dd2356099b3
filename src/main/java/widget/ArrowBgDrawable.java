/*
 * Draws a rounded bubble, filled and outlined, with a triangular pointer on one side. Whenever the
 * bounds change, the shape is rebuilt into a single path. getPadding reserves room for the corner
 * radius and the pointer, so content stays inside the body.
 */
package widget;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * 带箭头的圆角气泡背景：gravity为1箭头在左，2箭头在右，其它在上方靠左
 */
public class ArrowBgDrawable extends Drawable {
	int mGravity;
	Paint mStroke = new Paint(Paint.ANTI_ALIAS_FLAG), mFill = new Paint(Paint.ANTI_ALIAS_FLAG);
	Path mPath = new Path();
	float mArrow, mRadius;

	public ArrowBgDrawable(int gravity) {
		mGravity = gravity;
		// Sizes use system density, not the view's context: arrow 8 dp, radius 4 dp, stroke at
		// least 1 px.
		float density = Resources.getSystem().getDisplayMetrics().density;
		mArrow = 8 * density;
		mRadius = 4 * density;
		mStroke.setStyle(Paint.Style.STROKE);
		mStroke.setStrokeWidth(Math.max(1, density));
	}

	public void setColor(int colorStroke, int colorFill) {
		mStroke.setColor(colorStroke);
		mFill.setColor(colorFill);
		invalidateSelf();
	}

	@Override
	protected void onBoundsChange(Rect b) {
		// Right and bottom step back one pixel from the exclusive bounds edge, so the outline
		// falls on the last visible column and row.
		float a = mArrow, l = b.left, t = b.top, r = b.right - 1, btm = b.bottom - 1;
		Path body = new Path(), arrow = new Path();
		// The triangle's base sits one pixel inside the body edge so the union leaves no seam, and
		// its tip reaches the original bound at 1.5 arrow lengths. With density 2, a is 16:
		// gravity 1 puts the body's left at 16, the tip at top + 24 on x = 0, and the base from
		// top + 16 to top + 32.
		if (mGravity == 1) {
			l += a;
			arrow.moveTo(l + 1, t + a);
			arrow.lineTo(b.left, t + a * 1.5f);
			arrow.lineTo(l + 1, t + a * 2);
		} else if (mGravity == 2) {
			r -= a;
			arrow.moveTo(r - 1, t + a);
			arrow.lineTo(b.right - 1, t + a * 1.5f);
			arrow.lineTo(r - 1, t + a * 2);
		} else {
			t += a;
			arrow.moveTo(l + a, t + 1);
			arrow.lineTo(l + a * 1.5f, b.top);
			arrow.lineTo(l + a * 2, t + 1);
		}
		arrow.close();
		body.addRoundRect(new RectF(l, t, r, btm), mRadius, mRadius, Path.Direction.CW);
		// mPath is replaced by the union each time, so repeated bounds changes do not stack
		// shapes. A draw before any bounds change paints an empty path.
		mPath.op(body, arrow, Path.Op.UNION);
	}

	@Override
	public boolean getPadding(Rect padding) {
		int a = (int) mArrow, p = (int) mRadius;
		// Radius on every side, plus the arrow length on the arrow side only. At density 2 with
		// the default gravity this gives left 8, top 24, right 8, bottom 8.
		padding.set(p + (mGravity == 1 ? a : 0), p + (mGravity != 1 && mGravity != 2 ? a : 0), p + (mGravity == 2 ? a : 0), p);
		return true;
	}

	@Override
	public void draw(Canvas canvas) {
		// Fill first, so the outline is painted over its edge.
		canvas.drawPath(mPath, mFill);
		canvas.drawPath(mPath, mStroke);
	}

	@Override
	public void setAlpha(int alpha) {
		mFill.setAlpha(alpha);
		mStroke.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		mFill.setColorFilter(cf);
		mStroke.setColorFilter(cf);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
