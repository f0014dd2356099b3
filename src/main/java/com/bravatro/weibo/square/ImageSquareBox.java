/*
 * A square box whose content is an ImageSwitcher, made in makeBoxView with this box as its view
 * factory, so each child the switcher shows is a full-size image stretched to fit on a violet
 * background. The image and animation setters forward to the switcher and return this box for
 * chaining.
 */
package com.bravatro.weibo.square;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.bravatro.weibo.R;

/**
 * 图片义务框
 */
 public class ImageSquareBox extends SquareBox implements ViewSwitcher.ViewFactory {
	private ImageSwitcher mImageSwitcher;

	public ImageSquareBox(Context context) {
		super(context);
	}
	@Override
	protected View makeBoxView() {
		// The setters below use mImageSwitcher, so they need this method to have run first.
		mImageSwitcher = new ImageSwitcher(getContext());
		mImageSwitcher.setFactory(this);
		return mImageSwitcher;
	}

	/**
	 * Called by the switcher to create each child view it flips between.
	 */
	public View makeView() {
		ImageView imageView = new ImageView(getContext());
		imageView.setBackgroundResource(R.color.violet);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		imageView.setLayoutParams(new ImageSwitcher.LayoutParams(
				ImageSwitcher.LayoutParams.FILL_PARENT,
				ImageSwitcher.LayoutParams.FILL_PARENT));
		return imageView;
	}
	@Override
	public void onSquareModeChange(int newMode) {
		super.onSquareModeChange(newMode);
	}
	/**
	 * 不直接显示背景，为了表现动画效果
	 */
	public ImageSquareBox setImageDrawable(Drawable imageDrawable) {
		// Going through the switcher shows the new image in its other child, so the in and out
		// animations play.
		mImageSwitcher.setImageDrawable(imageDrawable);
		return this;
	}
	public ImageSquareBox setImageResource(int imageResource) {
		mImageSwitcher.setImageResource(imageResource);
		return this;
	}
	public ImageSquareBox setInAnimation(Animation animation) {
		mImageSwitcher.setInAnimation(animation);
		return this;
	}
	public ImageSquareBox setOutAnimation(Animation animation) {
		mImageSwitcher.setOutAnimation(animation);
		return this;
	}
}
