/*
 * Static helpers shared by the sync tests. login() puts the current user and its selection data in
 * place, main() builds Main, and start() builds an activity only after a SynchronizeService binder
 * is registered with the shadow application. syncAs chains them: login, Main's sync request,
 * Synchronize built from the intent Main started, then a wait on finished. await pumps the main
 * looper while the background tasks run. unreachable replaces StubServer on its port with a socket
 * that accepts and then closes every connection.
 */
package com.sylerio.plaguemanagement;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.sylerio.plaguemanagement.model.entities.User;
import com.sylerio.plaguemanagement.services.SynchronizeService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StubServer;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * Runs the sync and recovery screens as the app does: Main starts them, Android binds them to
 * SynchronizeService (whose own onBind hands out the binder), and their AsyncTasks run on
 * background threads while the main looper is idled.
 */
public final class SyncRun {

	/**
	 * Only static members are used, so no instance is made.
	 */
	private SyncRun() {
	}

	/**
	 * The user that a successful Login leaves behind, with the selection data Login stores, on a
	 * device whose database recovery is done.
	 */
	public static void login(String login, String password, ArrayList<String> municipalityNames,
			ArrayList<String> municipalityCodes, ArrayList<String> entityKeys, ArrayList<String> entityNames) {
		// commit writes synchronously, so the flag is stored before any screen reads the
		// preferences.
		ApplicationBase.preferences.edit().putBoolean("data_base_recovered", true).commit();
		User user = ApplicationBase.getCurrentUser();
		user.setLogin(login);
		user.setPassword(password);
		user.setLogged(true);
		// The municipality lists may be null, as syncAs passes them.
		ApplicationBase.getDataContext().createSynchronizationData(login, municipalityNames, municipalityCodes, entityKeys, entityNames);
	}

	/** ana of the stand-in's seed data: two entities and two municipalities. */
	public static void loginAna() {
		login("ana", "ana-pass", list("Zaragoza", "Zuera"), list("50-297", "50-298"),
				list("7001", "7002"), list("Cooperativa del Ebro", "ATRIA Valle Medio"));
	}

	public static ArrayList<String> list(String... values) {
		return new ArrayList<>(Arrays.asList(values));
	}

	public static Main main() {
		return Robolectric.buildActivity(Main.class).setup().get();
	}

	/**
	 * A whole sync as the login, started from Main as after a login that offers nothing to choose:
	 * every plot the login sees comes down.
	 */
	public static Synchronize syncAs(String login, String password, String entityKey, String entityName) {
		// Logs in with no municipalities and a single entity.
		login(login, password, null, null, list(entityKey), list(entityName));
		Main main = main();
		// The intent Main starts for result here is the one Synchronize is then built from.
		main.startSynchronizeActivity(new ArrayList<>(), new ArrayList<>(), MainBase.SyncTarget.MUNICIPALITY);
		Synchronize sync = start(Synchronize.class, shadowOf(main).getNextStartedActivityForResult().intent);
		await(() -> sync.finished);
		return sync;
	}

	/** Starts the activity of an intent that Main sent, with SynchronizeService bindable. */
	public static <T extends Activity> T start(Class<T> type, Intent intent) {
		// The bind intent names the activity class in activity_class, and the binder that onBind
		// returns for it is the one Robolectric will hand to the activity's bindService.
		Intent bind = new Intent(RuntimeEnvironment.getApplication(), SynchronizeService.class)
				.putExtra("activity_class", type.getCanonicalName());
		SynchronizeService service = Robolectric.buildService(SynchronizeService.class, bind).create().get();
		// Registered before buildActivity's setup, so the binding is in place whichever lifecycle
		// step binds.
		shadowOf(RuntimeEnvironment.getApplication())
				.setComponentNameAndServiceForBindService(new ComponentName(service, SynchronizeService.class), service.onBind(bind));
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/**
	 * Stops the stand-in and holds its port with a socket that drops every connection, so that the
	 * server is unreachable and no other test run's stand-in answers in its place.
	 */
	public static ServerSocket unreachable(StubServer server) throws Exception {
		server.stop();
		ServerSocket socket = new ServerSocket();
		// After stop the port may still be held, so a BindException triggers another try after 200
		// ms.
		while (!socket.isBound()) {
			try {
				socket.bind(new InetSocketAddress("localhost", StubServer.DEFAULT_PORT));
			} catch (BindException busy) {
				Thread.sleep(200);
			}
		}
		// Each connection is accepted and closed at once, so clients reach the port but get no
		// reply; closing the returned socket makes accept throw and ends the loop.
		Thread dropper = new Thread(() -> {
			while (!socket.isClosed()) {
				try {
					socket.accept().close();
				} catch (IOException closed) {
					// the test is over
				}
			}
		});
		// As a daemon thread it does not keep the JVM running after the tests.
		dropper.setDaemon(true);
		dropper.start();
		return socket;
	}

	/** Idles the main looper until the condition holds, while background tasks run. */
	public static void await(BooleanSupplier done) {
		// Gives background sync work a 90 second deadline before the test fails.
		long end = System.currentTimeMillis() + 90_000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("timed out");
			// Each pass runs posted main-thread work, then sleeps 20 ms so background threads can
			// progress.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
