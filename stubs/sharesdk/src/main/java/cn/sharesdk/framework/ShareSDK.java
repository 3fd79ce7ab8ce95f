// Stand-in for the ShareSDK social-sharing client (cn.sharesdk): only the members the cloud app calls.
// It reaches no social network: each platform keeps what it was asked to share.
package cn.sharesdk.framework;

import android.content.Context;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.weibo.TencentWeibo;

public class ShareSDK {

	public static void initSDK(Context context) {
	}

	public static void stopSDK(Context context) {
	}

	public static Platform getPlatform(Context context, String name) {
		if (SinaWeibo.NAME.equals(name)) {
			return SinaWeibo.INSTANCE;
		}
		// Any other name gives null here, while ShareSDK serves many more platforms.
		return TencentWeibo.NAME.equals(name) ? TencentWeibo.INSTANCE : null;
	}
}
