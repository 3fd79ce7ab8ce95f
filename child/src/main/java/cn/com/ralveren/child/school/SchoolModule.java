/*
 * Built by one of two constructors and never changed afterwards, since the class has no setters.
 * The URL constructor leaves the fragment null, so getFragment returns null for a module that
 * opens the website.
 */
package cn.com.ralveren.child.school;

import cn.com.ralveren.child.RefreshableFragment;

/**
 * One button of the side menu: its icon, its text (also used as the button id) and the screen it
 * opens. A module built with a URL has no fragment and opens the school website instead.
 */
public class SchoolModule {

	private int icon;

	private int text;

	private RefreshableFragment fragment;

	private String url;

	public SchoolModule(int icon, int text, RefreshableFragment fragment) {
		this.icon = icon;
		this.text = text;
		this.fragment = fragment;
	}

	public SchoolModule(int icon, int text, String url) {
		this.icon = icon;
		this.text = text;
		this.url = url;
	}

	public int getIcon() {
		return icon;
	}

	public int getText() {
		return text;
	}

	public RefreshableFragment getFragment() {
		return fragment;
	}
}
