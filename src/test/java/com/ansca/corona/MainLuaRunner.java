/*
 * Static state holds one activity controller and at most one beacon server, so start has to come
 * before lua, controller and end, and end has to come before the next start. lua runs chunks
 * straight on the runtime's Lua state and idles the main looper around them, which is where
 * dispatcher tasks and delayed ad answers get to run. logged reads Robolectric's captured log, and
 * beacon collects report bodies from a local server that end stops.
 */
package com.ansca.corona;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.naef.jnlua.LuaState;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Does the Corona host's part under Robolectric: starts the stand-in CoronaActivity with a main.lua,
 * lets the main looper run its queued and delayed work, then ends the activity. Run a script with
 * mvn -q test -Dtest=MainLuaRunner -Dmain.lua=examples/revmob/main.lua
 * The tests drive the plug-ins through the same steps.
 */
@RunWith(RobolectricTestRunner.class)
public class MainLuaRunner {
	/** Lua for the tests: listener keeps each event, events() lists and forgets them. */
	public static final String EVENTS = "local all = {} function listener(e) all[#all + 1] = e last = e end "
			+ "function events() local s = {} for i, e in ipairs(all) do s[i] = e.phase .. ' ' .. tostring(e.type) .. ' ' .. tostring(e.placementId) end "
			+ "all = {} return table.concat(s, ', ') end";

	private static ActivityController<CoronaActivity> controller;
	private static HttpServer server;

	public static CoronaActivity start(String mainLua) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CoronaActivity.class).putExtra("main.lua", mainLua);
		// setup drives the activity through create, start and resume, so runtime listeners already
		// get onLoaded and onStarted here; a null main.lua runs no script.
		controller = Robolectric.buildActivity(CoronaActivity.class, intent).setup();
		return controller.get();
	}

	/** Lets the main looper run, runs a Lua chunk on the runtime, lets the looper run again, and returns what the chunk returned, as tostring gives it. */
	public static String lua(String chunk) {
		LuaState L = controller.get().getRuntime().getLuaState();
		idle(1);
		// The chunk is wrapped in a function so it may use return, with a newline before end so
		// that a trailing line comment cannot swallow it; "return 1 + 1" gives "2", and a chunk
		// that returns nothing leaves nil, which toString turns into null.
		L.load("local r = (function() " + chunk + "\nend)() if r ~= nil then return tostring(r) end", "=test");
		L.call(0, 1);
		String result = L.toString(-1);
		L.pop(1);
		// The second idle lets answers the chunk caused, such as the 100 ms ad loads, fire before
		// the caller asserts.
		idle(1);
		return result;
	}

	private static void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** Whether a log line under the tag holds the text. */
	public static boolean logged(String tag, String text) {
		return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(text));
	}

	/** Starts an HTTP server on this machine, points plugin.beacon.url at it, and returns the queue of report bodies it gets. */
	public static BlockingQueue<String> beacon() throws IOException {
		BlockingQueue<String> reports = new LinkedBlockingQueue<String>();
		// Port 0 lets the system choose a free port, which is read back below for the property.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			reports.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// The length of 2 matches the "ok" body written next.
			exchange.sendResponseHeaders(200, 2);
			exchange.getResponseBody().write("ok".getBytes(StandardCharsets.UTF_8));
			exchange.close();
		});
		server.start();
		System.setProperty("plugin.beacon.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
		return reports;
	}

	public static ActivityController<CoronaActivity> controller() {
		return controller;
	}

	/** Ends the activity, and with it the runtime, unless it has ended. */
	public static void end() {
		// Cleared first, so later sends return at once instead of reaching a stopped server.
		System.clearProperty("plugin.beacon.url");
		if (server != null) {
			server.stop(0);
			server = null;
		}
		// tearDown calls end again after tests that have already ended; this check keeps the
		// activity from being destroyed twice.
		if (!controller.get().isDestroyed()) {
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void run() {
		ShadowLog.stream = System.out;
		start(System.getProperty("main.lua"));
		// Ten seconds of looper time let the script's posted and delayed work run before the
		// activity ends.
		idle(10);
		end();
	}
}
