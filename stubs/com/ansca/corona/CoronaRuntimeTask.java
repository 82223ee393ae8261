/* Stand-in for the Corona host's runtime task: work to run on the thread that runs Lua. */
package com.ansca.corona;

public interface CoronaRuntimeTask {
	void executeUsing(CoronaRuntime runtime);
}
