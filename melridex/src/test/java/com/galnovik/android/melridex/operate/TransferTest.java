/*
 * Drives the app's cloud screens under Robolectric against a local stub server, checking uploads,
 * downloads, link sharing and the file detail screens end to end. Helpers build the logged-in
 * cloud tab, reach private views and fields through ReflectionHelpers, and hand activity results
 * over by hand, because Robolectric neither starts tab children nor delivers results between them.
 * Most tests write files on the device side or in the server's data directory, act through taps,
 * then poll with waitUntil for a toast or a file and compare bytes. The fields tab and cloudScreen
 * are set by files(), which must run before any helper that reads the upload dialog or starts a
 * screen from the tab.
 */
package com.galnovik.android.melridex.operate;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galnovik.android.melridex.CloudTestBase;
import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.activity.CloudFileActivity;
import com.galnovik.android.melridex.activity.CloudTabActivity;
import com.galnovik.android.melridex.activity.EntryActivity;
import com.galnovik.android.melridex.activity.FileBrowserActivity;
import com.galnovik.android.melridex.activity.LinkEmailActivity;
import com.galnovik.android.melridex.activity.CloudFileDetailActivity;
import com.galnovik.android.melridex.activity.TransferActivity;
import com.galnovik.android.melridex.adapter.CloudFileRunningAdapter;
import com.galnovik.android.melridex.widget.transport.CloudRunningFragment;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import com.galnovik.android.melridex.operate.upload.UploadDialog;
import com.galnovik.android.melridex.operate.factory.DialogFactory;

public class TransferTest extends CloudTestBase {

	/**
	 * Set by files(); uploadChoice, child and open all read requests or dialogs from it.
	 */
	CloudTabActivity tab;

	/**
	 * Kept so a test can later pause and resume the very cloud screen it set up.
	 */
	ActivityController<CloudFileActivity> cloudScreen;

	/** the device's media store as far as the app reads it: _id and _data of the files added */
	public static class Media extends android.content.ContentProvider {
		/**
		 * Static so a test can register files before Robolectric creates the provider instance;
		 * the key is the number at the end of a media URI.
		 */
		static final java.util.Map<Long, File> FILES = new java.util.HashMap<>();

		@Override
		public android.database.Cursor query(android.net.Uri uri, String[] columns, String where, String[] args, String order) {
			android.database.MatrixCursor c = new android.database.MatrixCursor(columns);
			for (java.util.Map.Entry<Long, File> e : FILES.entrySet())
				if (String.valueOf(e.getKey()).equals(uri.getLastPathSegment()) || args != null && e.getValue().getPath().equals(args[0])) {
					Object[] row = new Object[columns.length];
					for (int i = 0; i < columns.length; i++)
						row[i] = columns[i].equals("_id") ? e.getKey() : columns[i].equals("_data") ? e.getValue().getPath() : null;
					c.addRow(row);
				}
			return c;
		}

		@Override
		public android.os.ParcelFileDescriptor openFile(android.net.Uri uri, String mode) throws java.io.FileNotFoundException {
			// Opens the file registered under the URI's numeric last segment, read-only.
			return android.os.ParcelFileDescriptor.open(FILES.get(Long.parseLong(uri.getLastPathSegment())), android.os.ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(android.net.Uri uri) { return "image/jpeg"; }
		@Override public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues v) { return null; }
		@Override public int delete(android.net.Uri uri, String w, String[] a) { return 0; }
		@Override public int update(android.net.Uri uri, android.content.ContentValues v, String w, String[] a) { return 0; }
	}

	/** Logs in as alice, opens the cloud tab and its file list (the tab host's child, as TabHost starts it). */
	CloudFileActivity files() {
		// Storage is marked mounted before login so the app finds writable external storage from
		// its first screen.
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		EntryActivity entry = login("alice@mail.example", "alice-pass");
		entry.findViewById(R.id.btnGotoCloud).performClick();
		tab = nextStarted(entry, CloudTabActivity.class);
		// Robolectric's TabHost does not start the child screen, so it is built here with the tab
		// set as its parent before setup runs.
		cloudScreen = Robolectric.buildActivity(CloudFileActivity.class);
		shadowOf(cloudScreen.get()).setParent(tab);
		CloudFileActivity cloud = cloudScreen.setup().get();
		// the list is in and no request runs (the app takes new transfers only then)
		waitUntil(() -> cloud.getAdapter() != null && com.galnovik.android.melridex.common.MelridexContext.threadIsable);
		return cloud;
	}

	static File local(String name, int size) throws Exception {
		// where the file browser starts (fixed when its class loads)
		File f = new File((File) ReflectionHelpers.getStaticField(FileBrowserActivity.class, "ROOT_FILE"), name);
		// Creates the browser root if it does not exist yet.
		f.getParentFile().mkdirs();
		byte[] b = new byte[size];
		// Seeded by the size, so the same size always yields the same bytes from run to run.
		new Random(size).nextBytes(b);
		Files.write(f.toPath(), b);
		return f;
	}

	/** Taps an upload choice in the tab bar's upload dialog (shown as its radio button does: Robolectric's TabHost has no tab views). */
	void uploadChoice(int id) {
		// The dialog is a private field of the tab; showing it first makes its popup, whose
		// content view holds the choice buttons.
		UploadDialog dialog = ReflectionHelpers.getField(tab, "uploadDialog");
		dialog.show();
		((android.widget.PopupWindow) ReflectionHelpers.getField(dialog, "popupWindow")).getContentView().findViewById(id).performClick();
	}

	/** the latest request for a result to start the given activity */
	static IntentForResult forResult(Activity from, Class<?> type) {
		// Drains every pending request from the queue, so requests seen here are gone for later
		// calls; the last match wins, and a null type matches implicit intents, which carry no
		// component, such as the camera request.
		IntentForResult found = null;
		for (IntentForResult i; (i = shadowOf(from).getNextStartedActivityForResult()) != null;)
			if (type == null ? i.intent.getComponent() == null : i.intent.getComponent() != null && i.intent.getComponent().getClassName().equals(type.getName()))
				found = i;
		return found;
	}

	/**
	 * Position of the browser row whose item is a Details with that name, or -1 when none is.
	 */
	static int row(ListView lv, String name) {
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (lv.getAdapter().getItem(i) instanceof com.galnovik.android.melridex.model.Details
					&& name.equals(((com.galnovik.android.melridex.model.Details) lv.getAdapter().getItem(i)).getName()))
				return i;
		return -1;
	}

	@Test
	public void uploadsPickedFilesWholeAndInBlocks() throws Exception {
		// The small file is 3000 bytes; the big one is 2,097,152 + 500,000 = 2,597,152 bytes.
		File small = local("notes.txt", 3000), big = local("big.bin", 2 * 1024 * 1024 + 500000);
		CloudFileActivity cloud = files();
		pickAndUpload(cloud, "notes.txt", "big.bin");
		// The stub server keeps each account's files under its data directory in <account>/files.
		File cloudSmall = new File(data, "alice@mail.example/files/notes.txt"), cloudBig = new File(data, "alice@mail.example/files/big.bin");
		waitUntil(() -> cloudBig.isFile() && cloudSmall.isFile() && "上传成功".equals(lastToast()));
		assertArrayEquals(Files.readAllBytes(small.toPath()), Files.readAllBytes(cloudSmall.toPath()));
		assertArrayEquals(Files.readAllBytes(big.toPath()), Files.readAllBytes(cloudBig.toPath()));
		// 2,597,152 / 1,048,576 = 2.477, shown as 2.48M; 3000 / 1024 = 2.930, shown as 2.93KB.
		assertEquals("2.48M", shownSize(cloud, "big.bin"));
		assertEquals("2.93KB", shownSize(cloud, "notes.txt"));
	}

	/** uploads files from the device's storage as picked in the file browser the upload dialog opens */
	void pickAndUpload(CloudFileActivity cloud, String... names) {
		// The upload-all choice starts the file browser from the tab, so the request is looked up
		// on the tab.
		uploadChoice(R.id.btnUploadAll);
		IntentForResult started = forResult(tab, FileBrowserActivity.class);
		// Built from the request's own intent so the browser gets the extras the app sent.
		FileBrowserActivity browser = Robolectric.buildActivity(FileBrowserActivity.class, started.intent).setup().get();
		ListView lv = browser.getListView();
		// One click per name checks that file in the browser list.
		for (String n : names)
			shadowOf(lv).performItemClick(row(lv, n));
		// The result intent the browser set on this click is handed to the cloud screen with the
		// tab's request code, as Robolectric does not deliver it.
		browser.findViewById(R.id.bt_cancel).performClick();
		shadowOf(cloud).callOnActivityResult(started.requestCode, Activity.RESULT_OK, shadowOf(browser).getResultIntent());
	}

	/** a row of the cloud list as the list shows it */
	static View rowView(CloudFileActivity cloud, String name) {
		// getView gets the real list as parent so the row inflates as on screen; each call builds
		// a fresh row from the adapter's current state.
		ListView lv = ReflectionHelpers.getField(cloud, "listView");
		for (int i = 0; i < cloud.getAdapter().getCount(); i++)
			if (name.equals(cloud.getAdapter().getItem(i).getName()))
				return cloud.getAdapter().getView(i, null, lv);
		// Failing with AssertionError lets tests assert that an entry is gone.
		throw new AssertionError(name + " not listed");
	}

	static String shownSize(CloudFileActivity cloud, String name) {
		return ((TextView) rowView(cloud, name).findViewById(R.id.tvListFileSize)).getText().toString();
	}

	/** a screen of the cloud tab (the tab host's child, as TabHost starts it) */
	<T extends Activity> T child(Class<T> type) {
		// Built with the tab as parent, the same way files() builds the cloud screen.
		ActivityController<T> c = Robolectric.buildActivity(type);
		shadowOf(c.get()).setParent(tab);
		return c.setup().get();
	}

	/** the running section's row of the transfer list (download or upload page) for the file */
	static View transferRow(TransferActivity transfer, String page, String name) {
		// page is the field name of a running fragment in the transfer screen,
		// downloadFileListFragment or uploadFileListFragment.
		CloudRunningFragment list = ReflectionHelpers.getField(transfer, page);
		CloudFileRunningAdapter adapter = ReflectionHelpers.getField(list, "adapter");
		ListView lv = ReflectionHelpers.getField(list, "lv");
		for (int i = 0; i < adapter.getCount(); i++)
			if (name.equals(adapter.getItem(i).getName()))
				return adapter.getView(i, null, lv);
		throw new AssertionError(name + " not in the transfer list");
	}

	/** taps the file in the cloud list and opens the detail screen the app starts */
	CloudFileDetailActivity open(CloudFileActivity cloud, String name) {
		// Every row with that name is toggled; no count of matches is kept.
		for (int i = 0; i < cloud.getAdapter().getCount(); i++)
			if (name.equals(cloud.getAdapter().getItem(i).getName()))
				cloud.toggleSelected(i); // what a tap on the row's front view does
		IntentForResult[] started = new IntentForResult[1];
		// The one-slot array lets the lambda keep the request it found; the detail screen is
		// started from the tab, so the tab's queue is polled.
		waitUntil(() -> (started[0] = forResult(tab, CloudFileDetailActivity.class)) != null);
		return Robolectric.buildActivity(CloudFileDetailActivity.class, started[0].intent).setup().get();
	}

	/** opens the entry's menu with its arrow and taps delete */
	static void deleteEntry(TransferActivity transfer, String page, String name) {
		// The row is looked up again after the arrow click, so the delete button comes from a row
		// built after the menu was opened.
		transferRow(transfer, page, name).findViewById(R.id.cbListArraw).performClick();
		transferRow(transfer, page, name).findViewById(R.id.btnListDelete).performClick();
	}

	static void idle(long ms) {
		// Advances the main looper's clock by ms, running the tasks that come due within that
		// time.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
	}

	/** cloud file list of alice with the given files in her cloud root */
	CloudFileActivity filesWith(String... names) throws Exception {
		for (String n : names) {
			File f = new File(data, "alice@mail.example/files/" + n);
			f.getParentFile().mkdirs();
			// .bin names get 16 MiB (16,777,216 bytes), which the transfer list shows as 16.00M;
			// other names get 5000 bytes, seeded by the name's hash so content repeats.
			byte[] b = new byte[n.endsWith(".bin") ? 16 * 1024 * 1024 : 5000];
			new Random(n.hashCode()).nextBytes(b);
			Files.write(f.toPath(), b);
			if (n.endsWith(".jpg"))
				javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(200, 100, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpeg", f);
		}
		CloudFileActivity cloud = files();
		// Waits until the listing holds at least as many entries as files were written.
		waitUntil(() -> cloud.getAdapter().getCount() >= names.length);
		return cloud;
	}

	/** taps a channel of the link popup for the file's row and waits for the link */
	static void link(CloudFileActivity cloud, String name, int channel) {
		rowView(cloud, name).findViewById(R.id.btnListLink).performClick();
		// The link popup comes from the DialogFactory singleton; its private shareView holds the
		// channel buttons.
		View popup = ReflectionHelpers.getField(DialogFactory.getInstance().getLinkOperate(), "shareView");
		popup.findViewById(channel).performClick();
	}

	static Intent next(Activity from, String action) {
		Intent[] found = new Intent[1];
		waitUntil(() -> {
			// Intents with other actions are taken off the queue and dropped while polling; the
			// loop stops once a match is kept.
			for (Intent i; found[0] == null && (i = shadowOf(from).getNextStartedActivity()) != null;)
				if (action.equals(i.getAction()))
					found[0] = i;
			return found[0] != null;
		});
		return found[0];
	}

	@Test
	public void linkIsCopiedTextedShownAsQrCodeAndPostedToWeibo() throws Exception {
		CloudFileActivity cloud = filesWith("report.txt");
		link(cloud, "report.txt", R.id.share_copy_url);
		waitUntil(() -> "链接已复制".equals(lastToast()));
		android.content.ClipboardManager clip = (android.content.ClipboardManager) cloud.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
		String copied = clip.getPrimaryClip().getItemAt(0).getText().toString();
		// The copied text must hold the file name, the server's base URL with /s/ and a token
		// without spaces, and a four-digit code.
		assertTrue(copied, copied.matches("我给你分享了一个文件\"report.txt\",查看地址:" + server.getBaseUrl() + "/s/\\S+,提取码:\\d{4}"));

		link(cloud, "report.txt", R.id.share_sms);
		Intent sms = next(cloud, Intent.ACTION_SENDTO);
		assertTrue(sms.getStringExtra("sms_body").startsWith("分享了一个文件\"report.txt\",查看地址:" + server.getBaseUrl() + "/s/"));

		link(cloud, "report.txt", R.id.qrcode);
		// Polls until the latest popup carries an ImageView under the qrcode id.
		waitUntil(() -> shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.qrcode) instanceof ImageView);
		android.graphics.Bitmap qr = ((android.graphics.drawable.BitmapDrawable) ((ImageView) shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
				.getLatestPopupWindow().getContentView().findViewById(R.id.qrcode)).getDrawable()).getBitmap();
		// The pixel read assumes a 512x512 bitmap; the PURE_BARCODE hint tells the zxing reader
		// the image holds only the code, with nothing around it.
		int[] px = new int[512 * 512];
		qr.getPixels(px, 0, 512, 0, 0, 512, 512);
		String said = new com.google.zxing.qrcode.QRCodeReader().decode(new com.google.zxing.BinaryBitmap(new com.google.zxing.common.HybridBinarizer(
				new com.google.zxing.RGBLuminanceSource(512, 512, px))), java.util.Map.of(com.google.zxing.DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
		// The code carries an object with a single-quoted url on the share path and a four-digit
		// password.
		assertTrue(said, said.matches("\\{url:'" + server.getBaseUrl() + "/s/\\S+',password:'\\d{4}'\\}"));

		// Each channel starts the sharing screen from the cloud screen; its send button must
		// finish it before the next channel is tried.
		for (int channel : new int[] { R.id.share_sinaweibo, R.id.share_tengxunweibo }) {
			link(cloud, "report.txt", channel);
			com.galnovik.android.melridex.activity.ShareWeiboActivity weibo = nextStarted(cloud, com.galnovik.android.melridex.activity.ShareWeiboActivity.class);
			weibo.findViewById(R.id.send_share).performClick();
			waitUntil(weibo::isFinishing);
		}
		// The SDK classes record each posted text in getShared, so the first channel's text and
		// the second channel's single post can be checked after the loop.
		assertTrue(cn.sharesdk.sina.weibo.SinaWeibo.INSTANCE.getShared().get(0).startsWith("我分享了一个文件\"report.txt\",查看地址:" + server.getBaseUrl()));
		assertEquals(1, cn.sharesdk.tencent.weibo.TencentWeibo.INSTANCE.getShared().size());
		assertEquals("分享到腾讯微博成功!", lastToast());
	}

	@Test
	public void linkIsMailedToAddressesTheUserAdds() throws Exception {
		CloudFileActivity cloud = filesWith("report.txt");
		link(cloud, "report.txt", R.id.share_email);
		LinkEmailActivity mail = nextStarted(cloud, LinkEmailActivity.class);
		android.widget.EditText to = mail.findViewById(R.id.lw_edittext);
		// The first address has no dot in its domain and must be refused with the format toast;
		// the second is taken when Enter is pressed.
		for (String address : new String[] { "bob@mail", "bob@mail.example" }) {
			to.setText(address);
			to.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_ENTER));
			if (address.equals("bob@mail"))
				assertEquals("请输入正确的email格式", lastToast());
		}
		((TextView) mail.findViewById(R.id.etMessage)).setText("see you");
		mail.findViewById(R.id.send_share).performClick();
		waitUntil(() -> "邮件发送成功".equals(lastToast()) && mail.isFinishing());
		// The stub server stores each sent mail as JSON in the account's outbox; 1.json is the
		// first one.
		org.json.JSONObject sent = new org.json.JSONObject(new String(Files.readAllBytes(new File(data, "alice@mail.example/outbox/1.json").toPath()), "UTF-8"));
		// Only the accepted address is a recipient, so the refused one was never added.
		assertEquals("[\"bob@mail.example\"]", sent.getJSONArray("to").toString());
		assertTrue(sent.getString("html"), sent.getString("html").matches("(?s).*report.txt.*href='" + server.getBaseUrl() + "/s/.*好友附言：“see you”"));
	}

	@Test
	public void brokenDownloadIsContinuedFromTheDetailScreen() throws Exception {
		CloudFileActivity cloud = filesWith("movie.bin");
		File inCloud = new File(data, "alice@mail.example/files/movie.bin");
		rowView(cloud, "movie.bin").findViewById(R.id.btnListDownload).performClick();
		// the user pauses it in the transfer list as it starts, and the connection breaks meanwhile
		TransferActivity transfer = child(TransferActivity.class);
		// Runs 10 ms of main-thread work so the transfer list holds the new download before its
		// row is read.
		idle(10);
		// The progress circle toggles the entry between running and paused.
		transferRow(transfer, "downloadFileListFragment", "movie.bin").findViewById(R.id.rlCircleProgress).performClick();
		com.common.app.MyApplication app = com.galnovik.android.melridex.common.MelridexContext.application;
		// Progress is stored under the MD5 of the cloud path; a value above zero means bytes have
		// reached the device.
		String key = com.galnovik.android.melridex.util.Utils.getMd5("/movie.bin");
		waitUntil(() -> app.getProValue(key) > 0);
		int port = server.getPort();
		server.stop();
		// With the server stopped, setting the download running again makes it fail, which empties
		// the running download list.
		transferRow(transfer, "downloadFileListFragment", "movie.bin").findViewById(R.id.rlCircleProgress).performClick();
		waitUntil(() -> com.galnovik.android.melridex.operate.upload.RunningList.getInstance().getMultiDownloadList().isEmpty());
		long kept = app.getProValue(key);
		// Partial bytes stay recorded: more than zero, less than the full 16 MiB.
		assertTrue(kept > 0 && kept < inCloud.length());

		// Restarted on the same port so the addresses the app kept still reach it.
		server = stub.cloud.CloudServer.start(port, data);
		// Clears earlier toasts so the wait below sees only what the continued download shows.
		org.robolectric.shadows.ShadowToast.reset();
		CloudFileDetailActivity detail = open(cloud, "movie.bin");
		detail.findViewById(R.id.continueDownload).performClick();
		waitUntil(() -> "下载成功".equals(lastToast()));
		File local = new File(com.galnovik.android.melridex.common.MelridexContext.mSystemInfo.getUserSdPath() + "/movie.bin");
		assertArrayEquals(Files.readAllBytes(inCloud.toPath()), Files.readAllBytes(local.toPath()));
		// opened with another app
		detail.findViewById(R.id.localOpen).performClick();
		// Local open sends a view intent for the downloaded file and closes the detail screen.
		Intent view = next(detail, Intent.ACTION_VIEW);
		assertEquals(android.net.Uri.fromFile(local), view.getData());
		assertTrue(detail.isFinishing());
	}

	@Test
	public void transferListShowsProgressAndDeletesEntries() throws Exception {
		File picked = local("notes.txt", 3000);
		CloudFileActivity cloud = filesWith("movie.bin");
		rowView(cloud, "movie.bin").findViewById(R.id.btnListDownload).performClick();
		TransferActivity transfer = child(TransferActivity.class);
		idle(10);
		transferRow(transfer, "downloadFileListFragment", "movie.bin").findViewById(R.id.rlCircleProgress).performClick();
		CloudRunningFragment downloads = ReflectionHelpers.getField(transfer, "downloadFileListFragment");
		ListView lv = ReflectionHelpers.getField(downloads, "lv");
		// Reads the second child of the on-screen list; its time text ends with /16.00M once the
		// size of the 16 MiB file shows.
		waitUntil(() -> lv.getChildAt(1) != null && ((TextView) lv.getChildAt(1).findViewById(R.id.tvListTime)).getText().toString().endsWith("/16.00M"));
		View shown = lv.getChildAt(1);
		float percent = ((com.galnovik.android.melridex.widget.CircleProgressBar) shown.findViewById(R.id.circleProgressbar)).getProgress();
		assertTrue(percent > 0 && percent < 100);
		// The pause tip shows while the entry is paused, and the progress is strictly between 0
		// and 100.
		assertEquals(View.VISIBLE, shown.findViewById(R.id.pauseTip).getVisibility());

		// A second tap sets the paused download running again until it completes.
		transferRow(transfer, "downloadFileListFragment", "movie.bin").findViewById(R.id.rlCircleProgress).performClick();
		waitUntil(() -> "下载成功".equals(lastToast()));
		File local = new File(com.galnovik.android.melridex.common.MelridexContext.mSystemInfo.getUserSdPath() + "/movie.bin");
		assertTrue(local.isFile());
		deleteEntry(transfer, "downloadFileListFragment", "movie.bin");
		// Deleting a finished download entry also removes the downloaded file.
		assertFalse(local.exists());
		assertThrows(AssertionError.class, () -> transferRow(transfer, "downloadFileListFragment", "movie.bin"));

		pickAndUpload(cloud, "notes.txt");
		waitUntil(() -> "上传成功".equals(lastToast()));
		((android.view.ViewGroup) transfer.findViewById(R.id.tabHeader)).getChildAt(1).performClick();
		deleteEntry(transfer, "uploadFileListFragment", "notes.txt");
		assertThrows(AssertionError.class, () -> transferRow(transfer, "uploadFileListFragment", "notes.txt"));
		// Deleting the upload entry keeps the file already in the cloud.
		assertTrue(new File(data, "alice@mail.example/files/notes.txt").isFile());
	}

	@Test
	public void picturesPageFullSizeAndWpsEditIsUploaded() throws Exception {
		// Registers the office package as installed so the app can address the doc to it.
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).installPackage(
				new android.content.pm.PackageInfo() {{ packageName = "cn.wps.moffice_eng"; }});
		CloudFileActivity cloud = filesWith("a.jpg", "b.jpg", "plan.doc");
		CloudFileDetailActivity pictures = open(cloud, "b.jpg");
		android.support.v4.view.ViewPager pager = pictures.findViewById(R.id.lw_img_detail);
		assertTrue(pager instanceof com.galnovik.android.melridex.widget.HackyViewPager);
		// Only the two pictures make pager pages; the doc is left out.
		assertEquals(2, pager.getAdapter().getCount());
		TextView title = ((com.galnovik.android.melridex.widget.HeadBar) pictures.findViewById(R.id.lw_headbar)).getCenterTitleView();
		assertEquals("b.jpg", title.getText().toString());
		// Page 1 is the other picture, and the title follows the page.
		pager.setCurrentItem(1);
		assertEquals("a.jpg", title.getText().toString());
		// each page shows the picture the server scales to fit 1024x768 (this one is smaller)
		waitUntil(() -> {
			// The 200x100 image fits within 1024x768, so it comes back at its own size.
			android.graphics.drawable.Drawable d = ((ImageView) pager.getChildAt(1)).getDrawable();
			return d != null && d.getIntrinsicWidth() == 200 && d.getIntrinsicHeight() == 100;
		});
		assertTrue(pager.getChildAt(1) instanceof uk.co.senab.photoview.PhotoView);

		CloudFileDetailActivity doc = open(cloud, "plan.doc");
		Intent wps = next(doc, Intent.ACTION_VIEW);
		// The view intent names the installed office package as its target.
		assertEquals("cn.wps.moffice_eng", wps.getPackage());
		File local = new File(wps.getData().getPath());
		byte[] edited = "edited in WPS".getBytes("UTF-8");
		Files.write(local.toPath(), edited);
		// Save and close broadcasts name the edited local copy by its path; after them the app
		// uploads the edited bytes.
		Intent save = new Intent("cn.wps.moffice.file.save").putExtra("ThirdPackage", "cn.wps.moffice_eng")
				.putExtra("SavePath", local.getPath()).putExtra("OpenFile", local.getPath());
		cloud.sendBroadcast(save);
		cloud.sendBroadcast(new Intent("cn.wps.moffice.file.close").putExtra("ThirdPackage", "cn.wps.moffice_eng").putExtra("CloseFile", local.getPath()));
		File inCloud = new File(data, "alice@mail.example/files/plan.doc");
		// Waits until the cloud copy has exactly the edited length.
		waitUntil(() -> inCloud.length() == edited.length);
		assertArrayEquals(edited, Files.readAllBytes(inCloud.toPath()));
	}

	@Test
	public void fileSharedFromAnotherAppIsUploaded() throws Exception {
		File photo = local("shared.jpg", 4000);
		Media.FILES.put(7L, photo);
		Robolectric.setupContentProvider(Media.class, android.provider.MediaStore.AUTHORITY);
		CloudFileActivity cloud = files();
		Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, android.net.Uri.parse("content://media/external/images/media/7"));
		com.galnovik.android.melridex.activity.ShareActivity share = Robolectric.buildActivity(com.galnovik.android.melridex.activity.ShareActivity.class, send).setup().get();
		waitUntil(share::isFinishing);
		// it brings the app's current screen back, and the user is in the cloud files again
		assertNotNull(shadowOf(share).getNextStartedActivity().getComponent());
		// Pausing and resuming gives the cloud screen the resume it gets when the user returns to
		// it.
		cloudScreen.pause().resume();
		File inCloud = new File(data, "alice@mail.example/files/shared.jpg");
		waitUntil(() -> "上传成功".equals(lastToast()));
		assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(inCloud.toPath()));
	}

	@Test
	public void cameraPhotoIsUploadedWithItsThumbnail() throws Exception {
		Robolectric.setupContentProvider(Media.class, android.provider.MediaStore.AUTHORITY);
		CloudFileActivity cloud = files();
		// the running task as the app asks for it; Robolectric's TabHost has no current view, so the
		// top is given as the tab's screen the app would find there
		android.app.ActivityManager.RunningTaskInfo task = new android.app.ActivityManager.RunningTaskInfo();
		// The task list the app reads names the cloud screen as the top activity.
		task.topActivity = cloud.getComponentName();
		shadowOf((android.app.ActivityManager) cloud.getSystemService(android.content.Context.ACTIVITY_SERVICE)).setTasks(java.util.Collections.singletonList(task));
		uploadChoice(R.id.btnPhotograph);
		// The camera request is implicit, so a null type finds it.
		IntentForResult camera = forResult(tab, null);
		assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// the camera app takes the picture into the file asked for, and the media store lists it
		File photo = new File(((android.net.Uri) camera.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT)).getPath());
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(320, 240, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpeg", photo);
		Media.FILES.put(9L, photo);
		// Null data: the app must find the photo from the file it asked for and from the media
		// store.
		shadowOf(cloud).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, null);
		File inCloud = new File(data, "alice@mail.example/files/" + photo.getName());
		waitUntil(() -> "上传成功".equals(lastToast()));
		assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(inCloud.toPath()));
		// The server stores the thumbnail under thumbs, named by getSignature of the local path
		// plus .jpg.
		assertTrue(new File(data, "alice@mail.example/thumbs/" + com.galnovik.android.melridex.util.Utils.getSignature(photo.getPath()) + ".jpg").isFile());
	}

	@Test
	public void brokenBlockUploadResumesWithTheMissingBlocks() throws Exception {
		// 12 MiB + 1000 = 12,583,912 bytes, so 13 blocks of 1 MiB, the last holding 1000 bytes.
		File big = local("big.bin", 12 * 1024 * 1024 + 1000);
		CloudFileActivity cloud = files();
		pickAndUpload(cloud, "big.bin");
		// the connection breaks once the first blocks are in
		com.common.app.MyApplication app = com.galnovik.android.melridex.common.MelridexContext.application;
		String key = com.galnovik.android.melridex.util.Utils.getMd5("/big.bin");
		long end = System.currentTimeMillis() + 10000;
		// The block map is a string with one character per block, 1 once sent; this loop polls in
		// real time for up to 10 s until the first block is marked.
		while (!app.getProMultipart(key).startsWith("1") && System.currentTimeMillis() < end)
			Thread.sleep(1);
		int port = server.getPort();
		server.stop();
		java.util.Map<String, com.galnovik.android.melridex.model.Details> queue = com.galnovik.android.melridex.operate.upload.RunningList.getInstance().getMultiUploadList();
		waitUntil(queue::isEmpty);
		String sent = app.getProMultipart(key);
		// 1+0+ means a run of sent blocks followed only by unsent ones, with at least one of each.
		assertTrue(sent, sent.matches("1+0+"));

		server = stub.cloud.CloudServer.start(port, data);
		pickAndUpload(cloud, "big.bin");
		int blocks = sent.length(), done = sent.indexOf('0');
		// On resume, progress counts only the blocks sent before: with 3 done, 3 × 1,048,576 × 100
		// / 12,583,912 = 24 in integer division.
		assertEquals(done * 1024 * 1024 * 100L / big.length(), queue.get("/big.bin").getProgress());
		File inCloud = new File(data, "alice@mail.example/files/big.bin");
		waitUntil(() -> inCloud.isFile() && queue.isEmpty());
		assertArrayEquals(Files.readAllBytes(big.toPath()), Files.readAllBytes(inCloud.toPath()));
		// The map length confirms 13 blocks for the 12,583,912-byte file.
		assertEquals(13, blocks);
	}
}
