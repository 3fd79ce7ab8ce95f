// Stand-in for the ShareSDK social-sharing client: a platform that keeps the texts shared to it
// (getShared) and reports each share as complete; nothing leaves the device.
package cn.sharesdk.framework;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class Platform {

	public static final int ACTION_SHARE = 9;

	public static class ShareParams {
		public String text;
	}

	private final List<String> shared = new ArrayList<String>();

	private PlatformActionListener listener;

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	/**
	 * Stores the text and calls onComplete at once with an empty map, unlike ShareSDK, which posts
	 * over the network and may report onError or onCancel.
	 */
	public void share(ShareParams params) {
		shared.add(params.text);
		if (listener != null) {
			listener.onComplete(this, ACTION_SHARE, new HashMap<String, Object>());
		}
	}

	public List<String> getShared() {
		return shared;
	}
}
