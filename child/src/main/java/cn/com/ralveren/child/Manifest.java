/*
 * Permission name that senders of the app's quit and login broadcasts must hold.
 */
package cn.com.ralveren.child;

public final class Manifest
{
	public static final class permission
	{
		public static final String JPUSH_MESSAGE="cn.com.ralveren.child.permission.JPUSH_MESSAGE";
	}
}
