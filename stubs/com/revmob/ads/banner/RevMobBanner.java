/* Stand-in for the ad service's banner: a solid bar that stands for the ad; a click on it is a click on the ad. */
package com.revmob.ads.banner;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

import com.revmob.RevMobAdsListener;

public class RevMobBanner extends View {
	public RevMobBanner(Activity activity, RevMobAdsListener listener) {
		super(activity);
		setBackgroundColor(Color.rgb(230, 80, 40));
		setMinimumHeight((int) (50 * activity.getResources().getDisplayMetrics().density));
		setMinimumWidth((int) (320 * activity.getResources().getDisplayMetrics().density));
		setOnClickListener(v -> listener.onRevMobAdClicked());
	}

	public void hide() {
		setVisibility(GONE);
	}
}
