/*
 * Checks an old, new and confirmation password on the client, then sends a change request through
 * a reused ModifyPasswordRunnable. The context routes the reply back into onResponse. The context
 * must implement OperationListener and must be an Activity, since a successful change finishes it.
 */
package com.galnovik.android.melridex.operate.setting;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.http.base.OperationListener;
import com.galnovik.android.melridex.runnables.setting.ModifyPasswordRunnable;
import com.galnovik.android.melridex.util.Utils;
import com.melridex.client.MelridexAPI;
import com.melridex.client.exception.MelridexServerException;

public class ModifyPasswordOperate {
    
    Context cxt;
    
    ModifyPasswordRunnable runnable;
    
    public ModifyPasswordOperate(Context cxt) {
        this.cxt = cxt;
    }
    
    /**
     * Returns false only when Utils.hasNoNet reports no network; modify then does nothing and
     * shows no message.
     */
    public boolean check() {
        if (Utils.hasNoNet(cxt)) {
            return false;
        }
        return true;
    }
    
    public void modify(String olderPwd,String newPwd,String confirmNewPwd) {
        if(check()){
            
            if("".equalsIgnoreCase(olderPwd)){
            	Utils.MessageBox(cxt, "当前密码不能为空");
            	return;
            }
            if("".equalsIgnoreCase(newPwd)){
            	Utils.MessageBox(cxt, "新密码不能为空");
            	return;
            }
            if("".equalsIgnoreCase(confirmNewPwd)){
            	Utils.MessageBox(cxt, "确认密码不能为空");
            	return;
            }
            // Checks run in order and stop at the first failure: each field empty, then any length
            // outside 5 to 20 inclusive, then a mismatch. The new and confirmation passwords are
            // compared ignoring case, so "abcde" and "ABCDE" pass. Only the old and new passwords
            // are sent.
            if(olderPwd.length()<5 || olderPwd.length()>20
            		|| newPwd.length()<5 || newPwd.length()>20
            		|| confirmNewPwd.length()<5 || confirmNewPwd.length()>20){
            	Utils.MessageBox(cxt, "密码必须大于等于5位，小于等于20位数字、字符组合");
            }
            else if(!newPwd.equalsIgnoreCase(confirmNewPwd)){
            	Utils.MessageBox(cxt, "确认密码必须相等");
            }
            else{
            	Bundle param = new Bundle();
            	param.putString("olderPwd", olderPwd);
            	param.putString("newPwd", newPwd);
            	
            	// The runnable is built once with the context as listener; later calls only swap
            	// in the new parameters.
            	if(runnable==null){
            	    runnable = new ModifyPasswordRunnable(param, (OperationListener)cxt);
                } else {
                    runnable.setData(param);
                }
            	
                MelridexContext.application.request(runnable);
            }
        }
    }
    
    public void onResponse(int id, Bundle param, boolean isSucc, String msg, Object obj, MelridexServerException e){
    	if(isSucc==true){
    		if(obj == null){
    			Utils.MessageBox(cxt, "密码修改失败");
    		}else{
    			MelridexAPI.Result _result = (MelridexAPI.Result)obj;
    			// Codes 1 and 2 show an error and keep the activity open. Any other code counts as
    			// success, shows the success message and finishes the activity.
    			if(_result.code==1){
    				Utils.MessageBox(cxt, "原始密码不正确");
    				return;
    			}
    			if(_result.code==2){
    				Utils.MessageBox(cxt, "密码必须大于等于5位，小于等于20位数字、字符组合");
    				return;
    			}
    			Utils.MessageBox(cxt, "密码修改成功");
    			((Activity) cxt).finish();
    		}
    	}else{
    		Utils.MessageBox(cxt, "密码修改失败");
    	}
    }
}
