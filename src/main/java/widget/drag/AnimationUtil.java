package widget.drag;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

import java.util.List;

/**
 * 动画修补工具,在原动画基础上继续产生动画
 */
public class AnimationUtil {

	/**
	 * 创建移动动画
	 * 
	 * @param oldAnim
	 *            旧的动画
	 * @param oldRect
	 *            旧的矩形
	 * @param newRect
	 *            新的矩形
	 * @param drawTime
	 *            当前时间
	 * @return 新的动画
	 */
	public static TranslateAnimation createTranslateAnimation(TranslateAnimation oldAnim, Rect oldRect, Rect newRect,
			long drawTime) {
		// The new animation starts at the old position relative to the new one and ends at zero
		// offset. For example, moving left from 0 to 110 gives fromX = -110.
		float fromX = oldRect.left - newRect.left;
		float fromY = oldRect.top - newRect.top;
		// If an animation is already running, its current offset is added so the view continues
		// from where it is drawn. With the same move and a current offset of +30, fromX becomes
		// -80.
		if (oldAnim != null && oldAnim.hasStarted()) {
			Transformation trans = new Transformation();
			oldAnim.getTransformation(drawTime, trans);
			float[] values = new float[9];
			trans.getMatrix().getValues(values);
			fromX += values[Matrix.MTRANS_X];
			fromY += values[Matrix.MTRANS_Y];
		}
		return new TranslateAnimation(fromX, 0, fromY, 0);
	}

	/**
	 * 创建缩放动画
	 * 
	 * @param oldAnim
	 *            旧的动画
	 * @param oldRect
	 *            旧的矩形
	 * @param newRect
	 *            新的矩形
	 * @param pivotX
	 *            注意点X
	 * @param pivotY
	 *            注意点Y
	 * @param drawTime
	 *            当前时间
	 * @return 新的动画
	 */
	public static ScaleAnimation createScaleAnimation(ScaleAnimation oldAnim, Rect oldRect, Rect newRect, float pivotX,
			float pivotY, long drawTime) {
		// The start scale is old size over new size, so shrinking from 100 to 50 starts at 2.0. A
		// running scale is multiplied in.
		float fromX = oldRect.width() / (float) newRect.width();
		float fromY = oldRect.height() / (float) newRect.height();
		if (oldAnim != null && oldAnim.hasStarted()) {
			Transformation trans = new Transformation();
			oldAnim.getTransformation(drawTime, trans);
			float[] values = new float[9];
			trans.getMatrix().getValues(values);

			fromX *= values[Matrix.MSCALE_X];
			fromY *= values[Matrix.MSCALE_Y];
		}
		return new ScaleAnimation(fromX, 1, fromY, 1, pivotX, pivotY);
	}

	/**
	 * 创建全方位动画，包括移动,缩放
	 * 
	 * @param oldAnim
	 *            旧的动画
	 * @param oldRect
	 *            旧的矩形
	 * @param newRect
	 *            新的矩形
	 * @param drawTime
	 *            当前时间
	 * @see #createTranslateAnimation
	 * @see #createScaleAnimation
	 */
	public static Animation createFullAnimation(Animation oldAnim, Rect oldRect, Rect newRect, long drawTime) {
		TranslateAnimation transAnimOld = null;
		ScaleAnimation scaleAnimOld = null;
		// Translation and scale parts are taken from a lone animation or from a set. Inside a set,
		// the last one of each kind wins.
		if (oldAnim != null && oldAnim.hasStarted()) {
			if (oldAnim instanceof TranslateAnimation) {
				transAnimOld = (TranslateAnimation) oldAnim;
			} else if (oldAnim instanceof ScaleAnimation) {
				scaleAnimOld = (ScaleAnimation) oldAnim;
			} else if (oldAnim instanceof AnimationSet) {
				List<Animation> anims = ((AnimationSet) oldAnim).getAnimations();
				for (Animation a : anims) {
					if (a instanceof TranslateAnimation) {
						transAnimOld = (TranslateAnimation) a;
					} else if (a instanceof ScaleAnimation) {
						scaleAnimOld = (ScaleAnimation) a;
					}
				}
			}

		}

		// false means each child animation keeps its own interpolator.
		AnimationSet newAnim = new AnimationSet(false);
		TranslateAnimation transAnimNew = createTranslateAnimation(transAnimOld, oldRect, newRect, drawTime);
		// The pivot is the top-left corner, so scaling keeps the corner that the translation
		// moves.
		ScaleAnimation scaleAnimNew = createScaleAnimation(scaleAnimOld, oldRect, newRect, 0f, 0f, drawTime);
		// The set applies its last child first, so the scale is added before the translation:
		// the view is scaled about its corner, then that corner is moved.
		if (scaleAnimNew != null) {
			newAnim.addAnimation(scaleAnimNew);
		}
		if (transAnimNew != null) {
			newAnim.addAnimation(transAnimNew);
		}
		return newAnim;

	}
}
