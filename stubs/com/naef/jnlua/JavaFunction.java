/* Stand-in for JNLua's JavaFunction, the Lua bridge of the Corona host: a Java function callable from Lua. */
package com.naef.jnlua;

public interface JavaFunction {
	/** Reads its arguments from the stack from index 1 and returns how many values it pushed. */
	int invoke(LuaState L);
}
