package cn.com.ralveren.child;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

public class StartTest extends SchoolTestBase {

	@Test
	public void firstRunOpensTheGuide() {
		MainActivity main = startMain(true);
		assertNotNull(nextStarted(main, SwitchViewActivity.class));
	}

	@Test
	public void teacherLogsInToTheHomePage() {
		MainActivity main = startMain(false);
		login(main, "13800000001", "teacher1");
		waitUntil(() -> Session.getInstance().getId() != null);
		assertEquals("王老师", Session.getInstance().getTeacher().getString("name"));
	}
}
