/*
 * Exposes Facebook Audience Network banner and interstitial ads to Corona Lua code as a module
 * with init, load, show, hide, isLoaded and getSize. Lua calls run on the runtime thread, where
 * they check their arguments and then post the ad work to the Android UI thread. SDK callbacks
 * report back through dispatchLuaEvent, which goes to the UI thread and then sends a task to the
 * runtime, so the listener registered by init receives an adsRequest event. Per-ad state lives in
 * fbAds, keyed by the placement ID actually requested, and in adInfo, keyed by the caller's ID.
 * init must run first, and onExiting tears everything down so init can run again.
 */
package plugin.fbAudienceNetwork;

import android.content.Context;
import android.graphics.Point;
import android.util.Log;
import android.view.Gravity;
import android.view.View;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;
import com.naef.jnlua.NamedJavaFunction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

/**
 * Serves both as the function Corona invokes to load the module and as a runtime lifecycle
 * listener, so one instance holds the ad maps, the listener reference and the dispatcher that all
 * inner classes share.
 */
public class LuaLoader implements JavaFunction, CoronaRuntimeListener {
	/**
	 * Shared by every instance; load draws from it to decide whether to swap in the perk placement
	 * IDs.
	 */
	private static Random rand = new Random();
	
	/**
	 * Null until init. Maps the placement ID actually requested, possibly a perk ID, to a property
	 * map. That map holds the SDK ad object under adView, the unit type under adType and a
	 * hasLoaded flag. Banners also carry bannerSize, height and, once laid out, width. An entry
	 * exists from load until hide, dismissal, an error or removeBannerAds drops it.
	 */
	private Map<String, Object> fbAds;
	/**
	 * Null until init. Maps each placement ID the caller passed to load onto the unit type it was
	 * loaded as. It is recorded before any perk substitution, so getSize and isLoaded can find the
	 * type from the caller's own ID.
	 */
	private Map<String, String> adInfo;
	
	/**
	 * Created on the first onLoaded and used by every dispatchLuaEvent overload to run work on the
	 * Lua runtime thread.
	 */
	private CoronaRuntimeTaskDispatcher fRuntimeTaskDispatcher;
	
	private final String kName = "plugin.fbAudienceNetwork";
	private final String kVersionNumber = "1.2";
	/**
	 * Name of every event sent to the Lua listener, and the event name that init's listener check
	 * expects.
	 */
	private final String kEvent = "adsRequest";
	private final String kProviderName = "fbAudienceNetwork";
	
	private String perkBannerPlacementId = "YOUR_PERK_BANNER_PLACEMENT_ID";
	private String perkInterstitialPlacementId = "YOUR_PERK_INTERSTITIAL_PLACEMENT_ID";
	/**
	 * Bounds for perkPlacementRatio; load resets the ratio to the minimum whenever it is above the
	 * maximum.
	 */
	private final int minPerkPlacementRatio = 40;
	private final int maxPerkPlacementRatio = 50;
	private int perkPlacementRatio = maxPerkPlacementRatio; // Chance out of 1000 that a load request switches to the Perk placement IDs
	/**
	 * Set by load on a random draw and cleared by hide, a shown interstitial or an error on a perk
	 * ID. While it is set, show, hide, isLoaded and getSize look up the perk ID instead of the
	 * caller's.
	 */
	private boolean usePerkPlacementId = false;
	
	/**
	 * The banner last passed to show; removeBannerAds(false) spares only the entry with this key.
	 */
	private String currentBannerPlacementId = null;
	
	/**
	 * Keys of the per-ad property maps stored in fbAds; the two ad names also serve as the unit
	 * types Lua passes to load and show.
	 */
	private final String BANNER_AD_NAME = "banner";
	private final String INTERSTITIAL_AD_NAME = "interstitial";
	private final String BANNER_SIZE_KEY = "bannerSize";
	private final String BANNER_WIDTH_KEY = "width";
	private final String BANNER_HEIGHT_KEY = "height";
	private final String HAS_LOADED_KEY = "hasLoaded";
	private final String AD_VIEW_KEY = "adView";
	private final String AD_UNIT_TYPE_KEY = "adType";
	
	private final String CORONA_LOG_TAG = "Corona";
	
	/**
	 * Registry reference to the Lua listener from init. REFNIL means init has not run, and every
	 * other Lua function rejects calls in that state.
	 */
	private int fListener;
	
	/**
	 * Registering here lets onLoaded and onExiting reach this instance.
	 */
	public LuaLoader() {
		fListener = CoronaLua.REFNIL;
		CoronaEnvironment.addRuntimeListener(this);
	}

	@Override
	public int invoke(LuaState L) {
		// Builds the six Lua functions and registers them under the module name Corona passes as
		// argument 1. Returning 1 hands the module table that register leaves on the stack back to
		// require.
		NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
				new init(),
				new load(),
				new show(),
				new hide(),
				new isLoaded(),
				new getSize()
		};
		String libName = L.toString(1);
		L.register(libName, luaFunctions);
		return 1;
	}
	
	@Override
	public void onLoaded(CoronaRuntime runtime) {
		// Keeps the first dispatcher it receives; onExiting clears it.
		if (fRuntimeTaskDispatcher == null) {
			fRuntimeTaskDispatcher = new CoronaRuntimeTaskDispatcher(runtime);
		}
	}
	
	@Override
	public void onStarted(CoronaRuntime runtime) {
		// Nothing to do here.
	}
	
	@Override
	public void onSuspended(CoronaRuntime runtime) {
		// Nothing to do here.
	}
	
	@Override
	public void onResumed(CoronaRuntime runtime) {
		// Nothing to do here.
	}
	
	@Override
	public void onExiting(final CoronaRuntime runtime) {
		// Destroys every interstitial and then every banner, with removeAll true so the current
		// banner is not spared, before the maps are dropped.
		removeInterstitialAds();
		removeBannerAds(true);
		
		CoronaLua.deleteRef(runtime.getLuaState(), fListener);
		// Resetting to REFNIL lets a later init run again, since init only acts while the
		// reference is REFNIL.
		fListener = CoronaLua.REFNIL;
		
		if (fbAds != null) {
			fbAds.clear();
			fbAds = null;
		}
		
		if (adInfo != null) {
			adInfo.clear();
			adInfo = null;
		}
		
		fRuntimeTaskDispatcher = null;
	}

	/**
	 * Destroys banner entries and removes them from fbAds, leaving interstitial entries untouched.
	 * With removeAll false, the entry whose key matches currentBannerPlacementId (ignoring case)
	 * is kept; show uses this to drop every other banner. Removing through fbAds.remove inside
	 * this loop would throw ConcurrentModificationException.
	 */
	private void removeBannerAds(boolean removeAll) {
		if (fbAds == null) {
			return;
		}
		
		Iterator<Map.Entry<String, Object>> iterator = fbAds.entrySet().iterator();
		
		while (iterator.hasNext()) {
			Map.Entry<String, Object> entry = iterator.next();
			// Example: with banners A and B stored and currentBannerPlacementId set to B,
			// removeBannerAds(false) destroys A and keeps B.
			boolean skip = !removeAll && entry.getKey().equalsIgnoreCase(currentBannerPlacementId);
			
			if (skip == false) {
				Map objectProps = (Map) fbAds.get(entry.getKey());
				String adType = (String) objectProps.get(AD_UNIT_TYPE_KEY);
				
				if (adType.equalsIgnoreCase(BANNER_AD_NAME)) {
					BannerAdView adView = (BannerAdView) objectProps.get(AD_VIEW_KEY);
					
					adView.destroy();
					
					// Remove entry from HashMap in-place while iterating over it
					iterator.remove();
					// Clearing the property map also drops its reference to the destroyed view.
					objectProps.clear();
				}
			}
		}
	}
	
	/**
	 * Destroys every interstitial entry in fbAds and leaves banners in place; only onExiting calls
	 * it.
	 */
	private void removeInterstitialAds() {
		if (fbAds == null) {
			return;
		}
		
		Iterator<Map.Entry<String, Object>> iterator = fbAds.entrySet().iterator();
		
		while (iterator.hasNext()) {
			Map.Entry<String, Object> entry = iterator.next();
			Map objectProps = (Map) fbAds.get(entry.getKey());
			String adType = (String) objectProps.get(AD_UNIT_TYPE_KEY);
			
			if (adType.equalsIgnoreCase(INTERSTITIAL_AD_NAME)) {	
				InterstitialAd fbAd = (InterstitialAd) objectProps.get(AD_VIEW_KEY);
				
				fbAd.destroy();
				
				// Remove entry from HashMap in-place while iterating over it
				iterator.remove();
				objectProps.clear();
			}
		}
	}
	
	/**
	 * Sends an adsRequest event to the init listener from any thread. It posts to the UI thread,
	 * which sends a task to the Corona runtime thread where the Lua state may be used. A null
	 * phase or type leaves that field out, and nothing is sent when there is no CoronaActivity.
	 */
	public void dispatchLuaEvent(final String phase, final String type) {
		CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
		
		if (coronaActivity != null){
			coronaActivity.runOnUiThread(new Runnable() {
				public void run() {
				fRuntimeTaskDispatcher.send(new CoronaRuntimeTask() {
					public void executeUsing(CoronaRuntime runtime) {
						try {
							LuaState L = runtime.getLuaState();
							
							// newEvent pushes a table with its name set to adsRequest. Each
							// setField(-2) stores the value just pushed into that table, which
							// sits at -2 below it.
							CoronaLua.newEvent(L, kEvent);
							
							if (phase != null) {
								L.pushString(phase);
								L.setField(-2, "phase");
							}
							
							if (type != null) {
								L.pushString(type);
								L.setField(-2, "type");
							}
						
							if (kProviderName != null) { 
								L.pushString(kProviderName);
								L.setField(-2, "provider");
							}
							
							// Passes the event table to the listener stored by init; any exception
							// is printed instead of propagating out of the task.
							CoronaLua.dispatchEvent(L, fListener, 0);
						}
						catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				});	      
				}
	        });
		}
	}
	
	/**
	 * Same as the two-argument form, plus a placementId field when one is given; the ad listeners
	 * use it for loaded, clicked and closed events.
	 */
	public void dispatchLuaEvent(final String phase, final String type, final String placementId) {
		CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
		
		if (coronaActivity != null){
			coronaActivity.runOnUiThread(new Runnable() {
				public void run() {
					fRuntimeTaskDispatcher.send(new CoronaRuntimeTask() {
						public void executeUsing(CoronaRuntime runtime) {
							try {
								LuaState L = runtime.getLuaState();
								
								CoronaLua.newEvent(L, kEvent);
								
								if (phase != null) {
									L.pushString(phase);
									L.setField(-2, "phase");
								}
								
								if (type != null) {
									L.pushString(type);
									L.setField(-2, "type");
								}
							
								if (placementId != null) { 
									L.pushString(placementId);
									L.setField(-2, "placementId");
								}
							
								if (kProviderName != null) { 
									L.pushString(kProviderName);
									L.setField(-2, "provider");
								}
								
								CoronaLua.dispatchEvent(L, fListener, 0);
							}
							catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					});	      
				}
	        });
		}
	}
	
	/**
	 * Used for failures. A non-null response adds isError = true together with the response text,
	 * which the listeners build as Error Code: followed by the SDK code, then Reason: followed by
	 * its message.
	 */
	public void dispatchLuaEvent(final String phase, final String type, final String placementId, final String response) {
		CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
		
		if (coronaActivity != null){
			coronaActivity.runOnUiThread(new Runnable() {
				public void run() {
					fRuntimeTaskDispatcher.send(new CoronaRuntimeTask() {
						public void executeUsing(CoronaRuntime runtime) {
							try {
								LuaState L = runtime.getLuaState();
								
								CoronaLua.newEvent(L, kEvent);
								
								if (phase != null) {
									L.pushString(phase);
									L.setField(-2, "phase");
								}
								
								if (type != null) {
									L.pushString(type);
									L.setField(-2, "type");
								}
							
								if (placementId != null) { 
									L.pushString(placementId);
									L.setField(-2, "placementId");
								}
							
								if (response != null) { 
									// isError is only set together with response, so success
									// events carry neither field.
									L.pushBoolean(true);
									L.setField(-2, "isError");
									L.pushString(response);
									L.setField(-2, "response");
								}
								
								if (kProviderName != null) { 
									L.pushString(kProviderName);
									L.setField(-2, "provider");
								}
								
								CoronaLua.dispatchEvent(L, fListener, 0);
							}
							catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					});	      
				}
	        });
		}
	}
	
	/**
	 * Lua getSize(placementId) returns the width and height of a laid-out banner. It returns
	 * nothing when the type is unknown, the banner entry is absent, the banner has no width yet,
	 * or the ad is an interstitial.
	 */
	private class getSize implements NamedJavaFunction {
		@Override
		public String getName() {
			return "getSize";
		}

		@Override
		public int invoke(LuaState L) {
			int retValsCount = 0;
			
			if (fListener == CoronaLua.REFNIL) {
				throw new IllegalArgumentException("ERROR: " + kProviderName + ".getSize() you must call " + kProviderName + ".init() before making any other " + kProviderName + ".* Api calls");
			}
			
			if (L.type(1) != LuaType.STRING) {
				throw new IllegalArgumentException(String.format("ERROR: " + kProviderName + ".getSize() placement id (string) expected, got %s", L.typeName(1))); 
			}
			
			String incomingPlacementId = L.toString(1);
			
			// adInfo is keyed by the caller's ID, so this lookup works even when the banner was
			// stored under the perk ID.
			String adType = adInfo.get(incomingPlacementId);
			
			if (adType == null) {
				Log.i(CORONA_LOG_TAG, "WARNING: " + kProviderName + ".getSize() Could not retrieve the width/height for the Ad, as it has not loaded yet");
				return retValsCount;
			}
			
			int width = 0, height = 0;
			
			if (adType.equalsIgnoreCase(BANNER_AD_NAME)) {
				// While the flag is set, the banner entry lives under the perk ID, so the lookup
				// follows it.
				if (usePerkPlacementId) {
					incomingPlacementId = perkBannerPlacementId;
				}
				
				if (fbAds.containsKey(incomingPlacementId) == false) { // Only report the size of an Ad that has been requested
					Log.i(CORONA_LOG_TAG, "WARNING: " + kProviderName + ".getSize() Could not retrieve the width/height for the Ad, as it has not loaded yet");
					return retValsCount;
				}
				
				Map<String, Object> objectProps = (Map) fbAds.get(incomingPlacementId);
				// Width is written only by BannerAdView.onSizeChanged, after the banner's first
				// layout, so until then there is no size to report.
				if (objectProps.containsKey(BANNER_WIDTH_KEY) == false) {
					Log.i(CORONA_LOG_TAG, "WARNING: " + kProviderName + ".getSize() Could not retrieve the width/height for the Ad, as it has not loaded yet");
					return retValsCount;
				}
				
				// Width comes from BannerAdView.onSizeChanged, and height is the AdSize height
				// that load stored.
				width = (int) objectProps.get(BANNER_WIDTH_KEY);
				height = (int) objectProps.get(BANNER_HEIGHT_KEY);
			}
			else if (adType.equalsIgnoreCase(INTERSTITIAL_AD_NAME)) {
				Log.i(CORONA_LOG_TAG, "WARNING: " + kProviderName + ".getSize() You cannot retrieve the size of an interstitial ad");
				return retValsCount;
			}
			
			// A type other than banner or interstitial also reaches here with both values still 0.
			// For example, load('foo', id) followed by getSize(id) returns 0, 0.
			L.pushNumber(width);
			L.pushNumber(height);
			retValsCount = 2;
			
			return retValsCount;
		}
	}
	
	/**
	 * Lua isLoaded(placementId) always returns one boolean. It is true only when an entry exists
	 * under the resolved ID and the SDK's load callback has set hasLoaded on it.
	 */
	private class isLoaded implements NamedJavaFunction {
		@Override
		public String getName() {
			return "isLoaded";
		}

		@Override
		public int invoke(LuaState L) {
			boolean hasLoaded = false;
			
			if (fListener == CoronaLua.REFNIL) {
				throw new IllegalArgumentException("ERROR: " + kProviderName + ".isLoaded() you must call " + kProviderName + ".init() before making any other " + kProviderName + ".* Api calls");
			}
			
			if (L.type(1) != LuaType.STRING) {
				throw new IllegalArgumentException(String.format("ERROR: " + kProviderName + ".isLoaded() placement id (string) expected, got %s", L.typeName(1))); 
			}
			
			String incomingPlacementId = L.toString(1);
			
			String adType = adInfo.get(incomingPlacementId);
			
			if (adType != null) {
				String placementID = null;
				
				if (adType.equalsIgnoreCase(BANNER_AD_NAME)) {
					// While the perk flag is set, the perk ID of the matching type is checked
					// instead; for example, isLoaded('myBanner') reads the perkBannerPlacementId
					// entry.
					placementID = usePerkPlacementId ? perkBannerPlacementId : incomingPlacementId; 
				}
				else if (adType.equalsIgnoreCase(INTERSTITIAL_AD_NAME)) {
					placementID = usePerkPlacementId ? perkInterstitialPlacementId : incomingPlacementId; 
				}
				
				if (placementID != null && fbAds.containsKey(placementID)) {
					Map objectProps = (Map) fbAds.get(placementID);
					// Boolean.TRUE.equals makes a missing flag read as false.
					hasLoaded = Boolean.TRUE.equals(objectProps.get(HAS_LOADED_KEY));
				}
			}
			
			L.pushBoolean(hasLoaded);
			
			return 1;
		}
	}
	
	/**
	 * Lua hide(placementId) runs on the UI thread. It hides and destroys a loaded banner and
	 * removes its entry, so a later load creates a new one. Interstitials and unknown or unloaded
	 * IDs only log a warning. Nothing is returned to Lua.
	 */
	private class hide implements NamedJavaFunction {
		@Override
		public String getName() {
			return "hide";
		}

		@Override
		public int invoke(LuaState L) {
			if (fListener == CoronaLua.REFNIL) {
				throw new IllegalArgumentException("ERROR: " + kProviderName + ".hide() you must call " + kProviderName + ".init() before making any other " + kProviderName + ".* Api calls");
			}
			
			if (L.type(1) != LuaType.STRING) {
				throw new IllegalArgumentException(String.format("ERROR: " + kProviderName + ".hide() placement id (string) expected, got %s", L.typeName(1))); 
			}
			
			// While the perk flag is set, the perk banner ID replaces the caller's before the
			// entry is looked up.
			final String placementId = usePerkPlacementId ? perkBannerPlacementId : L.toString(1);
			
			final CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
			
			if (coronaActivity != null) {
				coronaActivity.runOnUiThread(new Runnable() {
					public void run() {
						if (fbAds.containsKey(placementId)) {
							Map objectProps = (Map) fbAds.get(placementId);
							String adType = (String) objectProps.get(AD_UNIT_TYPE_KEY);
							
							if (adType.equalsIgnoreCase(BANNER_AD_NAME)) {
								BannerAdView adView = (BannerAdView) objectProps.get(AD_VIEW_KEY);
								
								if (Boolean.TRUE.equals(objectProps.get(HAS_LOADED_KEY)) == false) { // Only hide an Ad that has finished loading
									return;
								}
								
								adView.setVisibility(View.GONE);
								
								adView.destroy();
								
								fbAds.remove(placementId);
								objectProps.clear();
								
								// Clears the perk flag, so the next load uses the caller's IDs
								// unless the random draw picks the perk IDs again.
								usePerkPlacementId = false;
							}
							else { // Interstitial
								Log.i(CORONA_LOG_TAG, "WARNING: " + kProviderName + ".hide() interstitial ads can't be hidden");
								return;
							}
						}
						else {
							Log.i(CORONA_LOG_TAG, "WARNING: " + kProviderName + ".hide() the Ad has not been loaded yet");
							return;
						}
					}
		        });
			}
			return 0;
		}
	}
	
	/**
	 * Lua show(adUnitType, placementId [, options]): banners take an optional table with y and
	 * yAlign. Arguments are checked here on the runtime thread, the ad work happens on the UI
	 * thread, and nothing is returned to Lua.
	 */
	private class show implements NamedJavaFunction {
		@Override
		public String getName() {
			return "show";
		}

		@Override
		public int invoke(LuaState L) {
			final CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
			
			if (fListener == CoronaLua.REFNIL) {
				throw new IllegalArgumentException("ERROR: " + kProviderName + ".show() you must call " + kProviderName + ".init() before making any other " + kProviderName + ".* Api calls");
			}
			
			if (L.type(1) != LuaType.STRING) {
				throw new IllegalArgumentException(String.format("ERROR: " + kProviderName + ".show() adUnitType (string) expected, got %s", L.typeName(1))); 
			}
			
			final String adUnitType = L.toString(1);
			
			if (L.type(2) != LuaType.STRING) {
				throw new IllegalArgumentException(String.format("ERROR: " + kProviderName + ".show() placement id (string) expected, got %s", L.typeName(2))); 
			}
			
			String incomingPlacementId = L.toString(2);
			
			if (coronaActivity != null) {
				if (adUnitType.equalsIgnoreCase(BANNER_AD_NAME)) {
					if (usePerkPlacementId) {
						incomingPlacementId = perkBannerPlacementId;
					}
					
					// Recorded before the UI work runs and even when no entry exists, so the
					// removeBannerAds(false) call below keeps this banner.
					final String placementId = currentBannerPlacementId = incomingPlacementId;
					
					int yPos = 0;
					String yAlign = null;
					
					// Reads y and yAlign from the options table. A non-number y keeps 0, and a
					// non-string yAlign keeps null.
					if (!L.isNoneOrNil(3) && L.type(3) == LuaType.TABLE) { // Banner positioning parameters specified
						L.getField(-1, "y");
						
						if (L.type(-1) == LuaType.NUMBER) {
							yPos = (int) L.toNumber(-1);
						}
						
						L.pop(1);
						
						L.getField(-1, "yAlign");
						
						if (L.type(-1) == LuaType.STRING) {
							yAlign = L.toString(-1);
						}
						
						L.pop(2); // Also pops the table
					}
					
					// Final copies let the UI-thread runnable capture the Lua values read here.
					final int fYPos = yPos;
					final String fYAlign = yAlign;
					
					coronaActivity.runOnUiThread(new Runnable() {
						public void run() {	
							if (fbAds.containsKey(placementId)) {
								Map<String, Object> objectProps = (Map) fbAds.get(placementId);
								
								String bannerSize = (String) objectProps.get(BANNER_SIZE_KEY);
								
								// Only banner entries store bannerSize, so its absence marks an
								// interstitial stored under this ID.
								if	(bannerSize == null) {
									Log.i(CORONA_LOG_TAG, "WARNING: " + kProviderName + ".show() Cannot show this ad as it is an interstitial, and the adUnit type specified was " + BANNER_AD_NAME);
									return;
								}
								
								BannerAdView adView = (BannerAdView) objectProps.get(AD_VIEW_KEY);
								
								// Converts Corona content coordinates to Android pixels. With no
								// yAlign, the converted point becomes the left and top padding, so
								// {y = 100} pads the banner down by the pixel equivalent of 100
								// content units. A yAlign of top, center or bottom sets gravity
								// instead and ignores y; any other yAlign changes neither.
								Point androidYPos = coronaActivity.convertCoronaPointToAndroidPoint(0, fYPos);
								
								if (fYAlign == null) {
									adView.setPadding(androidYPos.x, androidYPos.y, 0, 0);
								}
								else if (fYAlign.equalsIgnoreCase("top")) {
									adView.setGravity(Gravity.TOP);
								}
								else if (fYAlign.equalsIgnoreCase("center")) {
									adView.setGravity(Gravity.CENTER);
								}
								else if (fYAlign.equalsIgnoreCase("bottom")) {
									adView.setGravity(Gravity.BOTTOM);
								}
								
								if (Boolean.TRUE.equals(objectProps.get(HAS_LOADED_KEY))) { // Only show an Ad that has finished loading
									// Reports an impression through CoronaBeacon, then makes the
									// banner visible again after onSizeChanged hid it at first
									// layout.
									CoronaBeacon.sendDeviceDataToBeacon(fRuntimeTaskDispatcher, kName, kVersionNumber, "impression", placementId, new PerkBeaconListener());
									adView.setVisibility(View.VISIBLE);
								}
								
								// Runs whether or not this banner has finished loading, so showing
								// one stored banner destroys every other stored banner.
								removeBannerAds(false);
							}
							else {
								Log.i(CORONA_LOG_TAG, "WARNING: " + kProviderName + ".show() Could not show Banner Ad with placement id '" + placementId + "' as the Ad has not been loaded. You must first call " + kProviderName + ".load() to load an Ad, before attempting to show an Ad");
								return;
							}
						}
					});
				}
				else if (adUnitType.equalsIgnoreCase(INTERSTITIAL_AD_NAME)) {
					// While the flag is set, interstitials use the perk interstitial ID; any
					// options argument is ignored here.
					final String placementId = usePerkPlacementId ? perkInterstitialPlacementId : incomingPlacementId;
					
					coronaActivity.runOnUiThread(new Runnable() {
						public void run() {
							if (fbAds.containsKey(placementId)) {
								Map<String, Object> objectProps = (Map) fbAds.get(placementId);
								
								String bannerSize = (String) objectProps.get(BANNER_SIZE_KEY);
								
								if	(bannerSize != null) {
									Log.i(CORONA_LOG_TAG, "WARNING: " + kProviderName + ".show() Cannot show this ad as it is a banner, and the adUnit type specified was " + INTERSTITIAL_AD_NAME);
									return;
								}
								
								// An entry that has not finished loading is left alone, with no
								// warning logged.
								InterstitialAd fbAd = (InterstitialAd) objectProps.get(AD_VIEW_KEY);
								
								if (Boolean.TRUE.equals(objectProps.get(HAS_LOADED_KEY))) { // Only show an Ad that has finished loading
									CoronaBeacon.sendDeviceDataToBeacon(fRuntimeTaskDispatcher, kName, kVersionNumber, "impression", placementId, new PerkBeaconListener());
									usePerkPlacementId = false;
									fbAd.show();
								}
							}
							else {
								Log.i(CORONA_LOG_TAG, "WARNING: " + kProviderName + ".show() Could not show Interstitial Ad with placement id '" + placementId + "' as the Ad has not been loaded.You must first call " + kProviderName + ".load() to load an Ad, before attempting to show an Ad");
								return;
							}
						}
					});
				}
			}
			
			return 0;
		}
	}
	
	/**
	 * Lua load(adUnitType, placementId [, bannerSize]) records the type in adInfo and may swap in
	 * a perk placement ID. On the UI thread it then creates the SDK ad, starts its load and stores
	 * its property map in fbAds. An ID that already has an entry is not requested again until
	 * hide, dismissal or an error removes it.
	 */
	private class load implements NamedJavaFunction {
		@Override
		public String getName() {
			return "load";
		}

		@Override
		public int invoke(LuaState L) {
			final CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
			
			if (fListener == CoronaLua.REFNIL) {
				throw new IllegalArgumentException("ERROR: " + kProviderName + ".load() you must call " + kProviderName + ".init() before making any other " + kProviderName + ".* Api calls");
			}
			
			if (L.type(1) != LuaType.STRING) {
				throw new IllegalArgumentException(String.format("ERROR: " + kProviderName + ".load() adUnitType (string) expected, got %s", L.typeName(1))); 
			}
			
			final String adUnitType = L.toString(1);
			
			if (L.type(2) != LuaType.STRING) {
				throw new IllegalArgumentException(String.format("ERROR: " + kProviderName + ".load() placement id (string) expected, got %s", L.typeName(2))); 
			}
			
			String incomingPlacementId = L.toString(2);
			
			if (perkPlacementRatio > maxPerkPlacementRatio) { // Reset back to min ratio
				perkPlacementRatio = minPerkPlacementRatio;
			}
			
			// nextInt(1000) yields 0 to 999, so with the starting ratio of 50 the values 0 to 49
			// switch, a 5 percent chance. The flag is never cleared here, so once it is on, later
			// loads keep using the perk IDs until hide, show or an error clears it.
			if (rand.nextInt(1000) < perkPlacementRatio) { // Randomly switch to the Perk placement IDs
				usePerkPlacementId = true;
			}
			
			// Stored under the caller's ID before substitution. It is stored even when there is no
			// activity, or when the type is neither banner nor interstitial.
			adInfo.put(incomingPlacementId, adUnitType);
			
			if (coronaActivity != null) {
				if (adUnitType.equalsIgnoreCase(BANNER_AD_NAME)) {
					if (usePerkPlacementId) {
						incomingPlacementId = perkBannerPlacementId;
					}
					
					final String placementId = incomingPlacementId;
							
					if (fbAds.containsKey(placementId) == false) { // Only load an Ad that hasn't been requested yet
						AdSize adSizeEnum = AdSize.BANNER_HEIGHT_50; // Defaults to 'AdSize.BANNER_HEIGHT_50' if we can't find a match below
						String bannerSize = null;
						
						// A non-string size throws. An unknown string logs a warning and falls
						// back to BANNER_HEIGHT_50, while bannerSize keeps the caller's text.
						if (L.isNoneOrNil(3) == false) {
							if (L.type(3) != LuaType.STRING) {
								throw new IllegalArgumentException(String.format("ERROR: " + kProviderName + ".load() banner size (string) expected, got %s", L.typeName(3))); 
							}
							
							bannerSize = L.toString(3);
								
							if (bannerSize.equalsIgnoreCase("BANNER_320_50")) {
								adSizeEnum = AdSize.BANNER_320_50;
							}
							else if (bannerSize.equalsIgnoreCase("RECTANGLE_HEIGHT_250")) {
								adSizeEnum = AdSize.RECTANGLE_HEIGHT_250;
							}
							else if (bannerSize.equalsIgnoreCase("BANNER_HEIGHT_50")) {
								adSizeEnum = AdSize.BANNER_HEIGHT_50;
							}
							else if (bannerSize.equalsIgnoreCase("BANNER_HEIGHT_90")) {
								adSizeEnum = AdSize.BANNER_HEIGHT_90;
							}
							else {
								Log.i(CORONA_LOG_TAG, "WARNING: " + kProviderName + ".load() Invalid banner size specified. Falling back to default Banner size of 'BANNER_HEIGHT_50'");
							}
						}
						else {
							bannerSize = "BANNER_HEIGHT_50";
						}
						
						final AdSize fAdSize = adSizeEnum;
						final String fBannerSize = bannerSize;
						
						coronaActivity.runOnUiThread(new Runnable() {
							public void run() {
								if (fbAds.containsKey(placementId)) { // An earlier load of this ID stored its entry first
									return;
								}
								
								CoronaBeacon.sendDeviceDataToBeacon(fRuntimeTaskDispatcher, kName, kVersionNumber, "request", placementId, new PerkBeaconListener());
								
								// The view is added to the Corona overlay and starts loading right
								// away; onSizeChanged hides it at its first layout until show
								// makes it visible.
								BannerAdView adView = new BannerAdView(coronaActivity, placementId, fAdSize);
								adView.setAdListener(new CoronaFbBannerAdListener(placementId));
								
								coronaActivity.getOverlayView().addView(adView);
								
								adView.loadAd();
								
								// Stored after loadAd starts, with hasLoaded false until the SDK's
								// onAdLoaded sets it; onSizeChanged adds width later.
								Map<String, Object> objectProps = new HashMap<String, Object>();
								objectProps.put(AD_VIEW_KEY, adView);
								objectProps.put(AD_UNIT_TYPE_KEY, adUnitType);
								objectProps.put(BANNER_HEIGHT_KEY, fAdSize.getHeight());
								objectProps.put(HAS_LOADED_KEY, false);
								objectProps.put(BANNER_SIZE_KEY, fBannerSize);
								
								fbAds.put(placementId, objectProps);
							}
						});
					}
				}
				else if (adUnitType.equalsIgnoreCase(INTERSTITIAL_AD_NAME)) {
					if (usePerkPlacementId) {
						incomingPlacementId = perkInterstitialPlacementId;
					}
					
					final String placementId = incomingPlacementId;
					
					if (fbAds.containsKey(placementId) == false) { // Only load an Ad that hasn't been requested yet
						coronaActivity.runOnUiThread(new Runnable() {
							public void run() {
								if (fbAds.containsKey(placementId)) { // An earlier load of this ID stored its entry first
									return;
								}
								
								CoronaBeacon.sendDeviceDataToBeacon(fRuntimeTaskDispatcher, kName, kVersionNumber, "request", placementId, new PerkBeaconListener());
								
								// An interstitial is not added to the overlay; it is displayed
								// only when show calls its show method.
								InterstitialAd fbAd = new InterstitialAd(coronaActivity, placementId);
								fbAd.setAdListener(new CoronaFbInterstitialAdListener(placementId));
								fbAd.loadAd();
								
								Map<String, Object> objectProps = new HashMap<String, Object>();
								objectProps.put(AD_VIEW_KEY, fbAd);
								objectProps.put(AD_UNIT_TYPE_KEY, adUnitType);
								objectProps.put(HAS_LOADED_KEY, false);
								
								fbAds.put(placementId, objectProps);
							}
						});
					}
				}
			}
			
			return 0;
		}
	}
	
	/**
	 * Lua init(listener [, testDeviceIds]) acts only while no listener is registered, so repeat
	 * calls have no effect. It creates both ad maps and keeps a reference to the listener. It also
	 * registers one test device ID, or a table of them, with AdSettings and sends an init event.
	 */
	private class init implements NamedJavaFunction {
		@Override
		public String getName() {
			return "init";
		}

		@Override
		public int invoke(LuaState L) {
			if (fListener == CoronaLua.REFNIL) {
				// The maps are created before the argument checks, so a call that throws still
				// leaves fresh empty maps while the listener stays REFNIL.
				fbAds = new HashMap<String, Object>();
				adInfo = new HashMap<String, String>();
				
				int listenerIndex = 1;

				if (!CoronaLua.isListener(L, listenerIndex, kEvent)) {
					throw new IllegalArgumentException(String.format("ERROR: " + kProviderName + ".init() listener function expected, got %s", L.typeName(listenerIndex)));
				}

				fListener = CoronaLua.newRef(L, listenerIndex);
				
				if (L.type(2) == LuaType.STRING) {
					String deviceHashedId = L.toString(2);
					
					AdSettings.addTestDevice(deviceHashedId);
				}
				else if (L.type(2) == LuaType.TABLE) {
					// An empty table throws. Each element from 1 to the table length must be a
					// string, so {'a', 'b'} registers two IDs.
					int tableLen = L.length(2);
					
					if (tableLen <= 0) {
						throw new IllegalArgumentException("ERROR: " + kProviderName + ".init() device hashed id table is empty");
					}
					
					Collection<String> deviceHashedIdsArray = new ArrayList<String>();
					
					for (int i = 0; i < L.length(2); i++) {
						L.rawGet(2, i + 1);
						
						if (L.type(-1) != LuaType.STRING) {
							throw new IllegalArgumentException(String.format("ERROR: " + kProviderName + ".init() device hashed id (string) at index %d expected, got %s", i + 1, L.typeName(-1))); 
						}
						
						String deviceHashedId = L.toString(-1);
						
						deviceHashedIdsArray.add(deviceHashedId);
					}
					
					AdSettings.addTestDevices(deviceHashedIdsArray);
					
					L.pop(1);
				}
				else if (L.isNoneOrNil(2) == false && L.type(2) != LuaType.TABLE && L.type(2) != LuaType.STRING) {
					throw new IllegalArgumentException(String.format("ERROR: " + kProviderName + ".init() device hashed id string or table expected, got %s", L.typeName(2)));
				}
				
				CoronaBeacon.getDeviceInfo();
				
				// fListener has just been set from a checked listener, so init sends its init
				// event here.
				if (fListener != CoronaLua.REFNIL) {	    
					dispatchLuaEvent("init", null);
				}
			}	
			
			return 0;
		}
	}
	
	/**
	 * Forwards one interstitial's SDK callbacks to Lua as events carrying its placement ID, and
	 * keeps its fbAds entry in step.
	 */
	public class CoronaFbInterstitialAdListener implements InterstitialAdListener {
		private final String kPlacementId;
		
		public CoronaFbInterstitialAdListener(String placementId) {
			kPlacementId = placementId;
		}

		@Override
		public void onInterstitialDisplayed(Ad ad) {
			// Nothing to do here
		}
		
		@Override
		public void onInterstitialDismissed(Ad ad) {
			// The dismissed ad is destroyed and its entry removed, so showing it again needs a new
			// load.
			dispatchLuaEvent("closed", INTERSTITIAL_AD_NAME, kPlacementId);
			
			if (fbAds != null && fbAds.containsKey(kPlacementId)) {
				Map objectProps = (Map) fbAds.get(kPlacementId);
				
				fbAds.remove(kPlacementId);
				ad.destroy();
				objectProps.clear();
			}
		}

		@Override
		public void onError(Ad ad, AdError adError) {
			final String response = "Error Code: " + adError.getErrorCode() + ". Reason: " + adError.getErrorMessage();
			dispatchLuaEvent("failed", INTERSTITIAL_AD_NAME, kPlacementId, response);
			
			// A failure on the perk ID clears the flag, so the next load goes back to the caller's
			// IDs unless redrawn.
			if (kPlacementId.equalsIgnoreCase(perkInterstitialPlacementId)) {
				usePerkPlacementId = false;
			}
			
			// Removing the entry lets a later load of the same ID make a new request.
			if (fbAds != null && fbAds.containsKey(kPlacementId)) {
				Map objectProps = (Map) fbAds.get(kPlacementId);
				
				fbAds.remove(kPlacementId);
				ad.destroy();
				objectProps.clear();
			}
		}

		@Override
		public void onAdLoaded(Ad ad) {
			if (fbAds != null && fbAds.containsKey(kPlacementId)) {
				Map objectProps = (Map) fbAds.get(kPlacementId);
				// Marks the entry so show and isLoaded treat it as ready. If onExiting already
				// dropped the map, only the event goes out.
				objectProps.put(HAS_LOADED_KEY, true);
			}
				
			dispatchLuaEvent("loaded", INTERSTITIAL_AD_NAME, kPlacementId);
		}
		
		@Override
		public void onAdClicked(Ad ad) {
			dispatchLuaEvent("clicked", INTERSTITIAL_AD_NAME, kPlacementId);
		}
	}
	
	/**
	 * Forwards one banner's SDK callbacks to Lua as events with its placement ID; on error it
	 * hides and destroys the banner.
	 */
	public class CoronaFbBannerAdListener implements AdListener {
		private final String kPlacementId;
		
		public CoronaFbBannerAdListener(String placementId) {
			kPlacementId = placementId;
		}

		@Override
		public void onAdClicked(Ad ad) {
			dispatchLuaEvent("clicked", BANNER_AD_NAME, kPlacementId);
		}

		@Override
		public void onAdLoaded(Ad ad) {
			if (fbAds != null && fbAds.containsKey(kPlacementId)) {
				Map objectProps = (Map) fbAds.get(kPlacementId);
				objectProps.put(HAS_LOADED_KEY, true);
			}
			
			dispatchLuaEvent("loaded", BANNER_AD_NAME, kPlacementId);
		}

		@Override
		public void onError(Ad ad, AdError adError) {
			final String response = "Error Code: " + adError.getErrorCode() + ". Reason: " + adError.getErrorMessage();
			dispatchLuaEvent("failed", BANNER_AD_NAME, kPlacementId, response);
			
			// The failed event is sent even when the entry is already gone; only the cleanup is
			// skipped.
			if (fbAds == null || fbAds.containsKey(kPlacementId) == false) {
				return;
			}
			
			Map objectProps = (Map) fbAds.get(kPlacementId);
			String adType = (String) objectProps.get(AD_UNIT_TYPE_KEY);
			
			if (kPlacementId.equalsIgnoreCase(perkBannerPlacementId)) {
				usePerkPlacementId = false;
			}
			
			if (adType.equalsIgnoreCase(BANNER_AD_NAME)) {
				BannerAdView adView = (BannerAdView) objectProps.get(AD_VIEW_KEY);
				
				adView.setVisibility(View.GONE);
				
				fbAds.remove(kPlacementId);
				adView.destroy();
				objectProps.clear();
			}
		}
	}
	
	/**
	 * AdView that remembers its placement ID, so its first layout can record its width in the
	 * matching fbAds entry.
	 */
	public class BannerAdView extends AdView {
		String kPlacementId = null;
		
		public BannerAdView(Context context, String placementId, AdSize adSize) {
			super(context, placementId, adSize);
			kPlacementId = placementId;
		}
		
		@Override
		protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
			CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
			
			// Only the first size change records a width; later changes keep the stored value.
			if (coronaActivity != null && fbAds != null && fbAds.containsKey(kPlacementId)) {
				Map objectProps = (Map) fbAds.get(kPlacementId);
				
				if (objectProps.containsKey(BANNER_WIDTH_KEY) == false) {
					BannerAdView adView = (BannerAdView) objectProps.get(AD_VIEW_KEY);
					
					// Work out the width in Corona coordinates and store it
					float density = coronaActivity.getResources().getDisplayMetrics().density;
					// Pixels divided by display density, rounded to the nearest whole number: 1000
					// pixels at density 2.625 gives 380.95, plus 0.5 is 381.45, truncated to 381.
					int coronaWidth = (int) (adView.getWidth() / density + 0.5f);
					
					objectProps.put(BANNER_WIDTH_KEY, coronaWidth);
					
					// Hidden once laid out, so a newly loaded banner stays off screen until show
					// makes it visible.
					adView.setVisibility(View.GONE);
				}
			}
			
			super.onSizeChanged(width, height, oldWidth, oldHeight);
		}
	}

	/**
	 * Callback passed to CoronaBeacon calls; it does nothing and returns no values to Lua.
	 */
	public class PerkBeaconListener implements JavaFunction {
		@Override
		public int invoke(LuaState state) {
			return 0;
		}	
	}
}
