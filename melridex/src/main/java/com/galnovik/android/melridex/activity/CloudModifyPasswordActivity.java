/*
 * Lets the user change the account password. The submit button reads the current, new and confirm
 * fields and passes them to a ModifyPasswordOperate. Replies with request id 65 are routed back to
 * that same operate through onResponse.
 */
package com.galnovik.android.melridex.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.activity.base.BaseHttpActivity;
import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.interf.BaseOperate;
import com.galnovik.android.melridex.operate.setting.ModifyPasswordOperate;
import com.melridex.client.exception.MelridexServerException;

public class CloudModifyPasswordActivity extends BaseHttpActivity implements View.OnClickListener, BaseOperate{
   
    ModifyPasswordOperate modifyPasswordOperate;
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Sets the inherited mApplication from the shared MelridexContext before the layout is
		// inflated.
		mApplication = MelridexContext.application;
		setContentView(R.layout.lw_setting_mod_password);
		findViewById(R.id.btn_feedback).setOnClickListener(this);
	}

    @Override
    public void initMHandler() {
		
	}
	
	@Override
	public void refresh() {
		
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_feedback) {
			EditText olderPwdEditText = (EditText) findViewById(R.id.current_psw);
			EditText newPwdEditText = (EditText) findViewById(R.id.new_psw);
			EditText confirmNewPwdEditText = (EditText) findViewById(R.id.confirm_new_psw);
            // The operate is created on the first click and reused after that, and onResponse
            // forwards id 65 to this same instance.
            if (modifyPasswordOperate == null) {
                modifyPasswordOperate = new ModifyPasswordOperate(this);
            }
            modifyPasswordOperate.modify(olderPwdEditText.getText().toString(), newPwdEditText.getText().toString(), confirmNewPwdEditText.getText().toString());
			
		}

	}
	@Override
	public void onResponse(int reqId, Bundle bundle, boolean success,
			String content, Object responseTransfer,
			MelridexServerException exception) {
		// Only id 65 is forwarded, and all other ids are ignored.
		switch (reqId) {
		case 65:
			modifyPasswordOperate.onResponse(reqId, bundle, success, content, responseTransfer, exception);
			break;
		default:
			break;
		}
	}

}
