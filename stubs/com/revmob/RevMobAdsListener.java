/* Stand-in for the ad service's listener: every callback, empty. */
package com.revmob;

/**
 * Each callback has an empty body, so a subclass need override only those it uses.
 */
public abstract class RevMobAdsListener {
	public void onRevMobSessionIsStarted() {
	}

	public void onRevMobSessionNotStarted(String message) {
	}

	public void onRevMobAdReceived() {
	}

	public void onRevMobAdNotReceived(String message) {
	}

	public void onRevMobAdDisplayed() {
	}

	public void onRevMobAdDismissed() {
	}

	public void onRevMobAdClicked() {
	}

	public void onRevMobVideoLoaded() {
	}

	public void onRevMobVideoNotCompletelyLoaded() {
	}

	public void onRevMobVideoStarted() {
	}

	public void onRevMobVideoFinished() {
	}

	public void onRevMobRewardedVideoLoaded() {
	}

	public void onRevMobRewardedVideoNotCompletelyLoaded() {
	}

	public void onRevMobRewardedVideoStarted() {
	}

	public void onRevMobRewardedVideoFinished() {
	}

	public void onRevMobRewardedVideoCompleted() {
	}

	public void onRevMobRewardedPreRollDisplayed() {
	}
}
