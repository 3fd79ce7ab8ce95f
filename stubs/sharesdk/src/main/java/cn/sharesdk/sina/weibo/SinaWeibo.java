// Stand-in for the ShareSDK social-sharing client: the SinaWeibo platform (see framework.Platform).
package cn.sharesdk.sina.weibo;

import cn.sharesdk.framework.Platform;

public class SinaWeibo extends Platform {

	public static final String NAME = "SinaWeibo";

	public static final SinaWeibo INSTANCE = new SinaWeibo();

	public static class ShareParams extends Platform.ShareParams {
	}
}
