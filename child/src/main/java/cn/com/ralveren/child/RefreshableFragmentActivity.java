/*
 * Empty abstract layer that inherits RefreshableActivity's behaviour unchanged.
 */
package cn.com.ralveren.child;

public abstract class RefreshableFragmentActivity extends RefreshableActivity {

}
