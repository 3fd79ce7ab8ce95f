// Stand-in for the ShareSDK social-sharing client: the TencentWeibo platform (see framework.Platform).
package cn.sharesdk.tencent.weibo;

import cn.sharesdk.framework.Platform;

public class TencentWeibo extends Platform {

	public static final String NAME = "TencentWeibo";

	public static final TencentWeibo INSTANCE = new TencentWeibo();

	public static class ShareParams extends Platform.ShareParams {
	}
}
