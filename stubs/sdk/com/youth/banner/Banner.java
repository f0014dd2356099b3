// Stand-in for the youth Banner library: a small working banner with only the members this program calls.
package com.youth.banner;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import com.youth.banner.listener.OnBannerListener;
import com.youth.banner.loader.ImageLoader;
import java.util.ArrayList;
import java.util.List;

// Shows one image at a time with an "n/total" indicator; auto play moves on every 2 seconds.
public class Banner extends FrameLayout {
	private static final int DELAY = 2000;
	private final ImageView image;
	private final TextView indicator;
	private final List<Object> items = new ArrayList<>();
	private ImageLoader loader;
	private OnBannerListener listener;
	private boolean autoPlay = true, playing;
	private int current;

	private final Runnable next = new Runnable() {
		public void run() {
			if (items.isEmpty()) return;
			show((current + 1) % items.size());
			postDelayed(this, DELAY);
		}
	};

	public Banner(Context context) {
		this(context, null);
	}

	public Banner(Context context, AttributeSet attrs) {
		super(context, attrs);
		image = new ImageView(context);
		image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		image.setOnClickListener(v -> {
			if (listener != null && !items.isEmpty()) listener.OnBannerClick(current);
		});
		addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// The library defaults to dot indicators, but this stub always shows a text counter.
		indicator = new TextView(context);
		indicator.setTextColor(Color.WHITE);
		indicator.setShadowLayer(2, 1, 1, Color.BLACK);
		indicator.setPadding(12, 6, 12, 6);
		addView(indicator, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
	}

	// 5 left, 6 centre, 7 right
	public void setIndicatorGravity(int gravity) {
		int h = gravity == 5 ? Gravity.LEFT : gravity == 7 ? Gravity.RIGHT : Gravity.CENTER_HORIZONTAL;
		((LayoutParams) indicator.getLayoutParams()).gravity = Gravity.BOTTOM | h;
		indicator.requestLayout();
	}

	public void setImageLoader(ImageLoader loader) {
		this.loader = loader;
	}

	public void setOnBannerListener(OnBannerListener listener) {
		this.listener = listener;
	}

	public void isAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	/**
	 * The library's update calls start() again, but this stub only swaps the list and shows the
	 * first item, so auto play keeps running only if start had already set it going.
	 */
	public void update(List<?> list) {
		items.clear();
		items.addAll(list);
		current = 0;
		if (!items.isEmpty()) show(0);
	}

	public void start() {
		stopAutoPlay();
		if (items.isEmpty()) return;
		show(current);
		playing = autoPlay && items.size() > 1;
		if (playing) postDelayed(next, DELAY);
	}

	public void stopAutoPlay() {
		playing = false;
		removeCallbacks(next);
	}

	private void show(int position) {
		current = position;
		if (loader != null) loader.displayImage(getContext(), items.get(position), image);
		indicator.setText((position + 1) + "/" + items.size());
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (playing) {
			removeCallbacks(next);
			postDelayed(next, DELAY);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(next);
		super.onDetachedFromWindow();
	}
}
