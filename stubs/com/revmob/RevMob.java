/*
 * Stand-in for the ad service's session: a plain stand-in that fetches nothing. Answers come a moment
 * later on the main thread, as over a network; an empty app id or placement id is refused. User details
 * are kept and logged.
 */
package com.revmob;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.revmob.ads.banner.RevMobBanner;
import com.revmob.ads.interstitial.RevMobFullscreen;

import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RevMob {
	private final Map<String, Object> userDetails = new HashMap<String, Object>();

	/**
	 * The activity is ignored in this stub, while the ad service needs it to start the session.
	 */
	public static RevMob startWithListener(Activity activity, RevMobAdsListener listener, String appId) {
		answer(appId, () -> listener.onRevMobSessionNotStarted("Invalid app id"), listener::onRevMobSessionIsStarted);
		return new RevMob();
	}

	/** Runs an answer a moment later on the main thread, as over a network. */
	public static void later(Runnable answer) {
		new Handler(Looper.getMainLooper()).postDelayed(answer, 100);
	}

	/** Answers a request a moment later: refused for an empty id, accepted otherwise. */
	private static void answer(String id, Runnable refused, Runnable accepted) {
		later(id.isEmpty() ? refused : accepted);
	}

	/** Answers a load: the ad is received, or not for an empty placement id. */
	private static void load(String placementId, RevMobAdsListener listener, Runnable received) {
		answer(placementId, () -> listener.onRevMobAdNotReceived("No ad for an empty placement id"), received);
	}

	private void setUserDetail(String name, Object value) {
		userDetails.put(name, value);
		Log.i("RevMob", name + " " + value);
	}

	public void setUserGender(RevMobUserGender gender) {
		setUserDetail("gender", gender);
	}

	public void setUserPage(String page) {
		setUserDetail("page", page);
	}

	public void setUserAgeRangeMin(int min) {
		setUserDetail("ageRangeMin", min);
	}

	public void setUserAgeRangeMax(int max) {
		setUserDetail("ageRangeMax", max);
	}

	public void setUserBirthday(GregorianCalendar birthday) {
		setUserDetail("birthday", String.format("%tF", birthday));
	}

	public void setUserInterests(List<String> interests) {
		setUserDetail("interests", interests);
	}

	public RevMobBanner createBanner(Activity activity, String placementId, RevMobAdsListener listener) {
		RevMobBanner banner = new RevMobBanner(activity, listener);
		load(placementId, listener, listener::onRevMobAdReceived);
		return banner;
	}

	public RevMobFullscreen createFullscreen(Activity activity, String placementId, RevMobAdsListener listener) {
		// The activity is ignored here, while the ad service shows its full-screen ads over it.
		load(placementId, listener, listener::onRevMobAdReceived);
		return new RevMobFullscreen(listener::onRevMobAdDisplayed, listener::onRevMobAdDismissed);
	}

	public RevMobFullscreen createVideo(Activity activity, String placementId, RevMobAdsListener listener) {
		load(placementId, listener, listener::onRevMobVideoLoaded);
		return new RevMobFullscreen(listener::onRevMobVideoStarted, listener::onRevMobVideoFinished, listener::onRevMobAdDismissed);
	}

	public RevMobFullscreen createRewardedVideo(Activity activity, String placementId, RevMobAdsListener listener) {
		load(placementId, listener, listener::onRevMobRewardedVideoLoaded);
		return new RevMobFullscreen(listener::onRevMobRewardedVideoStarted, listener::onRevMobRewardedVideoCompleted, listener::onRevMobRewardedVideoFinished);
	}
}
