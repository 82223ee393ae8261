/* Stand-in for the ad service's full-screen ad: show plays it through, calling each of its steps in turn a moment later. */
package com.revmob.ads.interstitial;

import com.revmob.RevMob;

public class RevMobFullscreen {
	private final Runnable[] steps;

	public RevMobFullscreen(Runnable... steps) {
		this.steps = steps;
	}

	public void show() {
		RevMob.later(() -> {
			// Every step runs at once, with no viewing time between them.
			for (Runnable step : steps) {
				step.run();
			}
		});
	}
}
