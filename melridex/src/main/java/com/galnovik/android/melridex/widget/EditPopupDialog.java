/*
 * Input dialog on the create-folder layout. The constructors store the title and hint strings. The
 * overridden init binds the views, applies those strings and attaches a watcher. After every edit
 * the watcher calls enable with whether the field holds any text. enable has an empty body here,
 * so it has an effect only when overridden.
 */
package com.galnovik.android.melridex.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.widget.dialogs.CustomDialog;

public class EditPopupDialog extends CustomDialog {

	EditText editView;
	View btnOk;// 确定按钮
	View btnCancel;// 取消按钮
	TextView title;
	TextView hint;
	View view;

	public EditPopupDialog(Context cxt, String title, String hint) {
		// The hint string is used both as the label text and as the edit field's placeholder.
		super(cxt, R.style.lw_LightDialog, R.layout.lw_popup_create_new_fold);
		this.cxt = cxt;
		this.bodyString = hint;
		this.titleString = title;
	}

	Context cxt;

	public EditPopupDialog(Context cxt) {
		super(cxt, R.style.lw_LightDialog, R.layout.lw_popup_create_new_fold);
		this.cxt = cxt;
		this.bodyString = null;
		this.titleString = null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	protected void init(String t, String c) {
		setCancelListen();
		btnOk = findViewById(R.id.lw_btn_ok);
		btnCancel = findViewById(R.id.lw_btn_quit);
		editView = (EditText) findViewById(R.id.lw_textFileName);
		title = (TextView) findViewById(R.id.lw_pop_title);
		hint = (TextView) findViewById(R.id.lw_textViewHint);
		if (t != null) {
			title.setText(t);
		}
		if (c != null) {
			hint.setText(c);
			editView.setHint(c);
		}

		editView.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				String data = editView.getText().toString();
				// Typing "a" calls enable(true), and deleting it again calls enable(false);
				// whitespace counts as text.
				if ("".equals(data)) {
					enable(false);
				} else {
					enable(true);
				}

			}
		});
	}

	@SuppressLint("ResourceAsColor")
	public void enable(Boolean enable) {
	}

	public String getText() {
		return editView.getText().toString();
	}

}
