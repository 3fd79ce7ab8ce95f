/*
 * Runs once at process start to choose the school configuration and set up image loading. The
 * "school" value from the manifest meta-data selects a School from a fixed map; the demo school is
 * used when the value is absent, unknown, or reading it throws. The chosen school and its three
 * base URLs are copied into MainActivity's static fields, which request and image code across the
 * app reads. The global ImageLoader singleton is then initialised with placeholder and caching
 * defaults. This happens before any activity starts.
 */
package cn.com.ralveren.child;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import cn.com.ralveren.child.school.CdxinjinwenjingSchool;
import cn.com.ralveren.child.school.CdxinjinyixiaoSchool;
import cn.com.ralveren.child.school.CdxinjinyixiaodemoSchool;
import cn.com.ralveren.child.school.DemoSchool;
import cn.com.ralveren.child.school.School;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.HashMap;
import java.util.Map;

public class ChildApplication extends Application {

	/**
	 * Keys are the accepted manifest values; the map is filled once, when the class loads.
	 */
	private static final Map<String, School> schoolMap = new HashMap<String, School>();

	static {
		schoolMap.put("cdxinjinyixiao", new CdxinjinyixiaoSchool());
		schoolMap.put("cdxinjinyixiaodemo", new CdxinjinyixiaodemoSchool());
		schoolMap.put("cdxinjinwenjing", new CdxinjinwenjingSchool());
		schoolMap.put("demo", new DemoSchool());
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		try {
			ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(),
					PackageManager.GET_META_DATA);
			// With no meta-data in the manifest, metaData is null and this call throws, which the
			// catch turns into the demo school.
			String school = appInfo.metaData.getString("school");
			// A null school value is simply not a key, so it also falls through to demo.
			if (schoolMap.containsKey(school)) {
				MainActivity.school = schoolMap.get(school);
			} else {
				MainActivity.school = schoolMap.get("demo");
			}
		} catch (Exception e) {
			MainActivity.school = schoolMap.get("demo");
		}
		MainActivity.URL = MainActivity.school.getUrl();
		MainActivity.URL_REST = MainActivity.school.getRestUrl();
		MainActivity.URL_FILE = MainActivity.school.getFileUrl();
		// One placeholder covers the stub, loading, empty-URI and failure states; power-of-two
		// subsampling and RGB_565 (2 bytes per pixel instead of 4) keep decoded bitmaps small.
		DisplayImageOptions.Builder displayImageOptionsBuilder = new DisplayImageOptions.Builder();
		displayImageOptionsBuilder.showStubImage(R.drawable.placeholder);
		displayImageOptionsBuilder.showImageOnLoading(R.drawable.placeholder);
		displayImageOptionsBuilder.showImageForEmptyUri(R.drawable.placeholder);
		displayImageOptionsBuilder.showImageOnFail(R.drawable.placeholder);
		displayImageOptionsBuilder.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2);
		displayImageOptionsBuilder.bitmapConfig(Bitmap.Config.RGB_565);
		displayImageOptionsBuilder.considerExifParams(true);
		displayImageOptionsBuilder.cacheInMemory(true);
		displayImageOptionsBuilder.cacheOnDisc(true);
		displayImageOptionsBuilder.resetViewBeforeLoading();
		ImageLoaderConfiguration.Builder imageLoaderConfigurationBuilder = new ImageLoaderConfiguration.Builder(this);
		imageLoaderConfigurationBuilder.defaultDisplayImageOptions(displayImageOptionsBuilder.build());
		// Decoded images are kept in the memory and disk caches at no more than 800 by 800, with
		// no extra bitmap processing for the disk copy.
		imageLoaderConfigurationBuilder.memoryCacheExtraOptions(800, 800);
		imageLoaderConfigurationBuilder.diskCacheExtraOptions(800, 800, null);
		// Must run before any displayImage call, such as those in Helper.
		ImageLoader.getInstance().init(imageLoaderConfigurationBuilder.build());
	}
}
