/*
 * Stand-in for the Corona host's activity: a full-screen overlay for the plug-ins' views, a runtime that
 * runs the main.lua named by the intent extra "main.lua", and a lifecycle that tells the runtime listeners.
 */
package com.ansca.corona;

import android.app.Activity;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Window;
import android.widget.FrameLayout;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class CoronaActivity extends Activity {
	private FrameLayout overlayView;
	private CoronaRuntime runtime;
	private boolean paused;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		overlayView = new FrameLayout(this);
		setContentView(overlayView);
		runtime = new CoronaRuntime();
		CoronaEnvironment.loaded(this, runtime);
		String mainLua = getIntent().getStringExtra("main.lua");
		if (mainLua != null) {
			try {
				runtime.getLuaState().load(Files.readString(Paths.get(mainLua)), "@" + mainLua);
			}
			catch (IOException e) {
				throw new IllegalArgumentException(e);
			}
			runtime.getLuaState().call(0, 0);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		CoronaEnvironment.tell(listener -> listener.onStarted(runtime));
	}

	@Override
	protected void onPause() {
		super.onPause();
		paused = true;
		CoronaEnvironment.tell(listener -> listener.onSuspended(runtime));
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (paused) {
			paused = false;
			CoronaEnvironment.tell(listener -> listener.onResumed(runtime));
		}
	}

	@Override
	protected void onDestroy() {
		CoronaEnvironment.tell(listener -> listener.onExiting(runtime));
		CoronaEnvironment.exited();
		super.onDestroy();
	}

	CoronaRuntime getRuntime() {
		return runtime;
	}

	public FrameLayout getOverlayView() {
		return overlayView;
	}

	/** Scales content units by the display density. */
	public Point convertCoronaPointToAndroidPoint(int x, int y) {
		float density = getResources().getDisplayMetrics().density;
		return new Point((int) (x * density), (int) (y * density));
	}
}
