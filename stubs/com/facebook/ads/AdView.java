/*
 * Stand-in for the ad service's banner view: a plain stand-in that fetches nothing. A solid bar of the
 * size's height stands for the ad; a click on the view is a click on the ad. loadAd answers a moment
 * later on the main thread, unless the view is destroyed by then.
 */
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout implements Ad {
	static final int NO_FILL = 1001;

	private final String placementId;
	private AdListener listener;
	private boolean destroyed;

	public AdView(Context context, String placementId, AdSize adSize) {
		super(context);
		this.placementId = placementId;
		View bar = new View(context);
		bar.setBackgroundColor(Color.rgb(66, 103, 178));
		float density = context.getResources().getDisplayMetrics().density;
		addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, (int) (adSize.getHeight() * density)));
		setOnClickListener(v -> listener.onAdClicked(this));
	}

	public void setAdListener(AdListener adListener) {
		listener = adListener;
	}

	public void loadAd() {
		later(() -> {
			if (!destroyed) {
				answer(placementId, listener, this);
			}
		});
	}

	/** Answers a load: an empty placement id gets "No fill", as the service answers an unknown one. */
	static void answer(String placementId, AdListener listener, Ad ad) {
		if (placementId.isEmpty()) {
			listener.onError(ad, new AdError(NO_FILL, "No fill"));
		}
		else {
			listener.onAdLoaded(ad);
		}
	}

	/** Runs an answer a moment later on the main thread, as over a network. */
	static void later(Runnable answer) {
		// The delay is a fixed 100 ms, unlike a real fetch, whose time varies; the one-second
		// idles in the tests always cover it.
		new Handler(Looper.getMainLooper()).postDelayed(answer, 100);
	}

	@Override
	public void destroy() {
		destroyed = true;
		if (getParent() != null) {
			((ViewGroup) getParent()).removeView(this);
		}
	}
}
