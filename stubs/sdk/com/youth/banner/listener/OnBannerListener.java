// Stand-in for the youth Banner library: a small working banner with only the members this program calls.
package com.youth.banner.listener;

public interface OnBannerListener {
	void OnBannerClick(int position);
}
