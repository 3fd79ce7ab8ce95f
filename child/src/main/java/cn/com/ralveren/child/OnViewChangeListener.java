package cn.com.ralveren.child;

/**
 * 子项改变时的监听接口
 */
public interface OnViewChangeListener {
	
	/**
	 * 每次滑动到新的子项的时候，调用OnViewChange()方法。
	 */
	public void OnViewChange(int position);
}
