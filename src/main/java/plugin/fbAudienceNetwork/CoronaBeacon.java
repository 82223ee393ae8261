/*
 * Builds a JSON report and POSTs it from a new thread to the address in plugin.beacon.url. The
 * report holds the device details that getDeviceInfo keeps in a shared static map, plus the
 * plug-in name, version, event type and placement id of one call. The reply body goes back to Lua
 * through the runtime's task dispatcher, so the listener runs on the thread that runs Lua.
 * getDeviceInfo has to run before a send for the report to carry device fields; without it only
 * the four call fields go out.
 */
package plugin.fbAudienceNetwork;

import android.os.Build;
import android.util.Log;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends the plug-ins' "request" and "impression" reports, with the device's details, to the beacon
 * address given by the system property plugin.beacon.url. Where it is unset, no report is sent.
 */
public class CoronaBeacon {
	private static final String CORONA_LOG_TAG = "Corona";
	private static final Map<String, Object> deviceInfo = new HashMap<String, Object>();
	
	/**
	 * Reads the device's details once and keeps them for later reports.
	 */
	public static void getDeviceInfo() {
		// The map is filled only while empty and is never cleared, so the first call's values stay
		// for good, including a null appId when no activity was loaded at that time.
		if (deviceInfo.isEmpty()) {
			CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
			deviceInfo.put("manufacturer", Build.MANUFACTURER);
			deviceInfo.put("model", Build.MODEL);
			deviceInfo.put("osVersion", Build.VERSION.RELEASE);
			deviceInfo.put("appId", coronaActivity != null ? coronaActivity.getPackageName() : null);
		}
	}
	
	/**
	 * POSTs one report on a background thread, then calls the listener on the runtime with the
	 * response body. Failures are logged, never raised.
	 */
	public static void sendDeviceDataToBeacon(final CoronaRuntimeTaskDispatcher dispatcher, String pluginName, String pluginVersion, String eventType, String placementId, final JavaFunction listener) {
		final String beaconUrl = System.getProperty("plugin.beacon.url");
		
		if (beaconUrl == null) {
			return;
		}
		
		// Copied on the caller's thread before the thread starts, so the call fields put below go
		// into this report's own object and never into the shared map.
		final JSONObject report = new JSONObject(deviceInfo);
		
		new Thread(() -> {
			try {
				report.put("plugin", pluginName);
				report.put("pluginVersion", pluginVersion);
				report.put("eventType", eventType);
				report.put("placementId", placementId);
				
				HttpURLConnection connection = (HttpURLConnection) new URL(beaconUrl).openConnection();
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type", "application/json");
				connection.setDoOutput(true);
				
				try (OutputStream out = connection.getOutputStream()) {
					out.write(report.toString().getBytes(StandardCharsets.UTF_8));
				}
				
				final String response;
				
				// For an HTTP error status getInputStream throws, so such a reply is only logged
				// and the listener is not called.
				try (InputStream in = connection.getInputStream()) {
					response = new String(in.readAllBytes(), StandardCharsets.UTF_8);
				}
				
				dispatcher.send(runtime -> {
					LuaState L = runtime.getLuaState();
					L.pushJavaFunction(listener);
					L.pushString(response);
					// One argument, the reply text, is passed, and no results are kept.
					L.call(1, 0);
				});
			}
			catch (Exception ex) {
				Log.i(CORONA_LOG_TAG, "ERROR: beacon report to " + beaconUrl + " failed: " + ex);
			}
		}).start();
	}
}
