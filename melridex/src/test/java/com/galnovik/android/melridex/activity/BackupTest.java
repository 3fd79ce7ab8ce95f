/*
 * Exercises photo and video backup against a cloud tree kept on local disk. MediaStoreProvider is
 * registered under the "media" authority and answers the app's queries from a static row list. The
 * picture and video helpers fill that list as they write files, so files on the phone and copies
 * under data can be compared byte for byte. Other helpers set the network type, drive the album
 * chooser, reset backup singletons between simulated starts and let the looper run. Tests then
 * poll the screens' counters and the cloud files.
 */
package com.galnovik.android.melridex.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.FileObserver;
import android.widget.GridView;
import android.widget.TextView;

import com.galnovik.android.melridex.CloudTestBase;
import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.common.MelridexConst;
import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.db.ActionDB;
import com.galnovik.android.melridex.http.base.MyService;
import com.galnovik.android.melridex.model.ThumbnailFolder;
import com.galnovik.android.melridex.task.images.BackUpTask;
import com.galnovik.android.melridex.task.images.BackupRealtime;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

public class BackupTest extends CloudTestBase {

	/** The device's media store: rows of pictures and videos (the columns the app reads). */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * These are the seven columns the app may request. Each row holds an eighth element, the
		 * kind "images" or "video", which no column exposes and which query matches against the
		 * URI.
		 */
		static final String[] COLUMNS = { "_id", "_data", "bucket_display_name", "bucket_id", "latitude", "longitude", "date_added" };
		/**
		 * Static, so the provider instance Robolectric creates and the helpers share one list;
		 * device() empties it before each test.
		 */
		static final List<Object[]> rows = new ArrayList<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			String kind = uri.getPathSegments().get(1);
			// With no projection, every column is returned in COLUMNS order.
			MatrixCursor c = new MatrixCursor(projection == null ? COLUMNS : projection);
			for (Object[] row : rows) {
				// A row is skipped if its kind differs, or if a selection is given and its _data
				// path differs from the first argument. The selection text itself is never parsed,
				// so any selection is treated as a match on path.
				if (!row[7].equals(kind) || selection != null && !row[1].equals(args[0])) continue;
				Object[] out = new Object[c.getColumnCount()];
				for (int i = 0; i < out.length; i++)
					out[i] = row[Arrays.asList(COLUMNS).indexOf(c.getColumnName(i))];
				c.addRow(out);
			}
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	File camera;

	@Before
	public void device() throws Exception {
		// Mounted external storage lets Environment hand out a usable directory for the camera
		// folder.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
		camera.mkdirs();
		// Entries from earlier tests are dropped here, before the provider is registered again.
		MediaStoreProvider.rows.clear();
		ProviderInfo info = new ProviderInfo();
		info.authority = "media";
		Robolectric.buildContentProvider(MediaStoreProvider.class).create(info);
	}

	/** what a new process starts without, here with the database handle kept: the backup state and task */
	static void restartBackupState() throws Exception {
		// Each step replaces a static that outlives activities, so the simulated restart finds
		// none of the backup state built before it.
		MelridexContext.SystemInitialized = false;
		set(BackupRealtime.class, "backupRealtime", new BackupRealtime());
		set(BackUpTask.class, "_instance", null);
	}

	static void set(Class<?> type, String name, Object value) throws Exception {
		// getDeclaredField finds private fields of that exact class only. Setting with a null
		// target works only on static fields.
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** a JPEG picture of one colour, in the folder and the media store */
	static File picture(File dir, String name, Color colour) throws Exception {
		dir.mkdirs();
		// 400 by 300 gives the 4:3 shape that the thumbnail check later relies on.
		BufferedImage img = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = img.getGraphics();
		g.setColor(colour);
		g.fillRect(0, 0, 400, 300);
		File f = new File(dir, name);
		ImageIO.write(img, "jpeg", f);
		// The id is the list size plus one, so ids run 1, 2, 3 in insertion order. bucket_id is
		// the folder path's hash as text, date_added is the modification time in seconds, and the
		// last element is the kind that query filters on.
		MediaStoreProvider.rows.add(new Object[] { MediaStoreProvider.rows.size() + 1, f.getPath(), dir.getName(),
				String.valueOf(dir.getPath().hashCode()), null, null, f.lastModified() / 1000, "images" });
		return f;
	}

	static void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// ConnectivityManager then reports an active, connected network of the given type.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** picks the folders (by name) in the album chooser the screen opens, and hands its answer back */
	static void chooseFolders(Activity screen, String... names) {
		// The backup screen started the chooser for a result; the shadow returns that intent
		// without launching anything.
		Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
		GridViewFolderActivity chooser = Robolectric.buildActivity(GridViewFolderActivity.class, pick).setup().get();
		GridView grid = chooser.findViewById(R.id.view_photos);
		// For each name, every grid item with that display name is clicked; a name with no
		// matching folder is passed over silently.
		for (String name : names)
			for (int i = 0; i < grid.getAdapter().getCount(); i++)
				if (((ThumbnailFolder) grid.getAdapter().getItem(i)).displayName.equals(name))
					grid.performItemClick(null, i, i);
		// bt_cancel is what closes the chooser here. Its result code and intent, read after the
		// click, carry the selection back to the screen.
		chooser.findViewById(R.id.bt_cancel).performClick();
		shadowOf(screen).receiveResult(pick, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
	}

	/** a video file, in the folder and the media store */
	static File video(File dir, String name) throws Exception {
		File f = new File(dir, name);
		// The content names the file, so two clips differ in bytes.
		Files.write(f.toPath(), ("video " + name).getBytes());
		MediaStoreProvider.rows.add(new Object[] { MediaStoreProvider.rows.size() + 1, f.getPath(), dir.getName(),
				String.valueOf(dir.getPath().hashCode()), null, null, f.lastModified() / 1000, "video" });
		return f;
	}

	/** lets the user's taps settle: the main looper runs while background work ends */
	static void settle() {
		// The deadline is wall-clock time, so waitUntil keeps the looper running for 500 ms
		// whatever else happens.
		long end = System.currentTimeMillis() + 500;
		waitUntil(() -> System.currentTimeMillis() > end);
	}

	/** logs in, opens photo backup from the home screen, switches it on and chooses the camera album */
	PhotoBackupActivity backUpCamera() {
		EntryActivity home = login("alice@mail.example", "alice-pass");
		// A count of digits followed by "个" shows the home screen has finished its first load
		// before the sync button is used.
		waitUntil(() -> ((TextView) home.findViewById(R.id.backupImageCount)).getText().toString().matches("\\d+个"));
		settle();
		home.findViewById(R.id.btnPhotoSync).performClick();
		PhotoBackupActivity photos = nextStarted(home, PhotoBackupActivity.class);
		// Backup is switched on first; the chooser result then names the camera album.
		photos.findViewById(R.id.switchAutobackup).performClick();
		photos.findViewById(R.id.btnChoosePhoto).performClick();
		chooseFolders(photos, "Camera");
		return photos;
	}

	File cloud(String path) {
		// Cloud copies live under the user's files folder, in a device folder whose name ends with
		// Build.MODEL. path must start with a slash, for example "/图片/Camera/a.jpg".
		return new File(data, "alice@mail.example/files/来自-手机" + android.os.Build.MODEL + path);
	}

	@Test
	public void chosenAlbumIsBackedUpOnWifiAndAPhotoAlreadyInTheCloudIsNotSentAgain() throws Exception {
		network(ConnectivityManager.TYPE_WIFI);
		File a = picture(camera, "a.jpg", Color.RED);
		picture(camera, "b.jpg", Color.BLUE);
		// An identical copy of a.jpg already sits elsewhere in the cloud before backup starts.
		File old = new File(data, "alice@mail.example/files/old/a.jpg");
		old.getParentFile().mkdirs();
		Files.copy(a.toPath(), old.toPath());
		TextView total = backUpCamera().findViewById(R.id.lw_backup_total_count);
		// Three matches the old copy plus the two Camera pictures.
		waitUntil(() -> total.getText().toString().equals("已备份照片：3"));
		assertArrayEquals(Files.readAllBytes(a.toPath()), Files.readAllBytes(cloud("/图片/Camera/a.jpg").toPath()));
		assertTrue(cloud("/图片/Camera/b.jpg").isFile());
		// There is one entry under that log tag for two pictures, so only one went through that
		// upload path, yet a.jpg's bytes still reached the Camera folder.
		assertEquals(1, ShadowLog.getLogsForTag("小文件上传").size());
	}

	@Test
	public void atTheNextStartTheStoredChoicesAreReadAndANewPhotoInAWatchedAlbumIsBackedUp() throws Exception {
		File movies = new File(Environment.getExternalStorageDirectory(), "Movies");
		movies.mkdirs();
		File clip = video(movies, "clip.mp4");
		// The log-in is driven by hand here so that the auto-login box can be ticked and the
		// credentials kept for the restart.
		LoginActivity login = openLogin();
		((TextView) login.findViewById(R.id.edit_name)).setText("alice@mail.example");
		((TextView) login.findViewById(R.id.edit_password)).setText("alice-pass");
		login.findViewById(R.id.check_auto_login).performClick();
		login.findViewById(R.id.btn_login).performClick();
		EntryActivity home = nextStarted(login, EntryActivity.class);
		waitUntil(() -> ((TextView) home.findViewById(R.id.backupImageCount)).getText().toString().matches("\\d+个"));
		// what the user chose on the backup screens: both albums, backup on, Wi-Fi only off
		Context app = RuntimeEnvironment.getApplication();
		// Writes straight into the backup settings the screens would store: folder path arrays and
		// "1" or "0" flags.
		ActionDB.updateBackUpMeta(app, "album", new String[] { camera.getPath() });
		ActionDB.updateBackUpMeta(app, "video", new String[] { movies.getPath() });
		for (String key : new String[] { MelridexConst.AUTO_BACKUP_IMAGE, MelridexConst.AUTO_BACKUP_VIDEO })
			ActionDB.updateBackUpMeta(app, key, "1");
		for (String key : new String[] { MelridexConst.AUTO_BACKUP_IMAGE_ONLY_WIFY, MelridexConst.AUTO_BACKUP_VIDEO_ONLY_WIFY })
			ActionDB.updateBackUpMeta(app, key, "0");
		// the app starts again, logs in by itself and backs up on mobile data
		restartBackupState();
		nextStarted(startSplash(), EntryActivity.class);
		// The video's arrival shows the restart read the stored choices with Wi-Fi only off.
		// isNeedBackup must also hold before the watcher is fired below.
		waitUntil(() -> cloud("/视频/Movies/clip.mp4").isFile() && BackupRealtime.getInstance().isNeedBackup());
		assertArrayEquals(Files.readAllBytes(clip.toPath()), Files.readAllBytes(cloud("/视频/Movies/clip.mp4").toPath()));
		File c = picture(camera, "c.jpg", Color.GREEN);
		// The service keeps its folder watchers in a private map keyed by folder path; reflection
		// reaches the one for the camera folder.
		Field watchers = MyService.class.getDeclaredField("watchers");
		watchers.setAccessible(true);
		// the system tells the album's watcher that the camera finished writing the file
		((Map<String, FileObserver>) watchers.get(service.get())).get(camera.getPath()).onEvent(FileObserver.CLOSE_WRITE, c.getName());
		waitUntil(() -> cloud("/图片/Camera/c.jpg").isFile());
		assertArrayEquals(Files.readAllBytes(c.toPath()), Files.readAllBytes(cloud("/图片/Camera/c.jpg").toPath()));
	}

	@Test
	public void chosenVideoFolderIsBackedUpOnMobileDataWhenWifiOnlyIsOff() throws Exception {
		File movies = new File(Environment.getExternalStorageDirectory(), "Movies");
		movies.mkdirs();
		File clip = video(movies, "clip.mp4");
		EntryActivity home = login("alice@mail.example", "alice-pass");
		// "0个" shows the home video count has loaded with nothing backed up yet.
		waitUntil(() -> ((TextView) home.findViewById(R.id.backupVideoCount)).getText().toString().equals("0个"));
		home.findViewById(R.id.btnVideoSync).performClick();
		VideoBackUpActivity videos = nextStarted(home, VideoBackUpActivity.class);
		videos.findViewById(R.id.switchAutobackup).performClick();
		settle(); // switching on starts a backup run; a new one starts only after it
		// This second switch is the Wi-Fi only mode, turned off so the clip can go over mobile
		// data.
		videos.findViewById(R.id.switchAutobackupMode).performClick();
		videos.findViewById(R.id.btnChoosePhoto).performClick();
		chooseFolders(videos, "Movies");
		TextView total = videos.findViewById(R.id.lw_backup_total_count);
		waitUntil(() -> total.getText().toString().equals("已备份视频：1"));
		assertArrayEquals(Files.readAllBytes(clip.toPath()), Files.readAllBytes(cloud("/视频/Movies/clip.mp4").toPath()));
	}

	@Test
	public void homeCountsAndBackedUpPhotosWithThumbnailsComeFromTheCloud() throws Exception {
		// The files are placed straight into the cloud tree and not on the phone, so the counts
		// can only come from the server side. The folder uses a fixed device name instead of
		// cloud().
		File album = new File(data, "alice@mail.example/files/来自-手机X/图片/Camera");
		picture(album, "p1.jpg", Color.RED);
		picture(album, "p2.jpg", Color.BLUE);
		video(album, "v.mp4");
		EntryActivity home = login("alice@mail.example", "alice-pass");
		TextView images = home.findViewById(R.id.backupImageCount);
		// Two pictures and a video share one folder, and the home counts split them by type into 2
		// and 1.
		waitUntil(() -> images.getText().toString().equals("2个"));
		assertEquals("1个", ((TextView) home.findViewById(R.id.backupVideoCount)).getText().toString());
		home.findViewById(R.id.btnPhotoSync).performClick();
		PhotoBackupActivity photos = nextStarted(home, PhotoBackupActivity.class);
		assertEquals("已备份照片：2", ((TextView) photos.findViewById(R.id.lw_backup_total_count)).getText().toString());
		photos.findViewById(R.id.lw_btn_view_videos).performClick();
		BackupViewActivity view = nextStarted(photos, BackupViewActivity.class);
		// The list loads asynchronously, and its 2 rows leave out the video.
		waitUntil(() -> view.getAdapter().getCount() == 2);
		assertEquals("2个文件", ((TextView) view.findViewById(R.id.tvFileCount)).getText().toString());
		// The first row is built directly from the adapter, independent of layout.
		android.view.View row = view.getAdapter().getView(0, null, view.listView);
		assertEquals("p1.jpg", ((TextView) row.findViewById(R.id.tvListTitle)).getText().toString());
		android.widget.ImageView pic = row.findViewById(R.id.imgListPic);
		// the type icon is square, the picture's thumbnail 4:3
		waitUntil(() -> pic.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) pic.getDrawable()).getBitmap().getWidth() * 3 == ((BitmapDrawable) pic.getDrawable()).getBitmap().getHeight() * 4);
		// Together with the 4:3 check, this ties the shown bitmap to a thumbnail path and not to
		// the file itself.
		assertTrue(pic.getTag().toString().contains("/thumbnails/melridex/"));
	}

	@Test
	public void aPullReloadsTheBackedUpVideos() throws Exception {
		File album = new File(data, "alice@mail.example/files/来自-手机X/图片/Camera");
		album.mkdirs();
		// One video exists first, so the list has something to show before the pull.
		video(album, "v1.mp4");
		EntryActivity home = login("alice@mail.example", "alice-pass");
		waitUntil(() -> ((TextView) home.findViewById(R.id.backupVideoCount)).getText().toString().equals("1个"));
		home.findViewById(R.id.btnVideoSync).performClick();
		VideoBackUpActivity videos = nextStarted(home, VideoBackUpActivity.class);
		videos.findViewById(R.id.lw_btn_view_videos).performClick();
		BackupViewActivity view = nextStarted(videos, BackupViewActivity.class);
		waitUntil(() -> view.getAdapter().getCount() == 1);
		// v2 appears only after the first load, so a count of 2 can only come from the reload the
		// pull triggers.
		video(album, "v2.mp4");
		CloudFilesTest.pull(view.lv);
		// isRefreshing turning false also confirms the pull indicator was dismissed.
		waitUntil(() -> view.getAdapter().getCount() == 2 && !view.lv.isRefreshing());
	}

	@Test
	public void wifiOnlyHoldsPhotosBackOnMobileDataUntilWifiComesOnAndAFailedUploadIsReported() throws Exception {
		picture(camera, "a.jpg", Color.RED);
		// No network() call precedes this, and the Wi-Fi only switch is left as the screen set it.
		TextView total = backUpCamera().findViewById(R.id.lw_backup_total_count);
		settle();
		// After settling, nothing has been uploaded, so Wi-Fi only held the photo back.
		assertFalse(cloud("/图片/Camera/a.jpg").exists());
		assertTrue(cloud("/图片/Camera/a.jpg").mkdirs()); // a cloud folder of that name makes the upload fail
		// The network becomes Wi-Fi first and the broadcast announces it afterwards, so the check
		// triggered by the broadcast sees Wi-Fi.
		network(ConnectivityManager.TYPE_WIFI);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
		// The upload onto an existing directory fails, and the failure is reported by a toast
		// naming the file.
		waitUntil(() -> "a.jpg上传失败了！".equals(lastToast()));
		cloud("/图片/Camera/a.jpg").delete(); // the queue waits for the next Wi-Fi start
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
		// The second Wi-Fi broadcast retries the queued photo; with the blocking directory gone it
		// succeeds and the total reaches 1.
		waitUntil(() -> total.getText().toString().equals("已备份照片：1"));
		assertTrue(cloud("/图片/Camera/a.jpg").isFile());
	}
}
