/*
 * Stand-in for JNLua's LuaState, the Lua bridge of the Corona host. It keeps a stack of LuaJ values and
 * hands the Lua work on to LuaJ. A Java function called from Lua gets a frame of its own, whose stack
 * holds its arguments from index 1.
 */
package com.naef.jnlua;

import java.util.ArrayList;
import java.util.Locale;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.JsePlatform;

public class LuaState {
	/** Pseudo-index of the registry, the table that holds references. */
	public static final int REGISTRYINDEX = -10000;

	private final Globals globals = JsePlatform.standardGlobals();
	private final LuaTable registry = new LuaTable();
	private ArrayList<LuaValue> stack = new ArrayList<LuaValue>();

	private LuaValue value(int index) {
		if (index == REGISTRYINDEX) {
			return registry;
		}
		int i = index > 0 ? index - 1 : stack.size() + index;
		return i >= 0 && i < stack.size() ? stack.get(i) : null;
	}

	private void push(LuaValue value) {
		stack.add(value);
	}

	private LuaValue popValue() {
		return stack.remove(stack.size() - 1);
	}

	public int getTop() {
		return stack.size();
	}

	public LuaType type(int index) {
		LuaValue v = value(index);
		return v == null ? null : LuaType.valueOf(v.typename().toUpperCase(Locale.ROOT));
	}

	public String typeName(int index) {
		LuaValue v = value(index);
		return v == null ? "no value" : v.typename();
	}

	public boolean isNoneOrNil(int index) {
		LuaValue v = value(index);
		return v == null || v.isnil();
	}

	public String toString(int index) {
		LuaValue v = value(index);
		return v != null && v.isstring() ? v.tojstring() : null;
	}

	public double toNumber(int index) {
		LuaValue v = value(index);
		return v != null && v.isnumber() ? v.todouble() : 0;
	}

	public int length(int index) {
		return value(index).rawlen();
	}

	public void rawGet(int index, int n) {
		push(value(index).rawget(n));
	}

	public void getField(int index, String key) {
		push(value(index).get(key));
	}

	public void setField(int index, String key) {
		LuaValue table = value(index);
		table.set(key, popValue());
	}

	public void newTable() {
		push(new LuaTable());
	}

	public void pushString(String s) {
		push(LuaValue.valueOf(s));
	}

	public void pushBoolean(boolean b) {
		push(LuaValue.valueOf(b));
	}

	public void pushNumber(double n) {
		push(LuaValue.valueOf(n));
	}

	public void pushValue(int index) {
		push(value(index));
	}

	public void pushJavaFunction(JavaFunction function) {
		push(wrap(function));
	}

	public void pop(int n) {
		for (int i = 0; i < n; i++) {
			popValue();
		}
	}

	/** Moves the top value to the given index, shifting the values above it up. */
	public void insert(int index) {
		stack.add(index > 0 ? index - 1 : stack.size() + index, popValue());
	}

	/** Pops the top value into the table at index and returns its new key. */
	public int ref(int index) {
		LuaValue table = value(index);
		// Unlike luaL_ref, a nil value is stored under a new key rather than given the nil
		// reference, and keys freed by unref are not taken back from a free list; the key is
		// always the table's length plus one.
		int ref = table.rawlen() + 1;
		table.rawset(ref, popValue());
		return ref;
	}

	public void unref(int index, int ref) {
		value(index).rawset(ref, LuaValue.NIL);
	}

	/** Makes a table of the functions, stores it in package.loaded[name] and leaves it on the stack. */
	public void register(String name, NamedJavaFunction[] functions) {
		LuaTable library = new LuaTable();
		for (NamedJavaFunction function : functions) {
			library.set(function.getName(), wrap(function));
		}
		// Unlike JNLua, no global variable of this name is made.
		globals.get("package").get("loaded").set(name, library);
		push(library);
	}

	/** Compiles a chunk and pushes it as a function. */
	public void load(String chunk, String chunkName) {
		push(globals.load(chunk, chunkName));
	}

	/** Calls the function below the nargs arguments on top, and pushes nresults of its results. */
	public void call(int nargs, int nresults) {
		LuaValue[] args = new LuaValue[nargs];
		for (int i = nargs - 1; i >= 0; i--) {
			args[i] = popValue();
		}
		Varargs results = popValue().invoke(LuaValue.varargsOf(args));
		// A negative nresults, such as JNLua's MULTRET, pushes no results here, where JNLua keeps
		// them all.
		for (int i = 1; i <= nresults; i++) {
			push(results.arg(i));
		}
	}

	private LuaValue wrap(final JavaFunction function) {
		return new VarArgFunction() {
			@Override
			public Varargs invoke(Varargs args) {
				ArrayList<LuaValue> caller = stack;
				stack = new ArrayList<LuaValue>();
				for (int i = 1; i <= args.narg(); i++) {
					push(args.arg(i));
				}
				try {
					int n = function.invoke(LuaState.this);
					return LuaValue.varargsOf(stack.subList(stack.size() - n, stack.size()).toArray(new LuaValue[n]));
				}
				catch (LuaError e) {
					throw e;
				}
				catch (RuntimeException e) {
					throw new LuaError(e.getMessage());
				}
				finally {
					stack = caller;
				}
			}
		};
	}
}
