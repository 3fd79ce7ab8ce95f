/*
 * Screen for entering a server address, checking it, and storing it both in the saved address set
 * and as the default address, in the preferences file LoginActivity reads. The clear button shows
 * or hides according to whether the field holds non-blank text. The head bar's right item calls
 * save, which picks a storage path by SDK level, because string sets in SharedPreferences exist
 * only from API 11. The activity finishes only when the commit succeeds.
 */
package com.galnovik.android.melridex.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.common.MelridexConstants;
import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.components.SharedPreferencesHandler;
import com.galnovik.android.melridex.util.Utils;
import com.galnovik.android.melridex.widget.HeadBar;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoginAddSeerverActivity extends Activity implements
        View.OnClickListener, TextWatcher {
    private HeadBar headBar;
    private View clearBtn;
    private EditText text;
    private SharedPreferences prefs;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lw_activity_login_add_servers);

        headBar = (HeadBar) findViewById(R.id.lw_headbar);
        text = (EditText) findViewById(R.id.addserver_edt);
        clearBtn = findViewById(R.id.clear_btn);
        // Shown at start even when the field is empty; afterTextChanged corrects it on the first
        // edit.
        clearBtn.setVisibility(View.VISIBLE);
        
        text.setSelection(text.getText().toString().length());
        text.requestFocus();
        headBar.getRightItem().setOnClickListener(this);
        text.addTextChangedListener(this);
        clearBtn.setOnClickListener(this);
    }

    /**
     * 保存输入的服务器地址，并且添加到服务器列表中；或清空输入框。
     * @param v 
     * */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == headBar.getRightItem().getId()) {
            if (save()) {
                finish();
            }
            
        } else if (id == clearBtn.getId()) {
            // setText(null) already runs afterTextChanged, which hides the button; the explicit
            // hide gives the same result.
            text.setText(null);
            clearBtn.setVisibility(View.GONE);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
       
    }

    @Override
    public void afterTextChanged(Editable s) {
        String content = s.toString().trim();
        int vis = View.GONE;
        // Text of only spaces counts as empty, so the button hides.
        if (content.length() > 0) {
            vis = View.VISIBLE;
        }
        clearBtn.setVisibility(vis);
    }

    /**
     * 将验证过的服务器地址，存入sharedPreferences
     * @return 保存是否成功
     */
    @SuppressLint("CommitPrefEdits")
    private boolean save() {
        boolean success = false;
        String content = text.getText().toString().trim();
        // On a failed check nothing is written and the screen stays open.
        if (!verification(content)) {
            Utils.MessageBox(this, "服务器地址不正确！");
            return success;
        }
        if(prefs == null){
            prefs = getSharedPreferences( MelridexConstants.prefs_serveraddr,
                    Activity.MODE_PRIVATE);
        }
        if (MelridexContext.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            success = saveApi10(content);
        } else {
            success = saveApi11(content);
        }
        if(!success){
            Utils.MessageBox(this, "保存失败！");
        }
        return success;
    }
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private boolean saveApi11(String content){
        // The new LinkedHashSet is the fallback when no set is stored; adding an address already
        // present leaves the set unchanged.
        Set<String> addressSets =  prefs.getStringSet(
                "ServerAddress", new LinkedHashSet<String>());
        addressSets.add(content);
        SharedPreferences.Editor edt=prefs.edit();
        edt.putStringSet("ServerAddress", addressSets);
        // The new address becomes the default that LoginActivity.iniDefaultData loads next time.
        edt.putString("default_ServerAddress", content);
        return edt.commit();
    }
    @SuppressLint("CommitPrefEdits")
    private boolean saveApi10(String content){
        // Older platforms go through SharedPreferencesHandler under the same "ServerAddress" key,
        // and a single commit covers both the set and the default.
        Set<String> addressSets =  SharedPreferencesHandler.getStringSet(
                prefs, "ServerAddress", new LinkedHashSet<String>());
        addressSets.add(content);
        SharedPreferences.Editor edt=prefs.edit();
        edt.putString("default_ServerAddress", content);
        return SharedPreferencesHandler.putStringSet(edt, "ServerAddress",
                addressSets).commit();
    }
    private boolean verification(String url) {
        boolean result = true;
        if (url == null 
                || "http://".equals(url) 
                || "https://".equals(url)) {
           return false;
        }
        // 验证服务器地址的合法性
       String RegEx_Host = "(http|https)://[0-9A-Za-z:/_#?=.&%~-]*";
       Pattern pattern = Pattern.compile(RegEx_Host);
       Matcher matcher = pattern.matcher(url);
       result = matcher.matches();
       return result;
    }
    
}
