// Stand-in for the kevin uCrop library: a small working crop view with only the members this program calls.
package com.kevin.crop.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

// The image view with the crop frame drawn over it.
public class UCropView extends FrameLayout {
	private final GestureCropImageView cropImageView;
	private final OverlayView overlayView;

	public UCropView(Context context) {
		this(context, null);
	}

	public UCropView(Context context, AttributeSet attrs) {
		super(context, attrs);
		cropImageView = new GestureCropImageView(context);
		overlayView = new OverlayView(context, cropImageView);
		cropImageView.overlay = overlayView;
		addView(cropImageView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		addView(overlayView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	public GestureCropImageView getCropImageView() {
		return cropImageView;
	}

	public OverlayView getOverlayView() {
		return overlayView;
	}
}
