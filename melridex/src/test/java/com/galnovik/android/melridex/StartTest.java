/*
 * Drives the app from a cold start through the launcher screen and checks where it lands. A first
 * start reaches the log-in screen; the home screen is reached when a saved auto-login or a portal
 * intent supplies the user. Activities are built through helpers of CloudTestBase, and waitUntil
 * polls until work started in the background shows up in MelridexContext or in the views.
 */
package com.galnovik.android.melridex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.content.Intent;
import android.provider.Settings;
import android.widget.CheckBox;

import com.galnovik.android.melridex.activity.EntryActivity;
import com.galnovik.android.melridex.activity.LoginActivity;
import com.galnovik.android.melridex.common.MelridexContext;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

public class StartTest extends CloudTestBase {

	/** The README's start command: the launcher through the start to the first screen, its texts printed and a screenshot written. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void appStarts() throws Exception {
		// No saved log-in exists yet, so the splash hands over to the log-in screen.
		LoginActivity first = nextStarted(startSplash(), LoginActivity.class);
		View root = first.getWindow().getDecorView();
		StringBuilder texts = new StringBuilder();
		// The walk starts from the decor view, so it covers the whole window and not only the
		// activity's content view.
		collectTexts(root, texts);
		System.out.println("First screen (" + first.getClass().getSimpleName() + "):" + texts);
		assertTrue(texts.toString().contains("游客体验"));
		// The bitmap takes the decor view's laid-out size, and the NATIVE graphics mode above is
		// what lets draw produce real pixels. The PNG path is relative to the working directory.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Test
	public void savedAutoLoginOpensHomeOnNextStart() {
		LoginActivity login = openLogin();
		((CheckBox) login.findViewById(R.id.check_auto_login)).setChecked(true);
		LoginTest.submit(login, "bob@mail.example", "bob-pass");
		nextStarted(login, EntryActivity.class);
		newProcess();
		// After newProcess the splash must reach the home screen by itself, with no log-in screen
		// in between. The user id the home screen receives must then come from the stored log-in.
		EntryActivity home = nextStarted(startSplash(), EntryActivity.class);
		waitUntil(() -> "Bob".equals(MelridexContext.mDevice.getNick()));
		assertEquals("bob@mail.example", home.getIntent().getStringExtra("userid"));
	}

	/** The portal starts the home screen for its user; the server knows this phone from her earlier password log-in. */
	@Test
	public void portalStartAuthorizesThePhoneForItsUser() throws Exception {
		// This ANDROID_ID must equal the phone id granted on the next line, so that the server
		// recognises the device.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "phone-1");
		LoginTest.grant("alice@mail.example", "alice-pass", "phone-1");
		Intent portal = new Intent(RuntimeEnvironment.getApplication(), EntryActivity.class).putExtra("userid", "alice@mail.example").putExtra("userType", "0");
		// No log-in screen is involved: the home screen is built straight from the portal's
		// intent, which carries the user id and userType "0".
		EntryActivity home = Robolectric.buildActivity(EntryActivity.class, portal).setup().get();
		waitUntil(() -> "Alice".equals(MelridexContext.mDevice.getNick()));
		waitUntil(() -> "0个".equals(((TextView) home.findViewById(R.id.filesCount)).getText().toString()));
	}

	/**
	 * Appends, depth first, the text of every visible TextView on its own indented line; buttons
	 * are included because they are TextViews. A view that is not VISIBLE cuts off its whole
	 * subtree, and empty texts are skipped.
	 */
	private static void collectTexts(View view, StringBuilder texts) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.append("\n  ").append(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
	}
}
