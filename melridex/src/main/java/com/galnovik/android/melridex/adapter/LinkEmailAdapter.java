/*
 * Keeps the very list handed to ArrayAdapter, so getDatas reflects every add or remove made
 * through the adapter.
 */
package com.galnovik.android.melridex.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Recipients of a link e-mail, one address a row. add() writes into the list given here, which
 * getDatas returns.
 */
public class LinkEmailAdapter extends ArrayAdapter<String> {

	private List<String> datas;

	public LinkEmailAdapter(Context cxt, List<String> datas) {
		// simple_list_item_1 shows each address as plain text.
		super(cxt, android.R.layout.simple_list_item_1, datas);
		this.datas = datas;
	}

	public List<String> getDatas() {
		return datas;
	}

}
