/*
 * Static helpers shared across the app: a preferences file named after the package, local and
 * remote paths built from the session's school id, a phone-number check, image display, and silent
 * re-login. login reads stored credentials and posts them to the teacher or parents auth endpoint.
 * It fills the Session singleton from the reply, then changeIdentify applies the stored identity
 * index and initPush registers push tags derived from the session. Session must be filled before
 * changeIdentify and initPush run, because the tags are read from it.
 */
package cn.com.ralveren.child;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.widget.ImageView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Helper {

	public static SharedPreferences getSharedPreferences(Context context) {
		return context.getSharedPreferences(Helper.class.getPackage().getName(), Context.MODE_PRIVATE);
	}

	/**
	 * With school id 5, type "image" and url "a.png", the result is <external
	 * storage>/child/5/image/a.png.
	 */
	public static String getPath(String type, String url) {
		return Environment.getExternalStorageDirectory() + "/child/" + Session.getInstance().getSchoolId() + "/" + type + "/"
				+ url;
	}

	/**
	 * Accepts only 11 characters that parse as a long and start with "1": "12345678901" passes,
	 * "+12345678901" parses but has 12 characters, and null fails in parseLong.
	 */
	public static boolean isMobile(String mobile) {
		boolean isMobile = false;
		try {
			Long.parseLong(mobile);
		} catch (NumberFormatException ex) {
			return isMobile;
		}

		if (mobile.length() == 11 && mobile.startsWith("1")) {
			isMobile = true;
		}
		return isMobile;
	}

	/**
	 * Builds fresh options per call, using one resource for the stub, empty-URI and failure
	 * images, with memory and disk caching.
	 */
	public static DisplayImageOptions getDisplayImageOptionsInstance(int defultImage) {
		return new DisplayImageOptions.Builder().showStubImage(defultImage)
				.showImageForEmptyUri(defultImage).showImageOnFail(defultImage).cacheInMemory(true).cacheOnDisc(true)
				.resetViewBeforeLoading().build();
	}

	/**
	 * For school 5, model "news", id 42 and time 1000 this loads URL_FILE/5/news/42.png?time=1000;
	 * a new time value gives a new URL, so a stale cached image is not reused.
	 */
	public static void displayImage(ImageView imageView, String model, long id, long time) {
		ImageLoader imageLoader = ImageLoader.getInstance();
		imageLoader.displayImage(MainActivity.URL_FILE + "/" + Session.getInstance().getSchoolId() + "/" + model + "/" + id + ".png?time=" + time, imageView);
	}

	/**
	 * Same as above, but the image sits under the id folder by index, e.g.
	 * .../news/42/3.png?time=1000.
	 */
	public static void displayImage(ImageView imageView, String model, long id, int index, long time) {
		ImageLoader imageLoader = ImageLoader.getInstance();
		imageLoader.displayImage(MainActivity.URL_FILE + "/"  + Session.getInstance().getSchoolId() + "/" + model + "/" + id + "/" + index + ".png?time=" + time, imageView);
	}

	public static void login(final Context context, final LoginCallback callback) {
		SharedPreferences sp = Helper.getSharedPreferences(context);
		// Stored type 0 (also the default) means teacher; any other value logs in as parents.
		final int type = sp.getInt("type", 0);
		final String schoolId = sp.getString("schoolId", null);
		final String username = sp.getString("username", null);
		final String password = sp.getString("password", null);
		// Both username and password are required; schoolId may be null and is sent as it is.
		if (username != null && password != null) {
			final ProgressDialog progressDialog = new ProgressDialog(context);
			progressDialog.setMessage("登录中...");
			progressDialog.show();
			new HttpAsyncTask(HttpAsyncTask.POST, MainActivity.URL_REST + "/auth/" + (type == 0 ? "teacher" : "parents"), new HttpAsyncTask.Callback() {

				@Override
				public void execute(HttpAsyncTask.Response response) {
					progressDialog.dismiss();
					// A 204 or an unparsable body leaves the JSON empty, so rsessionid is null and
					// the branch below calls unlogin.
					if (response != null && (response.code == 200 || response.code == 204)) {
						JSONullableObject json = new JSONullableObject(response.content);
						String rsessionid = json.getString("rsessionid");
						List<JSONullableObject> classesList = json.getList("classes");
						List<JSONullableObject> studentList = json.getList("student");
						// && binds tighter than ||: login fails with no session id, or when both
						// classes and student are null or empty; one non-empty list is enough.
						if (rsessionid == null || (classesList == null || classesList.size() == 0) && (studentList == null || studentList.size() == 0)) {
							callback.unlogin();
						} else {
							// Every field is set before changeIdentify, since initPush reads the
							// authed id, school id and classes id from this Session.
							Session session = Session.getInstance();
							session.setSchool(json.getObject("school"));
							session.setGlobal(json.getObject("global"));
							session.setParents(json.getObject("parents"));
							session.setTeacher(json.getObject("teacher"));
							session.setClassesList(classesList);
							session.setStudentList(studentList);
							session.setId(rsessionid);
							session.setType(type);
							changeIdentify(context);
							callback.logined();
						}
					} else {
						callback.unlogin();
					}
				}
			}).execute("schoolId", schoolId, "username", username, "password", password);
		} else {
			callback.unlogin();
		}
	}

	/**
	 * Stores the chosen identity index, then reapplies it to the session and push tags.
	 */
	public static void changeIdentify(Context context, int index) {
		SharedPreferences.Editor editor = getSharedPreferences(context).edit();
		editor.putInt("index", index);
		editor.commit();
		changeIdentify(context);
	}

	public static void changeIdentify(Context context) {
		SharedPreferences sp = Helper.getSharedPreferences(context);
		// Index defaults to 0 when none has been stored.
		Session.getInstance().setCurrentIndex(sp.getInt("index", 0));
		initPush(context);
	}
	
	public static void initPush(final Context context) {
		SharedPreferences sp = Helper.getSharedPreferences(context);
		final boolean push;
		// A missing preference means push is on, and true is written back so later reads find a
		// stored value.
		if (sp.contains("push")) {
			push = sp.getBoolean("push", false);
		} else {
			push = true;
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean("push", true);
			editor.commit();
		}
		final Session session = Session.getInstance();
		// Tags cover every user, this user, the school and the school plus role, and the class and
		// the class plus role; the school tags are skipped for school id 0 and the class tags for
		// a null classes id. For example, school 5 as teacher adds child_school_5 and
		// child_school_5_teacher.
		Set<String> set = new HashSet<String>();
		set.add("child_school");
		set.add("child_" + session.getAuthedId());
		if (session.getSchoolId() != 0) {
			set.add("child_school_" + session.getSchoolId());
			set.add("child_school_" + session.getSchoolId() + (session.isTeacher() ? "_teacher" : "_parents"));
		}
		if (session.getClassesId() != null) {
			set.add("child_classes_" + session.getClassesId());
			set.add("child_classes_" + session.getClassesId() + (session.isTeacher() ? "_teacher" : "_parents"));
		}
		JPushInterface.setDebugMode(true);
		// JPushInterface.init runs from the tag result callback, whatever result code comes back.
		JPushInterface.setTags(context, set, new TagAliasCallback() {
			
			@Override
			public void gotResult(int code, String desc, Set<String> tags) {
				JPushInterface.init(context);
			}
		});
		// Push runs only when the school allows it and the user preference is on; the
		// stopped-state checks avoid resuming or stopping twice.
		if (MainActivity.school.isPushAvailable() && push) {
			if (JPushInterface.isPushStopped(context)) {
				JPushInterface.resumePush(context);
			}
		} else {
			if (!JPushInterface.isPushStopped(context)) {
				JPushInterface.stopPush(context);
			}
		}
	}
}
