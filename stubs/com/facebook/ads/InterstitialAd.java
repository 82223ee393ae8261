/*
 * Stand-in for the ad service's interstitial: a plain stand-in that fetches and shows nothing. loadAd
 * answers as AdView's does; show reports it displayed, then dismissed, as when the viewer closes it.
 */
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd implements Ad {
	private final String placementId;
	private InterstitialAdListener listener;
	private boolean destroyed;

	/**
	 * The context is ignored in this stub, while the ad service's interstitial needs it to show
	 * its ad.
	 */
	public InterstitialAd(Context context, String placementId) {
		this.placementId = placementId;
	}

	public void setAdListener(InterstitialAdListener adListener) {
		listener = adListener;
	}

	public void loadAd() {
		AdView.later(() -> {
			if (!destroyed) {
				AdView.answer(placementId, listener, this);
			}
		});
	}

	public void show() {
		AdView.later(() -> {
			if (!destroyed) {
				listener.onInterstitialDisplayed(this);
				listener.onInterstitialDismissed(this);
			}
		});
	}

	@Override
	public void destroy() {
		destroyed = true;
	}
}
