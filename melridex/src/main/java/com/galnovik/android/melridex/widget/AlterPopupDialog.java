/*
 * Message dialog built on the create-folder popup layout. It hides the text field, shows the hint
 * view as the message body, and picks a one- or two-button footer. The OK button only hides the
 * dialog; any cancel handling is left to setCancelListen.
 */
package com.galnovik.android.melridex.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galnovik.android.melridex.R;

@SuppressLint("CutPasteId")
public class AlterPopupDialog extends PopupDialog {

	TextView hint;
	TextView title;
	EditText editView;
	/**
	 * Only the value of BtnOK selects the single-button footer; any other value, including
	 * BtnOKCacel, takes the two-button branch.
	 */
	public static int BtnOKCacel = 1;
	public static int BtnOK = 2;

	View btnOk;// 确定按钮
	View btnCancel;// 取消按钮

	public AlterPopupDialog(Context cxt, String title, String body, int buttons) {
		super(cxt, R.layout.lw_popup_create_new_fold);
		this.cxt = cxt;
		init(title, body, buttons);
	}

	public AlterPopupDialog(Context cxt, String title, String body) {
		super(cxt, R.layout.lw_popup_create_new_fold);
		this.cxt = cxt;
		init(title, body, BtnOKCacel);
	}

	public AlterPopupDialog(Context cxt) {
		super(cxt, R.layout.lw_popup_create_new_fold);
		this.cxt = cxt;
		init(null, null, BtnOKCacel);
	}

	private void init(String t, String c, int buttons) {
		if (buttons == BtnOK) {
			btnOk = findViewById(R.id.lw_btn_ok2);
			// 8 is View.GONE and 0 is View.VISIBLE, so exactly one footer is shown.
			findViewById(R.id.lw_bottom_2btn_layout).setVisibility(8);
			findViewById(R.id.lw_bottom_1btn_layout).setVisibility(0);
		} else {
			btnOk = findViewById(R.id.lw_btn_ok);
			btnCancel = findViewById(R.id.lw_btn_quit);
			findViewById(R.id.lw_bottom_2btn_layout).setVisibility(0);
			findViewById(R.id.lw_bottom_1btn_layout).setVisibility(8);
		}
		setCancelListen();
		editView = (EditText) findViewById(R.id.lw_textFileName);
		editView.setVisibility(View.GONE);
		hint = (TextView) findViewById(R.id.lw_textViewHint);
		hint.setVisibility(View.VISIBLE);
		title = (TextView) findViewById(R.id.lw_pop_title);
		if (t != null) {
			title.setText(t);
		}
		if (c != null) {
			hint.setText(c);
		}
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlterPopupDialog.this.hide();
			}
		});

	}

	/**
	 * The edit field is set to GONE in init, so the user cannot type anything this dialog would
	 * return here.
	 */
	public String getText() {
		return editView.getText().toString();
	}

	public TextView getHint() {
		return hint;
	}

	/**
	 * Replaces only the stored reference; the view shown in the dialog is not changed.
	 */
	public void setHint(TextView hint) {
		this.hint = hint;
	}

}
