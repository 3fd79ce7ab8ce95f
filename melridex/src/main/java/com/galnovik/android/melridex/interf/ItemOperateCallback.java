/*
 * Declares callbacks, on top of those inherited from BaseOperate, taking an id and result, an id
 * array, a sync flag and a show flag.
 */
package com.galnovik.android.melridex.interf;

public interface ItemOperateCallback extends BaseOperate {
	public void updateRemote(int id, int result);

	public void updateLocation(Integer[] id);

	public void changeSycnStatus(final boolean isSycn);

	public void loadDefaultTip(boolean show);
}
