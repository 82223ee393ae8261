/* Stand-in for JNLua's NamedJavaFunction: a Java function with the name it takes in a Lua library. */
package com.naef.jnlua;

public interface NamedJavaFunction extends JavaFunction {
	String getName();
}
