/*
 * Checks plug-in fbAudienceNetwork's Lua API on MainLuaRunner. Every test gets a new activity with
 * no main.lua and requires the plug-in as ads. It then asserts on the events that EVENTS records,
 * the overlay's child views, the logs and the beacon reports. Ad answers come from the AdView
 * stub: an empty placement id fails with No fill, and any other id loads 100 ms later, within the
 * one-second idles of lua. The plug-in's static rand is swapped by reflection, so perk swaps can
 * be forced on or off.
 */
package plugin.fbAudienceNetwork;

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

import java.util.Random;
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

	/** Draws perk swaps always, or never. */
	private static void drawPerk(boolean always) throws Exception {
		// The field is private and static and is reached by reflection; it stays set across tests,
		// which is why setUp sets it back before each start.
		java.lang.reflect.Field rand = LuaLoader.class.getDeclaredField("rand");
		rand.setAccessible(true);
		rand.set(null, new Random() {
			@Override
			public int nextInt(int bound) {
				// With always the draw is 0, otherwise it is the top value bound - 1, so a bound
				// of 10 gives 0 or 9.
				return always ? 0 : bound - 1;
			}
		});
	}

	@Before
	public void setUp() throws Exception {
		drawPerk(false);
		overlay = MainLuaRunner.start(null).getOverlayView();
		// err calls through pcall and returns pcall's second value: the error message on failure,
		// or the function's first result on success.
		lua(EVENTS + " ads = require 'plugin.fbAudienceNetwork' function err(...) return select(2, pcall(...)) end");
	}

	@After
	public void tearDown() {
		MainLuaRunner.end();
	}

	@Test
	public void requireAndInit() {
		assertEquals("function function function function function function", lua("local s = {} for _, f in ipairs({'init', 'load', 'show', 'hide', 'isLoaded', 'getSize'}) do s[#s + 1] = type(ads[f]) end return table.concat(s, ' ')"));
		// The second init is ignored: only one init event appears, and its device hash never
		// reaches AdSettings.
		lua("ads.init(listener, 'HASH') ads.init(listener, 'OTHER')");
		// Each event reads as phase, type and placement id; init has neither of the last two, so
		// both show as nil.
		assertEquals("init nil nil", lua("return events()"));
		assertEquals("fbAudienceNetwork", lua("return last.provider"));
		assertTrue(logged("AdSettings", "HASH"));
		assertFalse(logged("AdSettings", "OTHER"));
	}

	@Test
	public void initErrorsAndCallsBeforeInit() {
		for (String call : new String[] { "load, 'banner', 'b1'", "show, 'banner', 'b1'", "hide, 'b1'", "isLoaded, 'b1'", "getSize, 'b1'" }) {
			assertTrue(call, lua("return err(ads." + call + ")").contains("you must call fbAudienceNetwork.init()"));
		}
		assertTrue(lua("return err(ads.init, 5)").contains("listener function expected, got number"));
		assertTrue(lua("return err(ads.init, listener, {})").contains("device hashed id table is empty"));
		// Clearing package.loaded makes require run the runtime's searcher again, which builds a
		// new LuaLoader for each of the next two calls.
		String fresh = "package.loaded['plugin.fbAudienceNetwork'] = nil ads = require 'plugin.fbAudienceNetwork' ";
		assertTrue(lua(fresh + "return err(ads.init, listener, {'A', 5})").contains("at index 2 expected, got number"));
		lua(fresh + "ads.init(listener, {'A', 'B'})");
		assertTrue(logged("AdSettings", "A") && logged("AdSettings", "B"));
	}

	@Test
	public void loadIsLoadedAndGetSize() {
		// The chunk runs in one go, before the looper runs the 100 ms load answers, so getSize is
		// asked about a banner that is still unanswered and returns no values.
		assertEquals("0", lua("ads.init(listener) ads.load('banner', 'b1', 'BANNER_HEIGHT_90') ads.load('interstitial', 'i1') return select('#', ads.getSize('b1'))"));
		assertEquals("init nil nil, loaded banner b1, loaded interstitial i1", lua("return events()"));
		// A loaded banner already sits in the overlay, but it stays GONE until shown.
		assertEquals(View.GONE, overlay.getChildAt(0).getVisibility());
		assertEquals("true true false", lua("return tostring(ads.isLoaded('b1')) .. ' ' .. tostring(ads.isLoaded('i1')) .. ' ' .. tostring(ads.isLoaded('never-loaded'))"));
		// The width is 320 and the height is that of BANNER_HEIGHT_90.
		assertEquals("320 90", lua("return table.concat({ads.getSize('b1')}, ' ')"));
		assertEquals("0", lua("return select('#', ads.getSize('i1'))"));
		lua("ads.load('banner', 'b2', 'HUGE')");
		assertTrue(logged("Corona", "Invalid banner size specified"));
		// An unknown size name is logged, and the banner falls back to a height of 50.
		assertEquals("320 50", lua("return table.concat({ads.getSize('b2')}, ' ')"));
		assertTrue(lua("return err(ads.load, 'banner', 'b3', 5)").contains("banner size (string) expected, got number"));
	}

	@Test
	public void showBannerDestroysTheOthers() {
		lua("ads.init(listener) ads.load('banner', 'b1') ads.load('banner', 'b2')");
		// Showing b1 destroys the other loaded banner, b2, which leaves one overlay child and b2
		// not loaded.
		lua("ads.show('banner', 'b1', {yAlign = 'bottom'})");
		assertEquals(1, overlay.getChildCount());
		RelativeLayout banner = (RelativeLayout) overlay.getChildAt(0);
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertEquals(Gravity.BOTTOM, banner.getGravity() & Gravity.VERTICAL_GRAVITY_MASK);
		assertEquals("true false", lua("return tostring(ads.isLoaded('b1')) .. ' ' .. tostring(ads.isLoaded('b2'))"));
		// Showing the banner again reuses the same view and sets the given y as its top padding.
		lua("ads.show('banner', 'b1', {y = 40})");
		assertEquals(40, banner.getPaddingTop());
	}

	@Test
	public void clickOnBanner() {
		lua("ads.init(listener) ads.load('banner', 'b1')");
		lua("ads.show('banner', 'b1')");
		// The click lands on the AdView, whose click listener turns it into a clicked event.
		overlay.getChildAt(0).performClick();
		assertEquals("init nil nil, loaded banner b1, clicked banner b1", lua("return events()"));
	}

	@Test
	public void showInterstitialClosesIt() {
		lua("ads.init(listener) ads.load('interstitial', 'i1')");
		lua("ads.show('interstitial', 'i1')");
		// Showing the interstitial yields a closed event within the same lua call, after which it
		// no longer counts as loaded.
		assertEquals("init nil nil, loaded interstitial i1, closed interstitial i1", lua("return events()"));
		assertEquals("false", lua("return ads.isLoaded('i1')"));
	}

	@Test
	public void hideBanner() {
		lua("ads.init(listener) ads.load('banner', 'b1') ads.load('interstitial', 'i1')");
		// Hiding a banner removes it from the overlay and forgets it; hiding an interstitial only
		// logs.
		lua("ads.show('banner', 'b1') ads.hide('b1') ads.hide('i1')");
		assertEquals(0, overlay.getChildCount());
		assertEquals("false", lua("return ads.isLoaded('b1')"));
		assertTrue(logged("Corona", "interstitial ads can't be hidden"));
	}

	@Test
	public void failedLoad() {
		lua("ads.init(listener) ads.load('banner', '')");
		// The failed event's placement id is the empty string, hence the trailing space.
		assertEquals("init nil nil, failed banner ", lua("return events()"));
		// The response joins the AdError's code and message, here 1001 and "No fill".
		assertEquals("true Error Code: 1001. Reason: No fill", lua("return tostring(last.isError) .. ' ' .. last.response"));
		assertEquals(0, overlay.getChildCount());
		assertEquals("false", lua("return ads.isLoaded('')"));
	}

	@Test
	public void runtimeExitDestroysAdsAndNeedsInitAgain() {
		lua("ads.init(listener) ads.load('banner', 'b1') ads.load('interstitial', 'i1')");
		// Ending the activity tells onExiting, which removes the views and drops init; lua still
		// works afterwards because the controller keeps the old runtime's Lua state.
		MainLuaRunner.end();
		assertEquals(0, overlay.getChildCount());
		assertTrue(lua("return err(ads.load, 'banner', 'b1')").contains("you must call fbAudienceNetwork.init()"));
	}

	@Test
	public void beaconReportsRequestAndImpression() throws Exception {
		// The server is started before init, so the property is already set when load sends its
		// request report.
		BlockingQueue<String> reports = MainLuaRunner.beacon();
		lua("ads.init(listener) ads.load('banner', 'b1')");
		// Reports come from the beacon's own thread in real time, hence a blocking poll of up to
		// 10 seconds, which gives null on timeout.
		String request = reports.poll(10, TimeUnit.SECONDS);
		lua("ads.show('banner', 'b1')");
		String impression = reports.poll(10, TimeUnit.SECONDS);
		// These fields are in every report; under Robolectric, Build.MODEL reads robolectric.
		for (String part : new String[] { "\"plugin\":\"plugin.fbAudienceNetwork\"", "\"pluginVersion\":\"1.2\"", "\"placementId\":\"b1\"", "\"model\":\"robolectric\"" }) {
			assertTrue(part, request.contains(part) && impression.contains(part));
		}
		assertTrue(request.contains("\"eventType\":\"request\"") && impression.contains("\"eventType\":\"impression\""));
	}

	@Test
	public void perkSwapUntilAShownInterstitial() throws Exception {
		drawPerk(true);
		// With swaps forced, loading i1 reports the perk placement id instead, yet i1 still counts
		// as loaded.
		lua("ads.init(listener) ads.load('interstitial', 'i1')");
		assertEquals("init nil nil, loaded interstitial YOUR_PERK_INTERSTITIAL_PLACEMENT_ID", lua("return events()"));
		assertEquals("true", lua("return ads.isLoaded('i1')"));
		lua("ads.show('interstitial', 'i1')");
		// With swaps off again, the shown perk interstitial closes, and then i2 loads under its
		// own id.
		drawPerk(false);
		lua("ads.load('interstitial', 'i2')");
		assertEquals("closed interstitial YOUR_PERK_INTERSTITIAL_PLACEMENT_ID, loaded interstitial i2", lua("return events()"));
	}
}
