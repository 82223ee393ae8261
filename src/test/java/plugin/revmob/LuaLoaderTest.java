/*
 * Runs plug-in revmob's Lua API on MainLuaRunner in the same way as the fbAudienceNetwork tests.
 * Here, though, bad calls are logged under "Corona" rather than raised, so the checks read the log
 * and chunks carry on past a bad call. init with an appId also starts a session, which is why
 * sessionStarted follows init. Full-screen ads play through and close within a single show, and
 * pausing and resuming the activity drops them while banners stay.
 */
package plugin.revmob;

import static com.ansca.corona.MainLuaRunner.EVENTS;
import static com.ansca.corona.MainLuaRunner.logged;
import static com.ansca.corona.MainLuaRunner.lua;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.ansca.corona.MainLuaRunner;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LuaLoaderTest {
	private FrameLayout overlay;

	@Before
	public void setUp() {
		overlay = MainLuaRunner.start(null).getOverlayView();
		// There is no err helper here, since these calls log their errors instead of raising them.
		lua(EVENTS + " revmob = require 'plugin.revmob'");
	}

	@After
	public void tearDown() {
		MainLuaRunner.end();
	}

	@Test
	public void requireAndInit() {
		assertEquals("function function function function function function function", lua("local s = {} for _, f in ipairs({'init', 'startSession', 'setUserDetails', 'load', 'isLoaded', 'show', 'hide'}) do s[#s + 1] = type(revmob[f]) end return table.concat(s, ' ')"));
		lua("revmob.init(listener, {appId = 'APP'})");
		assertEquals("init nil nil, sessionStarted nil nil", lua("return events()"));
		assertEquals("revmob", lua("return last.provider"));
	}

	@Test
	public void initFailuresAndCallsBeforeInit() {
		// None of these calls raises, so one chunk can try all six before init, and each one logs
		// its own signature.
		lua("revmob.startSession() revmob.setUserDetails({}) revmob.load('banner', 'b1') revmob.isLoaded('b1') revmob.show('b1') revmob.hide('b1')");
		for (String call : new String[] { "startSession()", "setUserDetails(options)", "load(adUnitType, placementId)", "isLoaded(placementId)", "show(placementId, options)", "hide(placementId)" }) {
			assertTrue(call, logged("Corona", "revmob." + call + " you must call revmob.init()"));
		}
		lua("revmob.init(listener) revmob.load('banner', 'b1')");
		assertTrue(logged("Corona", "options (table) expected, got no value"));
		lua("revmob.init(listener, {})");
		assertTrue(logged("Corona", "options.appId (string) expected, got nil"));
		// A table listener is called through its adsRequest method with itself as the first
		// argument, as CoronaLua.dispatchEvent does for an event named adsRequest; an empty appId
		// gives sessionFailed.
		lua("revmob.init({adsRequest = function(self, e) listener(e) end}, {appId = ''})");
		assertEquals("init nil nil, sessionFailed nil nil", lua("return events()"));
	}

	@Test
	public void startSessionAgain() {
		lua("revmob.init(listener, {appId = 'APP'})");
		lua("revmob.startSession()");
		// A later startSession emits sessionStarted again, after the one that init gave.
		assertEquals("init nil nil, sessionStarted nil nil, sessionStarted nil nil", lua("return events()"));
	}

	@Test
	public void setUserDetails() {
		lua("revmob.init(listener, {appId = 'APP'})");
		// month counts from 0, so month 0 with day 15 is logged as 1990-01-15; gender is logged in
		// upper case.
		lua("revmob.setUserDetails({gender = 'female', userPage = 'p', userAgeRange = {min = 18, max = 34}, userBirthday = {year = 1990, month = 0, day = 15}, userInterests = {'music', 'games'}})");
		for (String detail : new String[] { "gender FEMALE", "page p", "ageRangeMin 18", "ageRangeMax 34", "birthday 1990-01-15", "interests [music, games]" }) {
			assertTrue(detail, logged("RevMob", detail));
		}
		// One bad field drops the whole call: the valid birthday in the same table is never
		// logged.
		lua("revmob.setUserDetails({userAgeRange = {min = 'x'}, userBirthday = {year = 2000, month = 1, day = 2}})");
		assertTrue(logged("Corona", "userAgeRange.min must be a number"));
		assertFalse(logged("RevMob", "birthday 2000"));
		lua("revmob.setUserDetails({userInterests = {}})");
		assertTrue(logged("Corona", "userInterests table must not be empty"));
	}

	@Test
	public void loadEachType() {
		lua("revmob.init(listener, {appId = 'APP'})");
		// events() first clears init's events. popup is unsupported, so it is logged, gets no
		// event and is not loaded.
		lua("events() revmob.load('banner', 'b1') revmob.load('interstitial', 'i1') revmob.load('video', 'v1') revmob.load('rewardedVideo', 'r1') revmob.load('popup', 'p1')");
		assertEquals("loaded banner b1, loaded interstitial i1, loaded video v1, loaded rewardedVideo r1", lua("return events()"));
		assertEquals("true true true true false", lua("local s = {} for _, id in ipairs({'b1', 'i1', 'v1', 'r1', 'p1'}) do s[#s + 1] = tostring(revmob.isLoaded(id)) end return table.concat(s, ' ')"));
		assertTrue(logged("Corona", "Unsupported Ad unit type"));
	}

	@Test
	public void showBanner() {
		lua("revmob.init(listener, {appId = 'APP'}) revmob.load('banner', 'b1')");
		lua("revmob.show('b1', {yAlign = 'bottom'})");
		// The overlay child is the banner's RelativeLayout, with the ad view as its first child.
		RelativeLayout layout = (RelativeLayout) overlay.getChildAt(0);
		assertEquals(View.VISIBLE, layout.getChildAt(0).getVisibility());
		assertEquals(Gravity.BOTTOM, layout.getGravity() & Gravity.VERTICAL_GRAVITY_MASK);
		assertTrue(lua("return events()").endsWith("loaded banner b1, displayed banner b1"));
		// An unknown yAlign is logged, and the same layout falls back to top.
		lua("revmob.show('b1', {yAlign = 'middle'})");
		assertTrue(logged("Corona", "Invalid banner alignment specified"));
		assertEquals(Gravity.TOP, layout.getGravity() & Gravity.VERTICAL_GRAVITY_MASK);
	}

	@Test
	public void showFullScreenAds() {
		lua("revmob.init(listener, {appId = 'APP'}) revmob.load('interstitial', 'i1') revmob.load('video', 'v1') revmob.load('rewardedVideo', 'r1')");
		lua("events() revmob.show('i1') revmob.show('v1') revmob.show('r1')");
		// Each full-screen show runs to its end within one call, with its own begin and end
		// events; rewarded videos add rewardedVideoCompleted.
		assertEquals("displayed interstitial i1, hidden interstitial i1, videoPlaybackBegan video v1, videoPlaybackEnded video v1, hidden video v1, "
				+ "rewardedVideoPlaybackBegan rewardedVideo r1, rewardedVideoCompleted rewardedVideo r1, rewardedVideoPlaybackEnded rewardedVideo r1", lua("return events()"));
		assertEquals("false false false", lua("return tostring(revmob.isLoaded('i1')) .. ' ' .. tostring(revmob.isLoaded('v1')) .. ' ' .. tostring(revmob.isLoaded('r1'))"));
	}

	@Test
	public void hideBanner() {
		lua("revmob.init(listener, {appId = 'APP'}) revmob.load('banner', 'b1') revmob.load('interstitial', 'i1')");
		// Hiding removes the banner and forgets it; hiding an interstitial only logs and leaves it
		// loaded.
		lua("revmob.show('b1') revmob.hide('b1') revmob.hide('i1')");
		assertEquals(0, overlay.getChildCount());
		assertEquals("false true", lua("return tostring(revmob.isLoaded('b1')) .. ' ' .. tostring(revmob.isLoaded('i1'))"));
		assertTrue(logged("Corona", "Only banner Ads can be hidden"));
	}

	@Test
	public void failedLoad() {
		lua("revmob.init(listener, {appId = 'APP'})");
		lua("events() revmob.load('interstitial', '')");
		assertEquals("failed interstitial ", lua("return events()"));
		// An empty placement id fails with isError true and this response.
		assertEquals("true No ad for an empty placement id", lua("return tostring(last.isError) .. ' ' .. last.response"));
		assertEquals("false", lua("return revmob.isLoaded('')"));
	}

	@Test
	public void clickOnBanner() {
		lua("revmob.init(listener, {appId = 'APP'}) revmob.load('banner', 'b1')");
		// The click below goes to the ad view inside the banner's layout, not to the layout
		// itself.
		lua("revmob.show('b1')");
		((RelativeLayout) overlay.getChildAt(0)).getChildAt(0).performClick();
		assertTrue(lua("return events()").endsWith("displayed banner b1, clicked banner b1"));
	}

	@Test
	public void resumeDropsFullScreenAds() {
		lua("revmob.init(listener, {appId = 'APP'}) revmob.load('banner', 'b1') revmob.load('interstitial', 'i1') revmob.load('video', 'v1')");
		// pause then resume sends onSuspended and then onResumed; afterwards only the banner is
		// still loaded.
		MainLuaRunner.controller().pause().resume();
		assertEquals("true false false", lua("return tostring(revmob.isLoaded('b1')) .. ' ' .. tostring(revmob.isLoaded('i1')) .. ' ' .. tostring(revmob.isLoaded('v1'))"));
	}

	@Test
	public void runtimeExitNeedsInitAgain() {
		lua("revmob.init(listener, {appId = 'APP'})");
		MainLuaRunner.end();
		// Ending the runtime logs nothing by itself; the not-initialized message comes only with
		// the next call.
		assertFalse(logged("Corona", "you must call revmob.init()"));
		lua("revmob.load('banner', 'b1')");
		assertTrue(logged("Corona", "revmob.load(adUnitType, placementId) you must call revmob.init()"));
	}

	@Test
	public void beaconReportsCarryThePlugin() throws Exception {
		BlockingQueue<String> reports = MainLuaRunner.beacon();
		// The interstitial's request report is sent at load, and its impression report at show.
		lua("revmob.init(listener, {appId = 'APP'}) revmob.load('interstitial', 'i1')");
		String request = reports.poll(10, TimeUnit.SECONDS);
		lua("revmob.show('i1')");
		String impression = reports.poll(10, TimeUnit.SECONDS);
		assertTrue(request.contains("\"plugin\":\"plugin.revmob\"") && request.contains("\"eventType\":\"request\""));
		assertTrue(impression.contains("\"plugin\":\"plugin.revmob\"") && impression.contains("\"eventType\":\"impression\""));
	}
}
