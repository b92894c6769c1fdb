package pl.pelvera;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import pl.pelvera.functions.Webservice;
import standin.webservice.SoapServer;

/**
 * Runs each test with the web-service stand-in on 127.0.0.1 and the app pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	/** The stand-in's seed account: the login screen signs in with its e-mail */
	static final String EMAIL = "jan.kowalski@example.com";
	static final String PASSWORD = "haslo123";

	protected SoapServer server;

	@Before
	public void startServer() throws Exception {
		server = new SoapServer();
		// Port 0 lets the system pick a free port, so tests never clash over a fixed one. getUrl
		// then carries the chosen port.
		server.start(0);
		// Set anew for each test because the port differs from run to run.
		System.setProperty("webservice.url", server.getUrl());
	}

	@After
	public void stopServer() {
		server.stop();
		// Cleared so that a later test never sees the address of this test's stopped server.
		System.clearProperty("webservice.url");
	}

	/** Logs the seed account in as LoginActivity does, for the jobs that start logged in */
	protected void logIn() throws Exception {
		Webservice webservice = new Webservice("login");
		webservice.addProperty("login", EMAIL);
		webservice.addProperty("password", PASSWORD);
		webservice.addProperty("device_id", Application.getSoftwareId());
		webservice.addProperty("savehistory", true);
		String token = new org.json.JSONObject(webservice.call()).getString("token");
		Application.userPreferences.edit().putString("token", token).putString("login", EMAIL)
				.putString("device_id", Application.getSoftwareId()).commit();
		Application.setUserLogged(true);
	}

	/** Runs what is posted to the main thread */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets background tasks finish and their results reach the main thread, until the condition holds */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// The limit is ten seconds in all, with a poll every 20 ms.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) return;
			// This is checked after the condition, so a condition that holds right at the deadline
			// still passes.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Holds back the background tasks started from now on, to be run by release */
	protected static List<Runnable> holdTasks() {
		List<Runnable> held = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		return held;
	}

	/** Runs the held tasks to their ends, then what they posted, and lets later tasks run at once */
	protected static void release(List<Runnable> held) throws InterruptedException {
		// The executor is restored first. Tasks that the held ones start then run at once instead
		// of being added to the list while it is being iterated.
		ShadowPausedAsyncTask.overrideExecutor(null);
		for (Runnable task : held) {
			// Each task gets its own thread and is joined before the next starts, so they run one
			// at a time, in the order they were started.
			Thread thread = new Thread(task);
			thread.start();
			thread.join();
		}
		held.clear();
		// Only here do the results the tasks posted reach the main thread.
		idle();
	}

	/** Measures and lays a screen out at phone size, so scrolling and drawing work */
	protected static void layout(View root) {
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
	}
}
