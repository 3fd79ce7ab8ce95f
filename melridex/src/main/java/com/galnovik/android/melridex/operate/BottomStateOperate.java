/*
 * Enables or disables the five buttons in the bottom toolbar view, got from getBottomTools,
 * according to how many items are selected and how many of them are folders.
 */
package com.galnovik.android.melridex.operate;

import android.content.Context;

import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.interf.ListOperateCallback;
import com.galnovik.android.melridex.operate.parent.OperateBase;

/**
 * 控制底层按钮图标显示状态
 */
public class BottomStateOperate extends OperateBase {
	public BottomStateOperate(Context cxt,ListOperateCallback callback) {
		this.cxt =cxt;
		this.callback = callback;
	}

	/**
	 * 设置下面按钮不可用
	 */
	public void setBottomUnavailable() {
		// Each button is looked up again in the toolbar view, so all five ids must exist in it, or
		// findViewById returns null and the call throws.
		getBottomTools().findViewById(R.id.btnBottomDelete)
				.setEnabled(false);
		getBottomTools().findViewById(R.id.btnBottomDownload)
				.setEnabled(false);
		getBottomTools().findViewById(R.id.btnBottomRename)
				.setEnabled(false);
		getBottomTools()
				.findViewById(R.id.btnBottomMove).setEnabled(false);
		getBottomTools()
				.findViewById(R.id.btnBottomLink).setEnabled(false);
	}

	/**
	 * 设置下面按钮可用
	 * 
	 * @param count
	 * @param selectFileCount
	 * @param selectFolderCount
	 */
	public void setBottomavailable(int count, int selectFileCount,
			int selectFolderCount) {
		// With one selection all five buttons are on. With zero all are off. With several, all are
		// on except rename, which needs exactly one item.
		if (count == 1) {
			getBottomTools().findViewById(R.id.btnBottomDelete)
					.setEnabled(true);
			getBottomTools().findViewById(R.id.btnBottomDownload)
					.setEnabled(true);
			getBottomTools().findViewById(R.id.btnBottomRename)
					.setEnabled(true);
			getBottomTools()
					.findViewById(R.id.btnBottomMove).setEnabled(true);
			getBottomTools()
					.findViewById(R.id.btnBottomLink).setEnabled(true);
		} else if (count == 0) {
			setBottomUnavailable();
		} else {
			getBottomTools().findViewById(R.id.btnBottomDelete)
					.setEnabled(true);
			getBottomTools().findViewById(R.id.btnBottomDownload)
					.setEnabled(true);
			getBottomTools().findViewById(R.id.btnBottomRename)
					.setEnabled(false);
			getBottomTools()
					.findViewById(R.id.btnBottomMove).setEnabled(true);
			getBottomTools()
					.findViewById(R.id.btnBottomLink).setEnabled(true);
		}
		// 选择全部文件夹时下载不可点击
		if (selectFolderCount == count) {
			// This runs after the branches and overrides them. For example, count 3 with 3 folders
			// turns download off, while 3 with 2 folders leaves it on. At count 0 download is
			// already off.
			getBottomTools().findViewById(R.id.btnBottomDownload)
					.setEnabled(false);
		}
	}
}
