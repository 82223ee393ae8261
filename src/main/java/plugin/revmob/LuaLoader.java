/*
 * Bridges Lua scripts in a Corona app to the RevMob ads SDK on Android. Lua calls `init` first to
 * store a listener reference and start a RevMob session. It then calls `load`, `show`, `hide` and
 * `isLoaded` with a placement id, which look up one entry per placement in the shared static map.
 * SDK work is posted to the Android UI thread, and SDK callbacks come back through
 * `RevMobListenerClass`. That class updates the map and sends `adsRequest` events to the stored
 * Lua listener through the runtime task dispatcher, so the Lua state is only touched from a
 * runtime task.
 */
package plugin.revmob;

import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;
import com.naef.jnlua.NamedJavaFunction;
import com.revmob.RevMob;
import com.revmob.RevMobAdsListener;
import com.revmob.RevMobUserGender;
import com.revmob.ads.banner.RevMobBanner;
import com.revmob.ads.interstitial.RevMobFullscreen;

import plugin.fbAudienceNetwork.CoronaBeacon;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Implements the Lua interface for the Corona RevMob plugin.
 */
@SuppressWarnings("all")
public class LuaLoader implements JavaFunction, CoronaRuntimeListener {
    /** Lua registry ID to the Lua listener function that receives the plugin's events. */
    private int fListener;

    /** This corresponds to the event name, e.g. [Lua] event.name */
    private final String kEvent = "adsRequest";
    /**
     * Tag used for every `Log.i` message this plugin writes, both errors and warnings.
     */
    private final String CORONA_LOG_TAG = "Corona";

    /**
     * Created once in `onLoaded()` and cleared in `onExiting()`. Both `dispatchLuaEvent` overloads
     * and the beacon calls depend on it, so events can only reach Lua between those two callbacks.
     */
    private CoronaRuntimeTaskDispatcher fRuntimeTaskDispatcher;
    /**
     * App id copied from `init()` options. `startSession()` reuses it to start a fresh RevMob
     * session without the caller passing it again.
     */
    private String revmobAppId;
    private final String kProviderName = "revmob";
    /**
     * Plugin name and this version string are passed to every beacon call in `load` and `show`,
     * together with a "request" or "impression" tag.
     */
    private final String kVersionNumber = "1.1";

    private final String kName = "plugin.revmob";

    /**
     * The four ad unit type strings accepted by `load()`. They are compared with
     * `equalsIgnoreCase` everywhere, so "Banner" and "banner" select the same branch.
     */
    private final String BANNER_AD_NAME = "banner";
    private final String INTERSTITIAL_AD_NAME = "interstitial";
    private final String VIDEO_AD_NAME = "video";
    private final String REWARDED_VIDEO_AD_NAME = "rewardedVideo";
    /**
     * Keys of each per-placement entry map. `hasLoaded` is a `Boolean`, `adView` holds the SDK ad
     * object, and `adType` is the type string as the caller passed it. `layout` is stored only for
     * banners.
     */
    private final String HAS_LOADED_KEY = "hasLoaded";
    private final String AD_VIEW_KEY = "adView";
    private final String AD_UNIT_TYPE_KEY = "adType";
    private final String BANNER_LAYOUT = "layout";
    /**
     * Static, so every `LuaLoader` instance shares one SDK session. It is replaced on each `init`
     * or `startSession` and set to null in `onExiting()`.
     */
    private static RevMob revmob;
    /**
     * Maps a placement id to its entry map. It is created by `init()` and emptied and nulled by
     * `onExiting()`. Entries are added by `load()` and removed by `hide()`, by dismissal, by
     * failure, by the end of rewarded-video playback, and for non-banners by `clearAds()` on
     * resume.
     */
    private static Map<String, Object> revmobAdsDict;

    /**
     * fListener == CoronaLua.REFNIL is the "init() not done" sentinel that every Lua entry point checks first.
     */
    public LuaLoader() {
        // Initialize member variables.
        fListener = CoronaLua.REFNIL;
        // Stays null until `init()` reads a string `appId`, and while it is null `startSession()`
        // does nothing.
        revmobAppId = null;

        // Set up this plugin to listen for Corona runtime events to be received by methods
        // onLoaded(), onStarted(), onSuspended(), onResumed(), and onExiting().
        CoronaEnvironment.addRuntimeListener(this);
    }

    /**
     * Dispatches an adsRequest event with the given phase and type to the Lua listener.
     */
    public void dispatchLuaEvent(String coronaPhase, String eventName) {
        // Without an activity there is no UI thread to post to, and the event is silently dropped.
        CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
        if (coronaActivity != null) {
            // Events are first posted to the UI thread, where SDK callbacks and the UI runnables
            // of this class run. From there they are handed to the Corona runtime, because the
            // `LuaState` may only be used inside a `CoronaRuntimeTask`.
            coronaActivity.runOnUiThread(new Runnable() {
                public void run() {
                    // Throws a `NullPointerException` on the UI thread if the dispatcher has not
                    // been created by `onLoaded()` or was cleared by `onExiting()`.
                    fRuntimeTaskDispatcher.send(new CoronaRuntimeTask() {
                        @Override
                        public void executeUsing(CoronaRuntime runtime) {
                            try {
                                LuaState L = runtime.getLuaState();
                                // Pushes a new event table whose `name` is "adsRequest". The
                                // fields set below are added to this table, which stays at stack
                                // index -1 while each value is pushed and at -2 when `setField`
                                // runs.
                                CoronaLua.newEvent(L, kEvent);

                                // event.phase
                                if (coronaPhase != null) {
                                    L.pushString(coronaPhase);
                                    L.setField(-2, "phase");
                                }

                                // event.type
                                if (eventName != null) {
                                    L.pushString(eventName);
                                    L.setField(-2, "type");
                                }

                                // event.provider
                                if (kProviderName != null) {
                                    L.pushString(kProviderName);
                                    L.setField(-2, "provider");
                                }

                                // Calls the Lua function referenced by `fListener` with the event
                                // table. It returns nothing to Java, and any exception is only
                                // printed.
                                CoronaLua.dispatchEvent(L, fListener, 0);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Dispatches an adsRequest event with phase, type, placement id and an optional error message to the Lua listener.
     */
    public void dispatchLuaEvent(String coronaPhase, String eventName, final String placementId, final String errorMessage) {
        // Same route as the two-argument overload, with two more fields. For example, `("failed",
        // "banner", "p1", "no fill")` yields `{name="adsRequest", phase="failed", type="banner",
        // placementId="p1", isError=true, response="no fill", provider="revmob"}`.
        final CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
        if (coronaActivity != null) {
            coronaActivity.runOnUiThread(new Runnable() {
                public void run() {
                    fRuntimeTaskDispatcher.send(new CoronaRuntimeTask() {
                        @Override
                        public void executeUsing(CoronaRuntime runtime) {
                            try {
                                LuaState L = runtime.getLuaState();

                                CoronaLua.newEvent(L, kEvent);

                                // event.phase
                                if (coronaPhase != null) {
                                    L.pushString(coronaPhase);
                                    L.setField(-2, "phase");
                                }

                                // event.type
                                if (eventName != null) {
                                    L.pushString(eventName);
                                    L.setField(-2, "type");
                                }

                                // event.placementId
                                if (placementId != null) {
                                    L.pushString(placementId);
                                    L.setField(-2, "placementId");
                                }

                                // event.isError
                                if (errorMessage != null) {
                                    // `isError` and `response` are set only when a message is
                                    // given, so success events carry neither field.
                                    L.pushBoolean(true);
                                    L.setField(-2, "isError");

                                    L.pushString(errorMessage);
                                    L.setField(-2, "response");
                                }

                                // event.provider
                                if (kProviderName != null) {
                                    L.pushString(kProviderName);
                                    L.setField(-2, "provider");
                                }
                                // Sent to the listener captured at dispatch time. If `onExiting()`
                                // has already reset `fListener` to `REFNIL`, the event has no
                                // listener to reach.
                                CoronaLua.dispatchEvent(L, fListener, 0);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Called when this plugin is being loaded via the Lua require() function.
     */
    @Override
    public int invoke(LuaState L) {
        // Register this plugin into Lua with the following functions.
        NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
                new init(),
                new startSession(),
                new setUserDetails(),
                new load(),
                new isLoaded(),
                new show(),
                new hide()
        };

        // The first argument of a Lua `require` call is the module name, so the library table is
        // registered under whatever name `require` used, such as "plugin.revmob".
        String libName = L.toString(1);
        L.register(libName, luaFunctions);

        // Returning 1 indicates that the Lua require() function will return the above Lua library.
        return 1;
    }

    /**
     * Called when this plugin is being unloaded (i.e. when the Corona runtime has terminated).
     */
    @Override
    public void onExiting(CoronaRuntime runtime) {
        // Remove the Lua listener reference.
        CoronaLua.deleteRef(runtime.getLuaState(), fListener);
        // Resetting the sentinel makes every API call except `init()` log an error and return
        // until `init()` succeeds again.
        fListener = CoronaLua.REFNIL;

        // The static map and session are dropped so a later runtime starts with no stale
        // placements or SDK objects.
        if(revmobAdsDict != null) { revmobAdsDict.clear(); revmobAdsDict = null; }
        revmob = null;
        fRuntimeTaskDispatcher = null;
    }

    /**
     * Called when this plugin has been loaded.
     */
    @Override
    public void onLoaded(CoronaRuntime runtime) {
        // Set up this plugin to provide access to the Lua interface.
        if (fRuntimeTaskDispatcher == null){
            // Guarded so that a second `onLoaded` call keeps the dispatcher that already exists.
            fRuntimeTaskDispatcher = new CoronaRuntimeTaskDispatcher(runtime);
        }
    }

    @Override
    public void onStarted(CoronaRuntime runtime) {
    }

    @Override
    public void onSuspended(CoronaRuntime runtime) {
    }

    @Override
    public void onResumed(CoronaRuntime runtime) {
        // On each resume, every interstitial, video and rewarded-video entry is discarded, so
        // those placements must be loaded again before `show()` finds them. Banners survive.
        clearAds();
    }

    /**
     * Removes all non-banner ad entries, used when the app resumes.
     */
    private int clearAds() {
        // Does nothing before `init()` or after `onExiting()`, when the map is null. The return
        // value is always 0 and is not used.
        if(revmobAdsDict != null) {
            Iterator<Map.Entry<String, Object>> it = revmobAdsDict.entrySet().iterator();
            while(it.hasNext()) {
                Map.Entry<String, Object> pair = it.next();
                // Each value of the map is an entry map built by `load()`, so the cast holds for
                // every entry.
                Map<String,Object> adEntry = (Map<String,Object>)revmobAdsDict.get(pair.getKey());
                // Keeps only entries whose stored type equals "banner" ignoring case. For example,
                // `{p1: banner, p2: video}` becomes `{p1: banner}`.
                if( ! ((String)adEntry.get(AD_UNIT_TYPE_KEY)).equalsIgnoreCase(BANNER_AD_NAME) ) {
                    // Removing through the iterator is required, because calling
                    // `revmobAdsDict.remove` inside this loop would throw
                    // `ConcurrentModificationException`.
                    it.remove();
                    adEntry.clear();
                }
            }
        }
        return 0;
    }

    /**
     * One instance is created per SDK object. It carries the placement id and ad type it was
     * created for, so each callback can find its own map entry and label the Lua event. The
     * session listeners made in `init` and `startSession` pass null for both values.
     */
    private class RevMobListenerClass extends RevMobAdsListener {

        private final String SESSION_STARTED_EVENT = "sessionStarted";
        private final String SESSION_FAILED_EVENT = "sessionFailed";
        private final String LOADED_EVENT = "loaded";
        private final String FAILED_EVENT = "failed";
        private final String DISPLAYED_EVENT = "displayed";
        private final String CLICKED_EVENT = "clicked";
        private final String HIDDEN_EVENT = "hidden";
        private final String VIDEO_PLAYBACK_STARTED_EVENT = "videoPlaybackBegan";
        private final String VIDEO_PLAYBACK_ENDED_EVENT = "videoPlaybackEnded";
        private final String VIDEO_NOT_FULLY_DOWNLOADED = "videoNotFullyDownloaded";
        private final String REWARDED_VIDEO_PLAYBACK_STARTED_EVENT = "rewardedVideoPlaybackBegan";
        private final String REWARDED_VIDEO_PLAYBACK_ENDED_EVENT = "rewardedVideoPlaybackEnded";
        private final String REWARDED_VIDEO_NOT_FULLY_DOWNLOADED = "rewardedVideoNotFullyDownloaded";
        private final String REWARDED_VIDEO_COMPLETED_EVENT = "rewardedVideoCompleted";
        private final String REWARDED_VIDEO_PRE_ROLL_DISPLAYED = "rewardedVideoPreRollDisplayed";

        /**
         * Null for session listeners. `dispatchLuaEvent` then leaves out `event.type` and
         * `event.placementId`, because it skips null fields.
         */
        private final String kAdType;
        private final String kPlacementId;

        /**
         * Arguments are placement id first and ad type second, which is the reverse of the order
         * used by `load()` in Lua.
         */
        public RevMobListenerClass (String placementId, String adType) {
            kPlacementId = placementId;
            kAdType = adType;
        }
        @Override
        public void onRevMobAdClicked () {
            dispatchLuaEvent(CLICKED_EVENT, kAdType, kPlacementId, null);
        }
        @Override
        public void onRevMobAdDismissed() {
            // Only a placement still in the map gets a "hidden" event. Dismissal removes it, so
            // the ad must be loaded again before `show()` accepts it.
            if(revmobAdsDict.containsKey(kPlacementId)) {
                revmobAdsDict.remove(kPlacementId);
                dispatchLuaEvent(HIDDEN_EVENT, kAdType, kPlacementId, null);
            }
        }
        @Override
        public void onRevMobAdDisplayed() {
            // Only interstitials report "displayed" from the SDK. Banners get their "displayed"
            // event from `show()` itself, and other fullscreen types report only what their own
            // callbacks send.
            if(kAdType.equalsIgnoreCase(INTERSTITIAL_AD_NAME)) {
                dispatchLuaEvent(DISPLAYED_EVENT, kAdType, kPlacementId, null);
            }
        }

        @Override
        public void onRevMobAdNotReceived (String message) {
            // The entry is removed before the event so that a `load()` call made from the Lua
            // handler finds no entry and can create a new one.
            if(revmobAdsDict.containsKey(kPlacementId)) {
                revmobAdsDict.remove(kPlacementId);
            }
            // Unlike the other callbacks, "failed" is dispatched even when no entry exists. The
            // SDK message becomes `event.response`, with `isError` set to true.
            dispatchLuaEvent(FAILED_EVENT, kAdType, kPlacementId, message);
        }

        @Override
        public void onRevMobAdReceived() {
            // A callback for a placement that was already removed, for example by `hide()`,
            // `clearAds()` or `onExiting()`, is ignored. Otherwise `hasLoaded` turns true and
            // `show()` and `isLoaded()` begin to accept the placement.
            if(revmobAdsDict.containsKey(kPlacementId)) {
                Map<String,Object> adEntry = (Map<String,Object>)revmobAdsDict.get(kPlacementId);
                // This is the only place, besides the two video-loaded callbacks, where
                // `hasLoaded` becomes true. Until then, `show()` and `hide()` only log a warning.
                adEntry.put(HAS_LOADED_KEY, true);
                dispatchLuaEvent(LOADED_EVENT, kAdType, kPlacementId, null);
            }
        }
        @Override
        public void onRevMobRewardedPreRollDisplayed() {
            dispatchLuaEvent(REWARDED_VIDEO_PRE_ROLL_DISPLAYED, kAdType, kPlacementId, null);
        }
        @Override
        public void onRevMobRewardedVideoCompleted() {
            dispatchLuaEvent(REWARDED_VIDEO_COMPLETED_EVENT, kAdType, kPlacementId, null);
        }
        @Override
        public void onRevMobRewardedVideoFinished() {
            // A finished rewarded video frees its placement, like a dismissed ad, so it must be
            // loaded again to be shown a second time.
            if(revmobAdsDict.containsKey(kPlacementId)) {
                revmobAdsDict.remove(kPlacementId);
                dispatchLuaEvent(REWARDED_VIDEO_PLAYBACK_ENDED_EVENT, kAdType, kPlacementId, null);
            }
        }
        @Override
        public void onRevMobRewardedVideoLoaded() {
            // Same loaded handling as `onRevMobAdReceived`, for rewarded videos.
            if(revmobAdsDict.containsKey(kPlacementId)) {
                Map<String,Object> adEntry = (Map<String,Object>)revmobAdsDict.get(kPlacementId);
                adEntry.put(HAS_LOADED_KEY, true);
                dispatchLuaEvent(LOADED_EVENT, kAdType, kPlacementId, null);
            }
        }

        @Override
        public void onRevMobRewardedVideoNotCompletelyLoaded() {
            dispatchLuaEvent(REWARDED_VIDEO_NOT_FULLY_DOWNLOADED, kAdType, kPlacementId, null);
        }
        @Override
        public void onRevMobRewardedVideoStarted() {
            dispatchLuaEvent(REWARDED_VIDEO_PLAYBACK_STARTED_EVENT, kAdType, kPlacementId, null);
        }
        @Override
        public void onRevMobSessionIsStarted() {
            // Session events use the short overload, so they carry only `phase`, `provider` and a
            // type that is nil for session listeners.
            dispatchLuaEvent(SESSION_STARTED_EVENT, kAdType);
        }
        @Override
        public void onRevMobSessionNotStarted(String message) {
            // The SDK failure message is not passed to Lua, so `event.response` and
            // `event.isError` are absent here.
            dispatchLuaEvent(SESSION_FAILED_EVENT, kAdType);
        }
        @Override
        public void onRevMobVideoFinished() {
            // Unlike the rewarded case, the entry of a plain video is kept after playback, with
            // `hasLoaded` still true.
            dispatchLuaEvent(VIDEO_PLAYBACK_ENDED_EVENT, kAdType, kPlacementId, null);
        }
        @Override
        public void onRevMobVideoLoaded() {
            if(revmobAdsDict.containsKey(kPlacementId)) {
                Map<String,Object> adEntry = (Map<String,Object>)revmobAdsDict.get(kPlacementId);
                adEntry.put(HAS_LOADED_KEY, true);
                dispatchLuaEvent(LOADED_EVENT, kAdType, kPlacementId, null);
            }
        }
        @Override
        public void onRevMobVideoNotCompletelyLoaded() {
            dispatchLuaEvent(VIDEO_NOT_FULLY_DOWNLOADED, kAdType, kPlacementId, null);
        }
        @Override
        public void onRevMobVideoStarted() {
            dispatchLuaEvent(VIDEO_PLAYBACK_STARTED_EVENT, kAdType, kPlacementId, null);
        }

    }


    /**
     * Implements `revmob.init(listener, options)`. It takes a listener at argument 1 and a table
     * with a string `appId` at argument 2, stores a registry reference to the listener, starts the
     * RevMob session on the UI thread, and dispatches an "init" event.
     */
    private class init implements NamedJavaFunction {

        /**
         * Gets the name of the Lua function as it would appear in the Lua script.
         *
         * @return Returns the name of the custom Lua function.
         */
        @Override
        public String getName() {
            return "init";
        }

        @Override
        public int invoke(LuaState L) {
            // Only the first call that succeeds does any work; later calls return without changing
            // the listener, app id or ad map until onExiting() resets fListener. A call that fails
            // on its options releases the listener, so init() must be called again.
            if (fListener == CoronaLua.REFNIL) {
                // The map is replaced on every attempt, even one that then fails validation, which
                // discards all entries that were there before.
                revmobAdsDict = new HashMap<String, Object>();

                // Get the listener
                if (CoronaLua.isListener(L, 1, kEvent)) {
                    // Holding a registry reference keeps the Lua function alive, so the SDK
                    // callbacks can reach it long after this call returns.
                    fListener = CoronaLua.newRef(L, 1);
                } else {
                    // A missing or non-listener first argument leaves `fListener` at `REFNIL`, so
                    // init can simply be retried.
                    Log.i(CORONA_LOG_TAG, "ERROR: revmob.init() listener expected, got " + L.typeName(1));
                    return 0;
                }
                // Get the options table (appId)
                if (L.type(2) == LuaType.TABLE) {
                    // Reads `appId` from the value on top of the stack. That value is the options
                    // table when exactly two arguments are passed.
                    L.getField(-1, "appId");
                    if (L.type(-1) == LuaType.STRING) {
                        final String appId = L.toString(-1);
                        revmobAppId = appId;
                        // Pops only the `appId` string, which leaves the stack as it was before
                        // the `getField` call.
                        L.pop(1);
                        CoronaBeacon.getDeviceInfo();
                        // Session creation needs an activity and the UI thread. If the activity is
                        // null, no session is started, but the app id and listener are still kept.
                        final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
                        if ( activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    // Null placement and type mark this listener as session-only,
                                    // so its session events carry no `type` or `placementId`.
                                    RevMobListenerClass revmobListener = new RevMobListenerClass(null, null);
                                    revmob = RevMob.startWithListener(activity, revmobListener, appId);
                                }
                            });
                        }

                        // Posted after the session runnable, so Lua receives an "init" phase
                        // whether or not the session later starts. The outcome arrives separately
                        // as "sessionStarted" or "sessionFailed".
                        dispatchLuaEvent("init", null);

                    } else {
                        Log.i(CORONA_LOG_TAG, "ERROR: revmob.init(listener, options) options.appId (string) expected, got " + L.typeName(-1));
                        // Releasing the reference restores the "not initialised" sentinel, so a
                        // later, corrected `init()` call is not skipped.
                        CoronaLua.deleteRef(L, fListener);
                        fListener = CoronaLua.REFNIL;
                    }
                } else {
                    Log.i(CORONA_LOG_TAG, "ERROR: revmob.init(listener, options) options (table) expected, got " + L.typeName(2));
                    // Same rollback as for a missing `appId`, for the case where options are not a
                    // table at all.
                    CoronaLua.deleteRef(L, fListener);
                    fListener = CoronaLua.REFNIL;
                    return 0;
                }
            }
            return 0;
        }
    }

    /**
     * Implements `revmob.startSession()`. After a successful `init()` it starts a new RevMob
     * session with the stored app id and replaces the shared `revmob` object once the UI runnable
     * runs.
     */
    private class startSession implements NamedJavaFunction {

        /**
         * Gets the name of the Lua function as it would appear in the Lua script.
         *
         * @return Returns the name of the custom Lua function.
         */
        @Override
        public String getName() {
            return "startSession";
        }

        @Override
        public int invoke(LuaState L) {
            // Check for an error. (listener was not provided)
            if (fListener == CoronaLua.REFNIL) {
                Log.i(CORONA_LOG_TAG, "ERROR: revmob.startSession() you must call revmob.init() before making any other revmob.* Api calls");
                return 0;
            }

            // Without a stored app id, which needs a string `appId` in `init()`, the call does
            // nothing and sends no event.
            if(revmobAppId != null) {
                final String kRevmobAppId = revmobAppId;
                final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
                if ( activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            // A fresh session-only listener delivers "sessionStarted" or
                            // "sessionFailed" for this new session.
                            RevMobListenerClass revmobListener = new RevMobListenerClass(null, null);
                            revmob = RevMob.startWithListener(activity, revmobListener, kRevmobAppId);

                        }
                    });
                }
            }

            return 0;
        }
    }

    /**
     * Implements `revmob.setUserDetails(options)`. It reads the optional `gender`, `userPage`,
     * `userAgeRange`, `userBirthday` and `userInterests` fields and passes each valid one to the
     * current session. It stops at the first invalid field, so fields applied before that field
     * stay set.
     */
    private class setUserDetails implements NamedJavaFunction {

        /**
         * Gets the name of the Lua function as it would appear in the Lua script.
         *
         * @return Returns the name of the custom Lua function.
         */
        @Override
        public String getName() {
            return "setUserDetails";
        }

        @Override
        public int invoke(LuaState L) {

            // Check for an error. (listener was not provided)
            if (fListener == CoronaLua.REFNIL) {
                Log.i(CORONA_LOG_TAG, "ERROR: revmob.setUserDetails(options) you must call revmob.init() before making any other revmob.* Api calls");
                return 0;
            }
            // Also returns silently when the session object does not exist yet, for example when
            // called before the UI runnable from `init()` has run.
            if(revmob == null) {
                return 0;
            }

            // Fields are read with index -1, which is the options table when it is the only
            // argument.
            if (L.type(1) == LuaType.TABLE) {
                // Pushes `options.gender`. Each `getField` below is matched by a `pop(1)` so that
                // the table is back at -1 for the next field.
                L.getField(-1, "gender");
                if (L.type(-1) == LuaType.STRING) {
                    String gender = L.toString(-1);

                    // Matching ignores case. "Female" maps to FEMALE, "MALE" to MALE, and any
                    // other string such as "other" to UNDEFINED. A non-string gender is skipped.
                    if (gender.equalsIgnoreCase("female")) {
                        revmob.setUserGender(RevMobUserGender.FEMALE);

                    } else if (gender.equalsIgnoreCase("male")) {
                        revmob.setUserGender(RevMobUserGender.MALE);
                    } else {
                        revmob.setUserGender(RevMobUserGender.UNDEFINED);
                    }

                }
                // Pops the gender value whether or not it was a string.
                L.pop(1);


                L.getField(-1, "userPage");
                if (L.type(-1) == LuaType.STRING) {
                    String userPage = L.toString(-1);
                    revmob.setUserPage(userPage);
                }
                L.pop(1);


                // An absent or nil `userAgeRange` is skipped. A present value must be a table
                // whose `min` and `max` are both numbers.
                L.getField(-1, "userAgeRange");
                if (!L.isNoneOrNil(-1)) {
                    if (L.type(-1) != LuaType.TABLE) {
                        Log.i(CORONA_LOG_TAG, "ERROR: revmob.setUserDetails(options) options.userAgeRange must be a table");
                        return 0;
                    }

                    L.getField(-1, "min");
                    if (L.type(-1) != LuaType.NUMBER) {
                        Log.i(CORONA_LOG_TAG, "ERROR: revmob.setUserDetails(options) options.userAgeRange.min must be a number");
                        return 0;
                    }
                    // The Lua number is truncated toward zero, so 17.9 becomes 17.
                    int min = (int) L.toNumber(-1);
                    L.pop(1);
                    // `min` is applied before `max` is checked, so `{min = 18}` with no `max`
                    // still sets the minimum before returning with an error.
                    revmob.setUserAgeRangeMin(min);

                    L.getField(-1, "max");
                    if (L.type(-1) != LuaType.NUMBER) {
                        Log.i(CORONA_LOG_TAG, "ERROR: revmob.setUserDetails(options) options.userAgeRange.max must be a number");
                        return 0;
                    }
                    int max = (int) L.toNumber(-1);
                    L.pop(1);
                    // After this pop, the `userAgeRange` table is on top again, and the pop below
                    // removes it.
                    revmob.setUserAgeRangeMax(max);
                }
                L.pop(1);


                // `userBirthday` must be a table with numeric `year`, `month` and `day`. A missing
                // one logs an error and stops.
                L.getField(-1, "userBirthday");
                if (!L.isNoneOrNil(-1)) {
                    if (L.type(-1) != LuaType.TABLE) {
                        Log.i(CORONA_LOG_TAG, "ERROR: revmob.setUserDetails(options) options.userBirthday must be a table");
                        return 0;
                    }

                    L.getField(-1, "year");
                    if (L.type(-1) != LuaType.NUMBER) {
                        Log.i(CORONA_LOG_TAG, "ERROR: revmob.setUserDetails(options) options.userBirthday.year must be a number");
                        return 0;
                    }
                    int year = (int) L.toNumber(-1);
                    L.pop(1);

                    L.getField(-1, "month");
                    if (L.type(-1) != LuaType.NUMBER) {
                        Log.i(CORONA_LOG_TAG, "ERROR: revmob.setUserDetails(options) options.userBirthday.month must be a number");
                        return 0;
                    }
                    int month = (int) L.toNumber(-1);
                    L.pop(1);

                    L.getField(-1, "day");
                    if (L.type(-1) != LuaType.NUMBER) {
                        Log.i(CORONA_LOG_TAG, "ERROR: revmob.setUserDetails(options) options.userBirthday.day must be a number");
                        return 0;
                    }

                    int day = (int) L.toNumber(-1);
                    L.pop(1);

                    // `GregorianCalendar` takes a zero-based month, and the value is passed
                    // unchanged. So `{year = 1990, month = 0, day = 15}` means 15 January 1990,
                    // and month 11 means December.
                    revmob.setUserBirthday(new GregorianCalendar(year, month, day));
                }
                L.pop(1);


                // `userInterests`, when present, must be a non-empty array of strings.
                L.getField(-1, "userInterests");
                if (!L.isNoneOrNil(-1)) {
                    if (L.type(-1) != LuaType.TABLE) {
                        Log.i(CORONA_LOG_TAG, "ERROR: revmob.setUserDetails(options) options.userInterests must be a table");
                        return 0;
                    }

                    // Index 2 is the `userInterests` table just pushed on top of the options table
                    // at index 1, so `length(2)` counts its array part.
                    if (L.length(2) > 0) {
                        ArrayList<String> interests = new ArrayList<String>();
                        // The length is read again on each pass. For `{"sports", "music"}` the
                        // loop reads elements 1 and 2 and builds a list of two.
                        for (int i = 0; i < L.length(2); i++) {
                            // Pushes element `i + 1`, since Lua arrays are 1-based while the loop
                            // counter starts at 0.
                            L.rawGet(2, i + 1);

                            if (L.type(-1) != LuaType.STRING) {
                                Log.i(CORONA_LOG_TAG, "ERROR: revmob.setUserDetails(options) options.userInterests table must only contain strings");
                                return 0;
                            }

                            interests.add(L.toString(-1));
                        }

                        // Only reached when every element was a string. The first non-string ends
                        // the call before anything is set.
                        revmob.setUserInterests(interests);
                    } else {
                        // An empty table is rejected rather than clearing interests.
                        Log.i(CORONA_LOG_TAG, "ERROR: revmob.setUserDetails(options) options.userInterests table must not be empty");
                        return 0;
                    }

                    L.pop(1);
                }
                // Pops the `userInterests` value (nil or the table). This balances the `getField`
                // above.
                L.pop(1);
            } else {
                Log.i(CORONA_LOG_TAG, "ERROR: revmob.setUserDetails(options) options (table) expected, got " + L.typeName(1));
                return 0;
            }

            return 0;
        }
    }

    // [Lua] revmob.load(adUnitType, placementId)
    private class load implements NamedJavaFunction {

        /**
         * Gets the name of the Lua function as it would appear in the Lua script.
         *
         * @return Returns the name of the custom Lua function.
         */
        @Override
        public String getName() {
            return "load";
        }

        /**
         * Validates the init sentinel, a string ad type and a string placement id. It then builds
         * the SDK object on the UI thread and stores it in the map with `hasLoaded` false.
         * "loaded" and `hasLoaded = true` come later from the listener.
         */
        @Override
        public int invoke(LuaState L) {
            // Check for an error. (listener was not provided)
            if (fListener == CoronaLua.REFNIL) {
                Log.i(CORONA_LOG_TAG, "ERROR: revmob.load(adUnitType, placementId) you must call revmob.init() before making any other revmob.* Api calls");
                return 0;
            }

            // Get the ad unit type string
            final String adUnitType;
            // `adUnitType` is argument 1 and `placementId` argument 2. This is the reverse of the
            // order used by the `RevMobListenerClass` constructor.
            if (L.type(1) == LuaType.STRING) {
                adUnitType = L.toString(1);
            } else {
                Log.i(CORONA_LOG_TAG, "ERROR: revmob.load(adUnitType, placementId) adUnitType (string) expected, got " + L.typeName(1));
                return 0;
            }
            // Get the placement id string
            final String placementId;
            if (L.type(2) == LuaType.STRING) {
                placementId = L.toString(2);
            } else {
                Log.i(CORONA_LOG_TAG, "ERROR: revmob.load(adUnitType, placementId) placementId (string) expected, got " + L.typeName(2));
                return 0;
            }

            // A placement already in the map, loaded or still loading, is left alone. Calling
            // `load()` twice for "p1" creates one SDK object.
            if( ! revmobAdsDict.containsKey(placementId) ) {
                final CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
                // Without an activity nothing is created and no event is sent.
                if (coronaActivity != null) {
                    coronaActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            // An earlier load of this placement may have stored its entry first.
                            if (revmobAdsDict.containsKey(placementId)) {
                                return;
                            }
                            // The entry is filled first and put into the map only at the end, so
                            // the map never holds an entry without an ad object.
                            Map<String,Object> adEntry = new HashMap<String,Object>();

                            // Each supported type sends a "request" beacon and creates its SDK
                            // object with a listener bound to this placement and the type as given
                            // by the caller.
                            if (adUnitType.equalsIgnoreCase(BANNER_AD_NAME)) {
                                CoronaBeacon.sendDeviceDataToBeacon(fRuntimeTaskDispatcher, kName, kVersionNumber, "request", placementId, new PerkBeaconListener());

                                // Uses the shared session, so it expects `init()` or
                                // `startSession()` to have created `revmob` first.
                                RevMobBanner revmobBanner = revmob.createBanner(coronaActivity, placementId, new RevMobListenerClass(placementId, adUnitType));

                                // The banner is wrapped in its own full-size `RelativeLayout` on
                                // the Corona overlay, so that `show()` can place it vertically
                                // just by changing this layout's gravity.
                                RelativeLayout layout = new RelativeLayout(coronaActivity);
                                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                revmobBanner.setLayoutParams(layoutParams);
                                layout.addView(revmobBanner, layoutParams);
                                // The wrapper stays in the overlay until `hide()` removes it.
                                coronaActivity.getOverlayView().addView(layout);

                                // The banner stays invisible until `show()` sets it to VISIBLE, so
                                // loading never displays it.
                                revmobBanner.setVisibility(View.GONE);


                                adEntry.put(AD_VIEW_KEY, revmobBanner);
                                adEntry.put(BANNER_LAYOUT, layout);
                            } else if (adUnitType.equalsIgnoreCase(INTERSTITIAL_AD_NAME)) {
                                CoronaBeacon.sendDeviceDataToBeacon(fRuntimeTaskDispatcher, kName, kVersionNumber, "request", placementId, new PerkBeaconListener());

                                RevMobFullscreen revmobFullscreen = revmob.createFullscreen(coronaActivity, placementId, new RevMobListenerClass(placementId, adUnitType));

                                adEntry.put(AD_VIEW_KEY, revmobFullscreen);
                            } else if (adUnitType.equalsIgnoreCase(VIDEO_AD_NAME)) {
                                CoronaBeacon.sendDeviceDataToBeacon(fRuntimeTaskDispatcher, kName, kVersionNumber, "request", placementId, new PerkBeaconListener());

                                RevMobFullscreen revmobVideo = revmob.createVideo(coronaActivity, placementId, new RevMobListenerClass(placementId, adUnitType));
                                adEntry.put(AD_VIEW_KEY, revmobVideo);
                            } else if (adUnitType.equalsIgnoreCase(REWARDED_VIDEO_AD_NAME)) {
                                CoronaBeacon.sendDeviceDataToBeacon(fRuntimeTaskDispatcher, kName, kVersionNumber, "request", placementId, new PerkBeaconListener());

                                RevMobFullscreen rewardedVideo = revmob.createRewardedVideo(coronaActivity, placementId, new RevMobListenerClass(placementId, adUnitType));
                                adEntry.put(AD_VIEW_KEY, rewardedVideo);
                            } else {
                                // For an unsupported type such as "native", no `adView` is stored,
                                // so no entry is added and no event is sent to Lua.
                                Log.i(CORONA_LOG_TAG, "ERROR: Unsupported Ad unit type");
                            }

                            if(adEntry.containsKey(AD_VIEW_KEY)) {
                                adEntry.put(AD_UNIT_TYPE_KEY, adUnitType);
                                // A new entry always starts unloaded. Only a SDK loaded callback
                                // for this placement flips it to true.
                                adEntry.put(HAS_LOADED_KEY, false);
                                revmobAdsDict.put(placementId, adEntry);
                            }
                        }
                    });
                }
            }
            return 0;
        }
    }

    // [Lua] revmob.show(placementId, options)
    private class show implements NamedJavaFunction {

        /**
         * Gets the name of the Lua function as it would appear in the Lua script.
         *
         * @return Returns the name of the custom Lua function.
         */
        @Override
        public String getName() {
            return "show";
        }

        /**
         * Looks up the placement on the UI thread and shows it only if it has loaded. Banners
         * become visible at the requested vertical position. Fullscreen types call `show()` on
         * their SDK object, and a "impression" beacon is sent for every type.
         */
        @Override
        public int invoke(LuaState L) {
            // Check for an error. (listener was not provided)
            if (fListener == CoronaLua.REFNIL) {
                Log.i(CORONA_LOG_TAG, "ERROR: revmob.show(placementId, options) you must call revmob.init() before making any other revmob.* Api calls");
                return 0;
            }

            // Get the placement id string
            final String placementId;
            // `placementId` is argument 1. `options` at argument 2 is optional and only `yAlign`
            // is read from it.
            if (L.type(1) == LuaType.STRING) {
                placementId = L.toString(1);
            } else {
                Log.i(CORONA_LOG_TAG, "ERROR: revmob.show(placementId, options) placementId (string) expected, got " + L.typeName(1));
                return 0;
            }

            // Defaults to "top" when no options table is given or `yAlign` is not a string.
            String yAlign = "top";
            // Get the options table (yAlign)
            if (L.type(2) == LuaType.TABLE) {
                // Reads from the top of the stack, which is the options table when it is the last
                // argument.
                L.getField(-1, "yAlign");
                if (L.type(-1) == LuaType.STRING) {
                    yAlign = L.toString(-1);
                } else {
                    Log.i(CORONA_LOG_TAG, "WARNING: revmob.show(placementId, options) options.yAlign (string) expected, got " + L.typeName(-1));
                }
                // Pops the `yAlign` value and the value beneath it, the options table when it is
                // the last argument.
                L.pop(2);
            }
            // Copied into a final local so that the UI runnable can capture it.
            final String bannerAlignY = yAlign;

            final CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
            if( coronaActivity != null) {
                coronaActivity.runOnUiThread(new Runnable() {
                   public void run() {

                       // The lookup happens on the UI thread, not on the Lua thread. So a
                       // placement loaded just before this call is seen only if its load runnable
                       // ran first.
                       if( revmobAdsDict.containsKey(placementId) ) {
                           Map<String,Object> adEntry = (Map<String,Object>)revmobAdsDict.get(placementId);
                           String adUnitType = (String)adEntry.get(AD_UNIT_TYPE_KEY);

                           // `Boolean.TRUE.equals` treats a missing or false `hasLoaded` the same
                           // way. Such a placement only gets a warning.
                           if( Boolean.TRUE.equals(adEntry.get(HAS_LOADED_KEY))) {
                               if(adUnitType.equalsIgnoreCase(BANNER_AD_NAME)) {

                                   CoronaBeacon.sendDeviceDataToBeacon(fRuntimeTaskDispatcher, kName, kVersionNumber, "impression", placementId, new PerkBeaconListener());

                                   // Normalises the requested alignment against three allowed
                                   // values ignoring case. For example, "Bottom" becomes "bottom",
                                   // while "middle" falls back to "top" with a warning.
                                   boolean validAlignment = false;
                                   String kValidAlignments[] = new String[] { "top", "center", "bottom" };

                                   String bannerVerticalAlign = "top";

                                   for( String vAlign : kValidAlignments) {
                                       if(bannerAlignY.equalsIgnoreCase(vAlign)) {
                                           bannerVerticalAlign = vAlign;
                                           validAlignment = true;
                                           break;
                                       }
                                   }

                                   // Both the default and the invalid case end up as "top". The
                                   // flag only decides whether to log a warning.
                                   if(validAlignment == false) {
                                       bannerVerticalAlign = "top";
                                       Log.i(CORONA_LOG_TAG, "WARNING: Invalid banner alignment specified. Using the default alignment 'top'");
                                   }

                                   RevMobBanner revmobBannerAd = (RevMobBanner) adEntry.get(AD_VIEW_KEY);
                                   RelativeLayout bannerLayout = (RelativeLayout) adEntry.get(BANNER_LAYOUT);

                                   // The gravity of the wrapper layout, not of the banner, moves
                                   // the banner within the overlay.
                                   if(bannerVerticalAlign.equalsIgnoreCase("top")) {
                                       bannerLayout.setGravity(Gravity.TOP);
                                   } else if(bannerVerticalAlign.equalsIgnoreCase("center")) {
                                       bannerLayout.setGravity(Gravity.CENTER);
                                   } else if(bannerVerticalAlign.equalsIgnoreCase("bottom")) {
                                       bannerLayout.setGravity(Gravity.BOTTOM);
                                   }
                                   // Visibility is the only thing that makes a banner appear,
                                   // because `load()` created it as GONE.
                                   revmobBannerAd.setVisibility(View.VISIBLE);
                                   // Banners get their "displayed" event here, synchronously with
                                   // making the view visible, rather than from the SDK callback.
                                   dispatchLuaEvent("displayed", adUnitType, placementId, null);
                               } else if(adUnitType.equalsIgnoreCase(INTERSTITIAL_AD_NAME)){

                                   CoronaBeacon.sendDeviceDataToBeacon(fRuntimeTaskDispatcher, kName, kVersionNumber, "impression", placementId, new PerkBeaconListener());

                                   RevMobFullscreen revmobFullscreen = (RevMobFullscreen)adEntry.get(AD_VIEW_KEY);
                                   // For fullscreen types, `show()` gives no event itself. Any
                                   // "displayed", playback or "hidden" event comes through the
                                   // listener bound in `load()`.
                                   revmobFullscreen.show();
                               } else if (adUnitType.equalsIgnoreCase(VIDEO_AD_NAME)) {

                                   CoronaBeacon.sendDeviceDataToBeacon(fRuntimeTaskDispatcher, kName, kVersionNumber, "impression", placementId, new PerkBeaconListener());

                                   RevMobFullscreen revmobVideo = (RevMobFullscreen)adEntry.get(AD_VIEW_KEY);
                                   revmobVideo.show();
                               } else if (adUnitType.equalsIgnoreCase(REWARDED_VIDEO_AD_NAME)) {

                                   CoronaBeacon.sendDeviceDataToBeacon(fRuntimeTaskDispatcher, kName, kVersionNumber, "impression", placementId, new PerkBeaconListener());

                                   RevMobFullscreen rewardedVideo = (RevMobFullscreen)adEntry.get(AD_VIEW_KEY);
                                   rewardedVideo.show();
                               }
                           } else {
                               // Placements that were never loaded get no message at all, because
                               // of the `containsKey` check above.
                               Log.i(CORONA_LOG_TAG, "WARNING: revmob.show(placementId, options) the Ad has not loaded yet");
                           }
                       }
                   }
                });
            }

            return 0;
        }
    }

    // [Lua] revmob.hide(placementId)
    private class hide implements NamedJavaFunction {

        /**
         * Gets the name of the Lua function as it would appear in the Lua script.
         *
         * @return Returns the name of the custom Lua function.
         */
        @Override
        public String getName() {
            return "hide";
        }

        /**
         * Hides a loaded banner and removes both its view wrapper and its map entry. For any other
         * type it only logs a warning.
         */
        @Override
        public int invoke(LuaState L) {
            // Check for an error. (listener was not provided)
            if (fListener == CoronaLua.REFNIL) {
                Log.i(CORONA_LOG_TAG, "ERROR: revmob.hide(placementId) you must call revmob.init() before making any other revmob.* Api calls");
                return 0;
            }

            // Get the placement id string
            final String placementId;
            if (L.type(1) == LuaType.STRING) {
                placementId = L.toString(1);
            } else {
                Log.i(CORONA_LOG_TAG, "ERROR: revmob.hide(placementId) placementId (string) expected, got " + L.typeName(1));
                return 0;
            }

            final CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();

            // Without an activity the call does nothing.
            if(coronaActivity != null) {
                coronaActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        // An unknown placement is ignored silently.
                        if( revmobAdsDict.containsKey(placementId) ) {
                            Map<String,Object> adEntry = (Map<String,Object>)revmobAdsDict.get(placementId);
                            String adUnitType = (String)adEntry.get(AD_UNIT_TYPE_KEY);

                            // A banner that is still loading cannot be hidden. It stays in the
                            // overlay with visibility GONE.
                            if(Boolean.TRUE.equals(adEntry.get(HAS_LOADED_KEY))) {
                                // Only banners can be hidden. Fullscreen ads keep their entries
                                // and must be closed through the SDK UI.
                                if(adUnitType.equalsIgnoreCase(BANNER_AD_NAME)) {
                                    RevMobBanner revmobBanner = (RevMobBanner)adEntry.get(AD_VIEW_KEY);
                                    revmobBanner.hide();
                                    // Removing the wrapper from the overlay also removes the
                                    // banner it contains.
                                    coronaActivity.getOverlayView().removeView((RelativeLayout) adEntry.get(BANNER_LAYOUT));
                                    // Removing the entry and its layout means the banner must be
                                    // loaded again before it can be shown.
                                    revmobAdsDict.remove(placementId);
                                } else {
                                    // The entry is kept, so a loaded interstitial or video can
                                    // still be shown afterwards.
                                    Log.i(CORONA_LOG_TAG, "WARNING: Only banner Ads can be hidden");
                                }
                            } else {
                                Log.i(CORONA_LOG_TAG, "WARNING: revmob.hide(placementId) the Ad has not loaded yet");
                            }
                        }
                    }
                });
            }

            return 0;
        }
    }

    // [Lua] revmob.isLoaded(placementId)
    private class isLoaded implements NamedJavaFunction {

        /**
         * Gets the name of the Lua function as it would appear in the Lua script.
         *
         * @return Returns the name of the custom Lua function.
         */
        @Override
        public String getName() {
            return "isLoaded";
        }

        /**
         * Answers on the calling Lua thread from the current map contents. It returns nil if init
         * was never done, and true only once a loaded callback has marked the placement.
         */
        @Override
        public int invoke(LuaState L) {
            // Check for an error. (listener was not provided)
            if (fListener == CoronaLua.REFNIL) {
                Log.i(CORONA_LOG_TAG, "ERROR: revmob.isLoaded(placementId) you must call revmob.init() before making any other revmob.* Api calls");
                return 0;
            }

            // Get the placement id string
            final String placementId;
            if (L.type(1) == LuaType.STRING) {
                placementId = L.toString(1);
            } else {
                Log.i(CORONA_LOG_TAG, "ERROR: revmob.isLoaded(placementId) placementId (string) expected, got " + L.typeName(1));
                return 0;
            }

            // False covers both a placement that was never loaded, or whose load runnable has not
            // run yet, and one that is still loading.
            boolean hasLoaded = false;

            // Reads the shared map without switching to the UI thread, so an entry added by a
            // pending load runnable may not be visible yet.
            if(revmobAdsDict.containsKey(placementId)) {
                Map<String,Object> adEntry = (Map<String,Object>)revmobAdsDict.get(placementId);
                hasLoaded =  Boolean.TRUE.equals(adEntry.get(HAS_LOADED_KEY));
            }

            L.pushBoolean(hasLoaded);
            // One result, the boolean pushed above, is returned to Lua.
            return 1;
        }
    }

    // Callback passed to the beacon calls; ignores the result.
    public class PerkBeaconListener implements JavaFunction {

        /**
         * Passed to each beacon call. It pushes nothing and returns 0 results, so any beacon
         * response is ignored.
         */
        @Override
        public int invoke(LuaState L) {
            return 0;
        }

    }
}
