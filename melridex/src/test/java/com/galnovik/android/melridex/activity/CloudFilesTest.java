/*
 * Exercises the cloud file screens against a cloud tree kept on disk. Each test seeds the test
 * account's files folder, logs in and opens the file list under the cloud tab. It then drives
 * rows, popups and dialogs, checking both what the list shows and what changed on disk. Rows are
 * found by their title text, popups through the newest window WindowManagerGlobal holds, and
 * dialogs through ShadowDialog. Activities started for a result are built by hand, and their
 * results are fed back with receiveResult.
 */
package com.galnovik.android.melridex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;

import com.galnovik.android.melridex.CloudTestBase;
import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.adapter.NewsPagerAdapter;
import com.galnovik.android.melridex.operate.upload.RunningList;
import com.galnovik.android.melridex.operate.upload.UploadDialog;
import com.galnovik.android.melridex.widget.HeadBar;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class CloudFilesTest extends CloudTestBase {
	File files;
	CloudTabActivity tab;

	@Before
	public void seed() throws Exception {
		// Seeds docs, photo.jpg and clip.mp4 at the top, which gives three rows, with plan.txt and
		// inner/deep.txt below docs.
		files = new File(data, "alice@mail.example/files");
		put("docs/plan.txt", "the plan: meet at noon");
		put("docs/inner/deep.txt", "nothing here");
		put("photo.jpg", "jpg");
		put("clip.mp4", "mp4");
	}

	void put(String path, String text) throws Exception {
		// Parent folders are created on demand, and an existing file is overwritten.
		File f = new File(files, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
	}

	/** Logs in as Alice and opens the cloud tab's file list (the tab host's child: Robolectric's TabHost starts none). */

	CloudFileActivity files() {
		EntryActivity home = login("alice@mail.example", "alice-pass");
		home.findViewById(R.id.btnGotoCloud).performClick();
		waitUntil(() -> ImageLoader.getInstance().isInited()); // home has loaded the account
		tab = nextStarted(home, CloudTabActivity.class);
		ActivityController<CloudFileActivity> c = Robolectric.buildActivity(CloudFileActivity.class);
		// The parent is set before setup, so the file list is created already hosted by the tab
		// activity.
		shadowOf(c.get()).setParent(tab);
		CloudFileActivity cloud = c.setup().get();
		// Returns only once the three top-level rows are on screen.
		waitUntil(() -> names(cloud).size() == 3);
		return cloud;
	}

	/** the names the list shows, in order */

	static List<String> names(Activity a) {
		return names((ListView) a.findViewById(android.R.id.list));
	}

	static List<String> names(ListView lv) {
		List<String> out = new ArrayList<>();
		// Only rows currently laid out are read, not the adapter's whole content. Children without
		// a title view are skipped.
		for (int i = 0; i < lv.getChildCount(); i++) {
			TextView t = lv.getChildAt(i).findViewById(R.id.tvListTitle);
			if (t != null) out.add(t.getText().toString());
		}
		return out;
	}

	static View row(Activity a, String name) {
		ListView lv = a.findViewById(android.R.id.list);
		for (int i = 0; i < lv.getChildCount(); i++) {
			TextView t = lv.getChildAt(i).findViewById(R.id.tvListTitle);
			if (t != null && t.getText().toString().equals(name)) return lv.getChildAt(i);
		}
		// The failure message lists the names that were shown, so a missing row is easy to see.
		throw new AssertionError("no row " + name + " in " + names(a));
	}

	/** a finger pulling the list down from its top */

	static void pull(View v) {
		long t = SystemClock.uptimeMillis();
		// The touch goes down at y 10 and moves in 20 pixel steps from 30 to 610, thirty moves
		// each timed t plus y. It lifts at 610 after 700 ms, which makes a 600 pixel drag from the
		// top.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 30; y <= 610; y += 20)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 610, 0));
	}

	static String title(Activity a) {
		return ((HeadBar) a.findViewById(R.id.lw_headbar)).getCenterTitleView().getText().toString();
	}

	/** the window shown last (popups included) */

	static View lastWindow() {
		String[] names = WindowManagerGlobal.getInstance().getViewRootNames();
		// Popups are windows of their own, so the newest root view is taken instead of an
		// activity's.
		return WindowManagerGlobal.getInstance().getRootView(names[names.length - 1]);
	}

	/** "new folder" in the tab bar's upload choices (shown as its radio button does: Robolectric's TabHost has no tab views) */

	void newFolder() {
		((UploadDialog) ReflectionHelpers.getField(tab, "uploadDialog")).show();
		// The upload dialog is read from the tab's private field and shown before its button is
		// clicked.
		lastWindow().findViewById(R.id.btnCreateNewFolder).performClick();
	}

	/** types a name into the latest name dialog and confirms it */

	static void enterName(String name) {
		// This acts on whichever dialog opened last, so it must follow the action that opened the
		// name dialog.
		Dialog d = ShadowDialog.getLatestDialog();
		((TextView) d.findViewById(R.id.lw_textFileName)).setText(name);
		d.findViewById(R.id.lw_btn_ok).performClick();
	}

	/** types a query into the file list's search dialog and picks how to search */

	static CloudSearchActivity search(CloudFileActivity cloud, String query, int how) {
		cloud.findViewById(R.id.textSearch).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((TextView) d.findViewById(R.id.search_edt)).setText(query);
		// how is a view id in the search dialog, such as R.id.searchByFileName or
		// R.id.searchByFullContent.
		d.findViewById(how).performClick();
		return nextStarted(cloud, CloudSearchActivity.class);
	}

	static String status(CloudSearchActivity s) {
		return ((TextView) s.findViewById(R.id.searching_text)).getText().toString();
	}

	/** the list on a page of the app data pager */

	static ListView page(ViewPager pager, int index) {
		// A page is recognised by its list holding the same adapter object the pager adapter
		// returns for that index. A page the pager has not built fails.
		Object adapter = ((NewsPagerAdapter) pager.getAdapter()).getItem(index);
		for (int i = 0; i < pager.getChildCount(); i++) {
			ListView lv = pager.getChildAt(i).findViewById(R.id.lv);
			if (lv.getAdapter() == adapter) return lv;
		}
		throw new AssertionError("page " + index + " not built");
	}

	@Test
	public void browseIntoAndOutOfFoldersAndRefresh() throws Exception {
		CloudFileActivity cloud = files();
		// Folders come first, then files.
		assertEquals(List.of("docs", "clip.mp4", "photo.jpg"), names(cloud));
		// Clicking the row's front part opens the folder.
		row(cloud, "docs").findViewById(R.id.lw_list_item_cloud_front).performClick();
		waitUntil(() -> names(cloud).equals(List.of("inner", "plan.txt")));
		assertEquals("docs", title(cloud));
		// Only files are counted: docs holds one file and one folder.
		assertEquals("1个文件", ((TextView) cloud.findViewById(R.id.tvFileCount)).getText().toString());
		// The file is added after the folder is listed, so it can show only after the pull
		// reloads.
		put("docs/new.txt", "new");
		pull(cloud.lv);
		waitUntil(() -> names(cloud).contains("new.txt"));
		cloud.findViewById(R.id.lw_btn_head_left).performClick();
		// The head bar's left button goes back to the root.
		waitUntil(() -> names(cloud).equals(List.of("docs", "clip.mp4", "photo.jpg")));
		assertEquals(cloud.getString(R.string.lw_clould_files), title(cloud));
	}

	@Test
	public void filterByTypeAndSort() throws Exception {
		put("docs/a.png", "png");
		// This early modification time makes a.png sort after photo.jpg by time.
		new File(files, "docs/a.png").setLastModified(1000000000000L);
		CloudFileActivity cloud = files();
		cloud.findViewById(R.id.lw_head_btn_center).performClick();
		lastWindow().findViewById(R.id.pop_item_image).performClick();
		// The image filter covers every folder, so docs/a.png appears beside photo.jpg, first by
		// name.
		waitUntil(() -> names(cloud).equals(List.of("a.png", "photo.jpg")));
		assertEquals("云端图片", title(cloud));
		cloud.findViewById(R.id.btnSort).performClick();
		lastWindow().findViewById(R.id.btnSortWithTime).performClick();
		// Sorting by time puts the newer photo.jpg first.
		waitUntil(() -> names(cloud).equals(List.of("photo.jpg", "a.png")));
	}

	@Test
	public void filterByDocument() throws Exception {
		CloudFileActivity cloud = files();
		cloud.findViewById(R.id.lw_head_btn_center).performClick();
		lastWindow().findViewById(R.id.pop_item_document).performClick();
		// deep.txt comes from docs/inner, so the document filter covers the whole tree and not
		// only the open folder.
		waitUntil(() -> names(cloud).equals(List.of("deep.txt", "plan.txt")));
		assertEquals("云端文档", title(cloud));
	}

	@Test
	public void createFolder() throws Exception {
		CloudFileActivity cloud = files();
		newFolder();
		enterName("a/b");
		// The toast is checked without waiting, because a name containing a slash is refused on
		// the spot.
		assertEquals(cloud.getString(R.string.createdir_error4), lastToast());
		newFolder();
		enterName("reports");
		waitUntil(() -> cloud.getString(R.string.createdir_success).equals(lastToast()));
		// The new folder heads the list.
		assertEquals("reports", names(cloud).get(0));
		assertTrue(new File(files, "reports").isDirectory());
	}

	@Test
	public void rename() throws Exception {
		CloudFileActivity cloud = files();
		row(cloud, "photo.jpg").findViewById(R.id.btnListRename).performClick();
		// The name dialog opens with the name minus its extension.
		assertEquals("photo", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.lw_textFileName)).getText().toString());
		enterName("clip");
		// The extension is kept, so "clip" becomes clip.jpg.
		waitUntil(() -> names(cloud).contains("clip.jpg"));
		assertTrue(new File(files, "clip.jpg").isFile());
		assertFalse(new File(files, "photo.jpg").exists());
	}

	@Test
	public void deleteSelected() throws Exception {
		CloudFileActivity cloud = files();
		// The head bar's right button turns on selection, where clicking a row selects it instead
		// of opening it.
		cloud.findViewById(R.id.lw_head_btn_right).performClick();
		row(cloud, "clip.mp4").findViewById(R.id.lw_list_item_cloud_front).performClick();
		row(cloud, "docs").findViewById(R.id.lw_list_item_cloud_front).performClick();
		// Deletion starts from the tab's bottom bar and is confirmed in a popup.
		tab.findViewById(R.id.btnBottomDelete).performClick();
		lastWindow().findViewById(R.id.lw_btn_ok).performClick();
		waitUntil(() -> names(cloud).equals(List.of("photo.jpg")));
		// The folder goes together with its contents, and only photo.jpg remains on disk.
		assertEquals(List.of("photo.jpg"), List.of(files.list()));
	}

	@Test
	public void moveToAnotherFolder() throws Exception {
		CloudFileActivity cloud = files();
		row(cloud, "photo.jpg").findViewById(R.id.btnListMove).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(cloud).getNextStartedActivityForResult();
		CloudMoveFileActivity move = Robolectric.buildActivity(CloudMoveFileActivity.class, pick.intent).setup().get();
		// The move chooser lists folders only.
		waitUntil(() -> names(move).equals(List.of("docs")));
		ListView lv = move.findViewById(android.R.id.list);
		View docs = row(move, "docs");
		lv.performItemClick(docs, lv.getPositionForView(docs), 0);
		waitUntil(() -> names(move).equals(List.of("inner")));
		// The move targets the folder the chooser is showing, docs.
		move.findViewById(R.id.btnMove).performClick();
		assertTrue(move.isFinishing());
		// The chooser's result reaches the list only when it is fed back here by hand.
		shadowOf(cloud).receiveResult(pick.intent, shadowOf(move).getResultCode(), shadowOf(move).getResultIntent());
		waitUntil(() -> cloud.getString(R.string.move_success).equals(lastToast()));
		// photo.jpg has left the root list.
		assertEquals(List.of("docs", "clip.mp4"), names(cloud));
		assertTrue(new File(files, "docs/photo.jpg").isFile());
	}

	@Test
	public void searchByNameAndOpenAFoundFolder() throws Exception {
		// "IN" finds "inner", so the name search ignores case and reaches nested folders.
		CloudSearchActivity found = search(files(), "IN", R.id.searchByFileName);
		waitUntil(() -> names(found).equals(List.of("inner")));
		assertEquals("搜索结果（1）", status(found));
		row(found, "inner").findViewById(R.id.lw_list_item_cloud_front).performClick();
		waitUntil(() -> names(found).equals(List.of("deep.txt")));
		assertEquals("inner", title(found));
	}

	@Test
	public void fullTextSearch() throws Exception {
		CloudSearchActivity found = search(files(), "noon", R.id.searchByFullContent);
		// plan.txt is found by its contents, not by its name.
		waitUntil(() -> names(found).equals(List.of("plan.txt")));
		assertEquals("搜索结果（1）", status(found));
	}

	@Test
	public void appDataFolders() throws Exception {
		put("应用数据/备份/notes.bak", "n");
		put("应用数据/备份/photos.bak", "p");
		EntryActivity home = login("alice@mail.example", "alice-pass");
		home.findViewById(R.id.btnGotoAppdata).performClick();
		CloudAppdataActivity appdata = nextStarted(home, CloudAppdataActivity.class);
		ViewGroup tabs = appdata.findViewById(R.id.tabHeader);
		// Clicking the second tab header opens page 1.
		tabs.getChildAt(1).performClick();
		ViewPager pager = appdata.findViewById(R.id.pager);
		// Page 1 lists the files of the 应用数据/备份 folder.
		waitUntil(() -> names(page(pager, 1)).equals(List.of("notes.bak", "photos.bak")));
		assertEquals(12, page(pager, 0).getAdapter().getCount());
	}

	/** A folder the list already shows is not created again; a move into the item's own folder sends nothing. */
	@Test
	public void refusedWithoutRequest() throws Exception {
		CloudFileActivity cloud = files();
		newFolder();
		enterName("docs");
		// The refusal toast is read without waiting: a name already shown is turned down before
		// any request.
		assertEquals(cloud.getString(R.string.createdir_error2), lastToast());
		row(cloud, "photo.jpg").findViewById(R.id.btnListMove).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(cloud).getNextStartedActivityForResult();
		CloudMoveFileActivity move = Robolectric.buildActivity(CloudMoveFileActivity.class, pick.intent).setup().get();
		waitUntil(() -> names(move).equals(List.of("docs")));
		// The move is confirmed while the chooser still shows the root, the folder photo.jpg is
		// already in.
		move.findViewById(R.id.btnMove).performClick();
		assertEquals(cloud.getString(R.string.move_success), lastToast());
		assertTrue(move.isFinishing());
		shadowOf(cloud).receiveResult(pick.intent, shadowOf(move).getResultCode(), shadowOf(move).getResultIntent());
		// The empty running list shows no move was sent, despite the success toast.
		assertTrue(RunningList.getInstance().getMultiOtherList().isEmpty());
		assertEquals(List.of("docs", "clip.mp4", "photo.jpg"), names(cloud));
	}

	/** A rename or delete the server refuses leaves the row and says so; a search with no match shows none. */
	@Test
	public void refusedByServerAndNoMatch() throws Exception {
		CloudFileActivity cloud = files();
		// The file leaves the disk while its row stays, so the server refuses the rename and the
		// delete that follow.
		new File(files, "clip.mp4").delete();
		row(cloud, "clip.mp4").findViewById(R.id.btnListRename).performClick();
		enterName("film");
		waitUntil(() -> cloud.getString(R.string.net_error).equals(lastToast()));
		row(cloud, "clip.mp4").findViewById(R.id.btnListDelete).performClick();
		lastWindow().findViewById(R.id.lw_btn_ok).performClick();
		waitUntil(() -> cloud.getString(R.string.del_false).equals(lastToast()));
		assertEquals(List.of("docs", "clip.mp4", "photo.jpg"), names(cloud));
		CloudSearchActivity found = search(cloud, "zzz", R.id.searchByFileName);
		// The search finishes with a count of zero.
		waitUntil(() -> status(found).equals("搜索结果（0）"));
		assertEquals(List.of(), names(found));
	}
}
