/* Stand-in for the Corona host's Lua helpers: listener references, events and their dispatch. */
package com.ansca.corona;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;

public final class CoronaLua {
	public static final int REFNIL = -1;

	private CoronaLua() {
	}

	public static int newRef(LuaState L, int index) {
		L.pushValue(index);
		return L.ref(LuaState.REGISTRYINDEX);
	}

	public static void deleteRef(LuaState L, int ref) {
		if (ref != REFNIL) {
			L.unref(LuaState.REGISTRYINDEX, ref);
		}
	}

	/** A function, or a table with a function under eventName. */
	public static boolean isListener(LuaState L, int index, String eventName) {
		if (L.type(index) == LuaType.FUNCTION) {
			return true;
		}
		if (L.type(index) != LuaType.TABLE) {
			return false;
		}
		L.getField(index, eventName);
		boolean isListener = L.type(-1) == LuaType.FUNCTION;
		L.pop(1);
		return isListener;
	}

	public static void newEvent(LuaState L, String eventName) {
		L.newTable();
		L.pushString(eventName);
		L.setField(-2, "name");
	}

	/** Calls the listener with the event on top: a function directly, a table through its method named after event.name. */
	public static void dispatchEvent(LuaState L, int ref, int nresults) {
		int event = L.getTop();
		L.rawGet(LuaState.REGISTRYINDEX, ref);
		if (L.type(-1) == LuaType.TABLE) {
			L.getField(event, "name");
			L.getField(-2, L.toString(-1));
			L.insert(event);
			L.pop(1);
			L.insert(event + 1);
			L.call(2, nresults);
		}
		else {
			L.insert(event);
			L.call(1, nresults);
		}
	}
}
