/* Stand-in for the ad service's AdSettings: test devices are kept and logged. */
package com.facebook.ads;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;

public class AdSettings {
	private static final Collection<String> testDevices = new ArrayList<String>();

	public static void addTestDevice(String deviceHash) {
		testDevices.add(deviceHash);
		Log.i("AdSettings", "test device " + deviceHash);
	}

	public static void addTestDevices(Collection<String> deviceHashes) {
		for (String deviceHash : deviceHashes) {
			addTestDevice(deviceHash);
		}
	}
}
