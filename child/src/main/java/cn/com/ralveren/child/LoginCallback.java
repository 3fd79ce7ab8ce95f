/*
 * Declares two no-argument callbacks that implementers receive, one per login state.
 */
package cn.com.ralveren.child;

public interface LoginCallback {

	public void logined();
	
	public void unlogin();
}
