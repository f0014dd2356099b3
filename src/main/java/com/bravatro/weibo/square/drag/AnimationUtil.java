package com.bravatro.weibo.square.drag;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

import java.util.List;

/**
 * 帮助创建新的动画，在旧动画基础上
 *
 */
public class AnimationUtil {

    /**
     * 创建新的平移动画rect1 -> rect2，在旧动画oldAnim(旧动画还在运行时)基础上
     * @param oldAnim	old animation may null
     * @param rect1		source rect
     * @param rect2		destination rect
     * @param drawTime	current animation time
     * @return	new created translate animation
     */
    static public TranslateAnimation createTranslateAnimation(TranslateAnimation oldAnim,
                                                              Rect rect1, Rect rect2, long drawTime) {
        // Offsets are measured from rect2, where the view is laid out, so the move ends at 0
        // there. For example, rect1.left 100 and rect2.left 40 start it 60 px to the right.
        float fromXValue = rect1.left - rect2.left;
        float fromYValue = rect1.top - rect2.top;
        if(oldAnim!=null&&oldAnim.hasStarted()){
            Transformation trans = new Transformation();
            oldAnim.getTransformation(drawTime, trans);
            float[] matrixValues = new float[9];
            trans.getMatrix().getValues(matrixValues);
            // Adding the old animation's current translation starts the new one where the view is
            // drawn now, so an interrupted move does not jump.
            fromXValue = fromXValue + matrixValues[Matrix.MTRANS_X];
            fromYValue = fromYValue + matrixValues[Matrix.MTRANS_Y];
        }
        return new TranslateAnimation(fromXValue, 0f, fromYValue, 0f);
    }

    /**
     * Creates a scale animation from the size of rect1 to the size of rect2,
     * continuing from the old animation if it is still running
     * @param oldAnim	old animation may null
     * @param pivotX	scale pivot x
     * @param pivotY	scale pivot y
     * @param drawTime	current animation time
     * @return	new created scale animation
     */
    static public ScaleAnimation createScaleAnimation(ScaleAnimation oldAnim,
                                                      Rect rect1, Rect rect2, float pivotX, float pivotY, long drawTime) {
        // The start scale is the size ratio, ending at 1 (rect2's size). For example, widths 50
        // and 100 start at 0.5. rect2 needs a nonzero width and height.
        float sX = ((float) rect1.width()) / rect2.width();
        float sY = ((float) rect1.height()) / rect2.height();
        if(oldAnim!=null&&oldAnim.hasStarted()){
            Transformation trans = new Transformation();
            oldAnim.getTransformation(drawTime, trans);
            float[] matrixValues = new float[9];
            trans.getMatrix().getValues(matrixValues);
            // Multiplying by the old animation's current scale continues from the size drawn now,
            // not from rect1's size.
            sX = sX * matrixValues[Matrix.MSCALE_X];
            sY = sY * matrixValues[Matrix.MSCALE_Y];
        }
        return new ScaleAnimation(sX, 1.0f, sY, 1.0f, pivotX, pivotY);
    }

    /**
     * Not only Translate Animation
     */
    static public Animation createFullAnimation(Animation oldAnim,
                                                Rect destRect, Rect sourceRect, long drawTime){
        TranslateAnimation transAnimOld = null;
        ScaleAnimation scaleAnimOld = null;
        // Only a started animation is carried on. From a set, the last translate and last scale in
        // it are used.
        if(oldAnim!=null&&oldAnim.hasStarted()){
            if(oldAnim instanceof TranslateAnimation)
                transAnimOld = (TranslateAnimation)oldAnim;
            else if(oldAnim instanceof ScaleAnimation)
                scaleAnimOld = (ScaleAnimation)oldAnim;
            else if(oldAnim instanceof AnimationSet){
                List<Animation> list = ((AnimationSet) oldAnim).getAnimations();
                for(Animation temp: list){
                    if(temp instanceof TranslateAnimation)
                        transAnimOld = (TranslateAnimation)temp;
                    else if(temp instanceof ScaleAnimation)
                        scaleAnimOld = (ScaleAnimation)temp;
                }
            }
        }
        // Passing false lets each child keep its own interpolator. The view animates from
        // destRect's position and size to sourceRect's.
        AnimationSet newAnim = new AnimationSet(false);
        TranslateAnimation transAnimNew = createTranslateAnimation(transAnimOld, destRect, sourceRect, drawTime);
        // A pivot of 0,0 scales about the top-left corner, so the translation alone decides where
        // that corner goes.
        float pivotX = 0, pivotY = 0;
        ScaleAnimation scaleAnimNew = createScaleAnimation(scaleAnimOld, destRect, sourceRect,
                pivotX, pivotY, drawTime);
        // The set applies its last child first, so the scale is added before the translation:
        // the view is scaled about its corner, then that corner is moved.
        if(scaleAnimNew!=null){
            newAnim.addAnimation(scaleAnimNew);
        }
        if(transAnimNew!=null){
            newAnim.addAnimation(transAnimNew);
        }
        return newAnim;
    }
}
