/*
 * Stand-in for the Corona host's runtime: it owns the Lua state, and its require finds a Java plug-in:
 * for module "plugin.X" it creates plugin.X.LuaLoader and calls it with the module name at index 1.
 */
package com.ansca.corona;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

public class CoronaRuntime {
	private final LuaState luaState = new LuaState();

	CoronaRuntime() {
		luaState.load("table.insert(package.searchers, 1, ...)", "=runtime");
		luaState.pushJavaFunction(L -> {
			String name = L.toString(1);
			try {
				L.pushJavaFunction((JavaFunction) Class.forName(name + ".LuaLoader").getDeclaredConstructor().newInstance());
			}
			catch (ClassNotFoundException e) {
				L.pushString("\n\tno Java plug-in '" + name + "'");
			}
			catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
			return 1;
		});
		luaState.call(1, 0);
	}

	public LuaState getLuaState() {
		return luaState;
	}
}
