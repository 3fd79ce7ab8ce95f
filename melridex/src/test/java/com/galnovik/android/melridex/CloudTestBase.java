/*
 * Gives each Robolectric test a fresh stub cloud server and an app state as after a fresh launch,
 * plus helpers that drive the app's screens. startServer runs before every test: it starts the
 * server, points the app's fixed addresses at it through system properties, and calls newProcess,
 * which clears static state and registers a new MyService for binding. Tests then go through
 * startSplash or openLogin, then login, and use waitUntil and nextStarted so background requests
 * and activity starts can finish while the main looper stays paused.
 */
package com.galnovik.android.melridex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.galnovik.android.melridex.activity.EntryActivity;
import com.galnovik.android.melridex.activity.LoginActivity;
import com.galnovik.android.melridex.activity.SplashScreenActivity;
import com.galnovik.android.melridex.db.EboxDB;
import com.galnovik.android.melridex.db.contact.ContactEboxDb;
import com.galnovik.android.melridex.common.LocalNavigation;
import com.galnovik.android.melridex.common.MelridexConst;
import com.galnovik.android.melridex.common.MelridexConstants;
import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.exception.ExceptionFile;
import com.galnovik.android.melridex.http.base.MyService;
import com.galnovik.android.melridex.model.DeviceInfo;
import com.galnovik.android.melridex.model.ServerInfo;
import com.galnovik.android.melridex.model.SystemInfo;
import com.galnovik.android.melridex.operate.contact.ContactStatus;
import com.galnovik.android.melridex.operate.factory.AutobackupImageOperateFactory;
import com.galnovik.android.melridex.operate.factory.ContactsOperateFactory;
import com.galnovik.android.melridex.operate.factory.DetailOperateFactory;
import com.galnovik.android.melridex.operate.factory.DialogFactory;
import com.galnovik.android.melridex.operate.factory.MoveOperateFactory;
import com.galnovik.android.melridex.operate.factory.SearchOperateFactory;
import com.galnovik.android.melridex.operate.factory.SettingOperateFactory;
import com.galnovik.android.melridex.operate.factory.ShareOperateFactory;
import com.galnovik.android.melridex.operate.factory.SmsOperateFactory;
import com.galnovik.android.melridex.operate.upload.RunningList;
import com.galnovik.android.melridex.task.images.BackUpTask;
import com.galnovik.android.melridex.task.images.BackupRealtime;
import com.melridex.client.ServiceCache;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.cloud.CloudServer;

/**
 * Runs the app against stubs/cloud-server on 127.0.0.1. The fixed addresses in the code are
 * pointed at it through the melridex.* settings (Java system properties).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class CloudTestBase {

	/** the stand-in, started for each test on a free port with a fresh data dir */
	protected CloudServer server;

	/** the server's data dir: each account's files are under {@code <user name>/files} */
	protected File data;

	/** MyService, created as the system would when the app starts or binds it */
	protected ServiceController<MyService> service;

	/** the app's singletons, made afresh for each process */
	private static final Class<?>[] SINGLETONS = { RunningList.class, LocalNavigation.class, BackupRealtime.class,
			ContactStatus.class, ShareOperateFactory.class, SettingOperateFactory.class, AutobackupImageOperateFactory.class,
			SmsOperateFactory.class, DialogFactory.class, ContactsOperateFactory.class, MoveOperateFactory.class,
			SearchOperateFactory.class, DetailOperateFactory.class, ExceptionFile.class };

	/** Starts the server and points the fixed addresses at it; the app starts as a new process. */
	@Before
	public void startServer() throws Exception {
		// A new temporary directory for each test, so no account data carries over between tests.
		data = Files.createTempDirectory("cloud").toFile();
		// Port 0 lets the server take any free port; getBaseUrl then gives the address it actually
		// uses.
		server = CloudServer.start(0, data);
		for (String key : new String[] { "melridex.demo", "melridex.server", "melridex.dns", "melridex.doorplate", "melridex.api" })
			System.setProperty(key, server.getBaseUrl());
		// Only a host here, while the other keys take the full base URL.
		System.setProperty("melridex.broadcast", "127.0.0.1");
		newProcess();
	}

	/** Clears the app's static state and service as a new process would; its files, database and preferences stay. */
	protected void newProcess() {
		// JUnit makes a new instance for each test method, so this is null on the first call of a
		// test; a later call in the same test destroys the running service before its statics go.
		if (service != null)
			service.get().onDestroy();
		// MelridexContext's static fields go back to their start values one by one; the shared
		// image cache is emptied, not replaced.
		MelridexConst.APP_IntelligencePortal = true;
		MelridexContext.cxt = null;
		MelridexContext.application = null;
		MelridexContext.mApi = null;
		MelridexContext.mSystemInfo = new SystemInfo();
		MelridexContext.mServerInfo = new ServerInfo();
		MelridexContext.mDevice = new DeviceInfo();
		MelridexContext.deviceList = null;
		MelridexContext.userType = 0;
		MelridexContext.threadIsable = true;
		MelridexContext.SystemInitialized = false;
		MelridexContext.imageCache.clear();
		MelridexContext.sharedPath = null;
		MelridexContext.uploadStop = MelridexContext.logout = MelridexContext.appdataLoaded = false;
		try {
			// Every static field whose declared type is exactly the class itself gets a new
			// instance from the no-arg constructor, made accessible in case it is private; a
			// missing constructor or a final field makes the reflection fail, and the test ends
			// with an AssertionError.
			for (Class<?> c : SINGLETONS)
				for (Field f : c.getDeclaredFields())
					if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
						Constructor<?> make = c.getDeclaredConstructor();
						make.setAccessible(true);
						f.setAccessible(true);
						f.set(null, make.newInstance());
					}
			// the backup task and the open database handles go with the process (the database files stay)
			for (Class<?> c : new Class<?>[] { BackUpTask.class, EboxDB.class, ContactEboxDb.class })
				for (Field f : c.getDeclaredFields())
					if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
						f.setAccessible(true);
						f.set(null, null);
					}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		// These are the values of a fresh ServiceCache: no server list, success flag true and zero
		// errors.
		ServiceCache.getInstance().setServiceList(null);
		ServiceCache.getInstance().setHasSuccessCluster(true);
		ServiceCache.getInstance().setErrorRequestCount(0);
		// Destroyed only when initialized, so the app can initialize it again on its next start.
		if (ImageLoader.getInstance().isInited())
			ImageLoader.getInstance().destroy();
		// The controller builds the MyService object but does not call onCreate; startSplash does
		// that through service.create().
		service = Robolectric.buildService(MyService.class);
		// bindService calls for MyService now connect to this instance's binder, which is taken
		// from onBind with a null intent before create() has run.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), MyService.class), service.get().onBind(null));
	}

	@After
	public void stopServer() {
		service.get().onDestroy();
		server.stop();
	}

	/** Starts the launcher activity and the service it asks for. */
	protected SplashScreenActivity startSplash() {
		// setup runs the activity's create, start and resume; Robolectric starts no service by
		// itself, so service.create() calls MyService.onCreate by hand.
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		service.create();
		return splash;
	}

	/** Saves the stand-in as the chosen server (as the server screens do) and waits for the log-in screen. */
	protected LoginActivity openLogin() {
		// commit writes synchronously, so the splash screen started next already reads this
		// address.
		RuntimeEnvironment.getApplication().getSharedPreferences(MelridexConstants.prefs_serveraddr, 0).edit()
				.putString("default_ServerAddress", server.getBaseUrl()).commit();
		return nextStarted(startSplash(), LoginActivity.class);
	}

	/** Logs in through the log-in screen; returns the home screen the app opened once its account load answered. */
	protected EntryActivity login(String user, String password) {
		LoginActivity login = openLogin();
		((TextView) login.findViewById(R.id.edit_name)).setText(user);
		((TextView) login.findViewById(R.id.edit_password)).setText(password);
		login.findViewById(R.id.btn_login).performClick();
		EntryActivity home = nextStarted(login, EntryActivity.class);
		// Waits for the latest dialog to close; this needs the app to have shown one, since
		// getLatestDialog returns null otherwise.
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		return home;
	}

	/** Runs the main looper (its clock too) until the condition holds; requests run on background threads. */
	protected static void waitUntil(BooleanSupplier condition) {
		// Ten seconds of real time. Each round advances the paused main looper's clock by 50 ms
		// and runs whatever falls due, then sleeps 20 ms so background threads can progress; 100
		// rounds move the looper clock 5 s, and a condition that never holds ends in "timed out".
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			// The check comes after idling, so even a condition that is already true lets the
			// looper run for one 50 ms step.
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits until the activity starts one of the given class (skipping others) and builds it. */
	protected static <T extends Activity> T nextStarted(Activity from, Class<T> type) {
		// A one-element array, so the lambda can store the match.
		Intent[] found = new Intent[1];
		waitUntil(() -> {
			// Each poll drains started intents: those for other classes, or with no component, are
			// dropped for good, while intents queued after the match stay queued.
			for (Intent i; found[0] == null && (i = shadowOf(from).getNextStartedActivity()) != null;)
				if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName()))
					found[0] = i;
			return found[0] != null;
		});
		// A new activity is built from the matched intent and run up to resumed.
		return Robolectric.buildActivity(type, found[0]).setup().get();
	}

	/** text of the latest toast (the app's messages go through Utils.MessageBox) */
	protected static String lastToast() {
		// Null if no toast has been shown in this test.
		return ShadowToast.getTextOfLatestToast();
	}
}
