package cn.com.ralveren.child;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stub.school.SchoolServer;

/** Starts the app against stubs/school-server on 127.0.0.1 (the school URLs come from the child.url and child.demo.url settings). */
@RunWith(RobolectricTestRunner.class)
public abstract class SchoolTestBase {

	static int port;

	protected SchoolServer server;

	/** The stand-in's data folder (its stored files live under files/). */
	protected File dataDir;

	/** The controller of the MainActivity that startMain built last (to rotate it). */
	protected ActivityController<MainActivity> mainController;

	@BeforeClass
	public static void pointAppAtStandIn() throws Exception {
		if (port == 0) {
			try (ServerSocket socket = new ServerSocket(0)) {
				port = socket.getLocalPort();
			}
			System.setProperty("child.url", "http://127.0.0.1:" + port + "/child");
			System.setProperty("child.demo.url", "http://127.0.0.1:" + port + "/child");
		}
	}

	@Before
	public void startServer() throws Exception {
		dataDir = Files.createTempDirectory("school").toFile();
		server = SchoolServer.start(port, dataDir);
		Session.getInstance().destroy();
	}

	/** Lets the app's queued requests end before the server stops (a request cut off mid-way would block the queue). */
	@After
	public void stopServer() {
		for (int pass = 0; pass < 2; pass++) {
			AsyncTask<Void, Void, Void> last = new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... none) {
					return null;
				}
			}.execute();
			waitUntil(() -> last.getStatus() == AsyncTask.Status.FINISHED);
		}
		server.stop();
	}

	/** Runs the main looper until the condition holds (the app's requests run on background threads). */
	protected static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The app built for another registered school: its manifest's school meta-data, read as the application starts. */
	protected static void buildFor(String school) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData.putString("school", school);
		app.onCreate();
	}

	/** Starts MainActivity as the launcher does; firstRun false means the guide was already seen. */
	protected MainActivity startMain(boolean firstRun) {
		// As in a new process: the school and its module fragments are built anew (statics outlive a test here).
		try {
			MainActivity.school = MainActivity.school.getClass().getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		if (!firstRun) {
			Helper.getSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("count", 1).commit();
		}
		mainController = Robolectric.buildActivity(MainActivity.class).setup();
		return mainController.get();
	}

	/** The next activity the given one started, of the given class (skipping others). */
	protected static Intent nextStarted(android.app.Activity activity, Class<?> type) {
		Intent intent;
		while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
				return intent;
			}
		}
		return null;
	}

	/** Waits for the login screen that the app opens, fills it in and taps log in. */
	protected LoginActivity login(MainActivity main, String username, String password) {
		Intent[] intent = new Intent[1];
		waitUntil(() -> (intent[0] = nextStarted(main, LoginActivity.class)) != null);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent[0]).setup().get();
		((TextView) login.findViewById(R.id.login_username)).setText(username);
		((TextView) login.findViewById(R.id.login_password)).setText(password);
		login.findViewById(R.id.login_button).performClick();
		return login;
	}

	protected static String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
