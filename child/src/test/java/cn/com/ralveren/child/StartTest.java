package cn.com.ralveren.child;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.ralveren.child.module.HomeFragment;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Covers app start and the first screens after a login. On a first run the guide activity is
 * rendered to target/start.png and its visible texts are printed. Later runs land on the home
 * fragment and open the login screen. Logins as a teacher, as a parent, as an account with both
 * identities and with a wrong password are checked against the home page, the side-menu name and
 * the session.
 */
public class StartTest extends SchoolTestBase {

	/** The README's start command: the launcher's first screen, its texts printed and a screenshot written. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void appStarts() throws Exception {
		// firstRun true leaves the guide unseen, so MainActivity starts SwitchViewActivity.
		MainActivity main = startMain(true);
		Activity guide = Robolectric.buildActivity(SwitchViewActivity.class, nextStarted(main, SwitchViewActivity.class)).setup().get();
		View root = guide.getWindow().getDecorView();
		StringBuilder texts = new StringBuilder();
		collectTexts(root, texts);
		System.out.println("First screen (" + guide.getClass().getSimpleName() + "):" + texts);
		assertTrue(texts.length() > 0);
		// The bitmap takes the decor view's size from the layout pass run by setup(). NATIVE
		// graphics mode makes draw() put real pixels into it.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The relative path resolves against the test's working directory.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static void collectTexts(View view, StringBuilder texts) {
		// An invisible view is skipped together with all of its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Only TextViews with non-empty text are recorded, so Buttons, being TextViews, count as
		// well.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.append("\n  ").append(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	@Test
	public void laterRunsOpenTheHomePageAndAskForALogin() {
		MainActivity main = startMain(false);
		assertTrue(main.currentFragment instanceof HomeFragment);
		// peek leaves the intent queued, so login() can still find the login screen afterwards.
		android.content.Intent first = shadowOf(main).peekNextStartedActivity();
		// No started activity at all also passes; the only check is that the guide was not
		// launched first.
		assertTrue(first == null || !first.getComponent().getClassName().equals(SwitchViewActivity.class.getName()));
		login(main, "13800000001", "teacher1");
	}

	@Test
	public void teacherSeesProfileClassFeedAndUnreadCount() {
		MainActivity main = startMain(false);
		login(main, "13800000001", "teacher1");
		View home = main.currentFragment.getView();
		waitUntil(() -> "王老师".equals(text(home, R.id.home_name)));
		assertEquals(3, ((ListView) home.findViewById(R.id.home_weibo_list)).getAdapter().getCount());
		// The message icon turns to its on drawable once the unread count arrives from the server.
		waitUntil(() -> shadowOf(((ImageView) home.findViewById(R.id.home_message)).getDrawable()).getCreatedFromResId() == R.drawable.home_message_on);
		// For a teacher the side-menu name shows the current class.
		assertEquals("一年级(1)班", ((TextView) main.findViewById(R.id.name)).getText().toString());
	}

	@Test
	public void parentSeesTheChildAndItsParents() {
		MainActivity main = startMain(false);
		login(main, "13900000001", "parent1");
		View home = main.currentFragment.getView();
		waitUntil(() -> "张小明".equals(text(home, R.id.home_name)));
		// The parents list fills in a separate request, so it is awaited on its own.
		waitUntil(() -> ((ListView) home.findViewById(R.id.home_parents)).getAdapter().getCount() == 2);
		assertEquals(View.VISIBLE, home.findViewById(R.id.home_parents_layout).getVisibility());
	}

	@Test
	public void oneLoginWithTwoIdentitiesLetsTheUserChoose() {
		MainActivity main = startMain(false);
		login(main, "13800000003", "both3");
		// The identity chooser is an AlertDialog with a list; waiting for its list view tells it
		// apart from other dialogs.
		waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null);
		AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView choices = chooser.getListView();
		assertEquals(2, choices.getCount());
		// The order of the two identities is not assumed; the test picks whichever row contains
		// the parent label.
		int parent = String.valueOf(choices.getItemAtPosition(0)).contains("家长") ? 0 : 1;
		shadowOf(choices).performItemClick(parent);
		waitUntil(() -> Session.getInstance().getId() != null);
		assertTrue(Session.getInstance().isParents());
		View home = main.currentFragment.getView();
		waitUntil(() -> "赵小红".equals(text(home, R.id.home_name)));
	}

	@Test
	public void wrongPasswordIsRefused() {
		MainActivity main = startMain(false);
		LoginActivity login = login(main, "13800000001", "wrong");
		waitUntil(() -> "登录失败，请检查用户名和密码".equals(lastToast()));
		// The failed login leaves no session id, and the login screen stays in use.
		assertNull(Session.getInstance().getId());
		assertNotNull(login);
	}
}
