/* Stand-in for the Corona host's environment: the running activity and the runtime listeners. */
package com.ansca.corona;

import java.util.ArrayList;
import java.util.function.Consumer;

public final class CoronaEnvironment {
	private static final ArrayList<CoronaRuntimeListener> listeners = new ArrayList<CoronaRuntimeListener>();
	private static CoronaActivity activity;
	private static CoronaRuntime runtime;

	private CoronaEnvironment() {
	}

	/** Keeps the listener; one added while a runtime is loaded gets onLoaded at once. */
	public static void addRuntimeListener(CoronaRuntimeListener listener) {
		listeners.add(listener);
		if (runtime != null) {
			listener.onLoaded(runtime);
		}
	}

	public static CoronaActivity getCoronaActivity() {
		return activity;
	}

	static void loaded(CoronaActivity coronaActivity, CoronaRuntime coronaRuntime) {
		activity = coronaActivity;
		runtime = coronaRuntime;
		tell(listener -> listener.onLoaded(coronaRuntime));
	}

	static void tell(Consumer<CoronaRuntimeListener> call) {
		for (CoronaRuntimeListener listener : new ArrayList<CoronaRuntimeListener>(listeners)) {
			call.accept(listener);
		}
	}

	/** After onExiting the runtime is gone, and with it the plug-ins it loaded. */
	static void exited() {
		listeners.clear();
		activity = null;
		runtime = null;
	}
}
