/*
 * Lets the user collect recipient email addresses and send a message announcing the shared items,
 * listed by name. onCreate reads the "names", "types", "url" and "password" extras, builds the
 * plain-text body shown in contentTV, and adds an auto-complete input row as the list footer.
 * afterTextChanged and autoAddEmails expand typed text against a fixed table of domain endings. An
 * address joins the LinkEmailAdapter from a dropdown pick or the Enter key, after a duplicate
 * check and a format check. Send turns the body into HTML with assemblyContent and passes it with
 * the address array to a new SendEmailOperate; onResponse forwards server replies to it, and
 * doFinish lets it close the screen.
 */
package com.galnovik.android.melridex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.activity.base.BaseHttpActivity;
import com.galnovik.android.melridex.adapter.AutoTextViewAdapter;
import com.galnovik.android.melridex.adapter.LinkEmailAdapter;
import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.interf.FinishCallback;
import com.galnovik.android.melridex.operate.SendEmailOperate;
import com.galnovik.android.melridex.util.Utils;
import com.galnovik.android.melridex.widget.WaitDialog;
import com.melridex.client.exception.MelridexServerException;

import java.util.ArrayList;
import java.util.List;

public class LinkEmailActivity extends BaseHttpActivity implements View.OnClickListener, TextWatcher,FinishCallback {
    /**
     * Holds the accepted recipients; getPosition on it decides duplicates, and its data becomes
     * the "emails" array at send time.
     */
    LinkEmailAdapter adapter;
    private ListView listView;
    /**
     * Plain-text body built once in onCreate; newlines become HTML breaks only in assemblyContent.
     */
    String content;
    String url;
    String password;
    private AutoCompleteTextView autoview;
    private AutoTextViewAdapter autoAdapter;

    private WaitDialog waitDialog;
    /**
     * Created anew on each send and null until the first one, which is why onResponse checks it.
     */
    SendEmailOperate operate;
    /**
     * Domain endings offered as completions, added to the suggestion list in this order.
     */
    private final static String[] emailSuffix = { "@qq.com", "@163.com",
            "@126.com", "@gmail.com", "@sina.com", "@hotmail.com", "@yahoo.cn",
            "@sohu.com", "@foxmail.com", "@139.com", "@yeah.net", "@vip.qq.com", "@vip.sina.com" };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lw_activity_link_to_email);
         waitDialog = new WaitDialog(this);
        Intent it = getIntent();
        String[] names = it.getStringArrayExtra("names");
        String[] types = it.getStringArrayExtra("types");
        url = it.getStringExtra("url");
        password = it.getStringExtra("password");
        View addView = getLayoutInflater().inflate(R.layout.lw_edit_text, null);
        autoview = (AutoCompleteTextView) addView.findViewById(R.id.lw_edittext);
         autoview.setDropDownBackgroundResource(R.drawable.lw_mail_scroll_bg);
        autoAdapter=new AutoTextViewAdapter(this);
        autoview.setAdapter(autoAdapter);
        // The widget's own filtering starts at two characters, but afterTextChanged forces the
        // dropdown open on every edit regardless.
        autoview.setThreshold(2);
        autoview.addTextChangedListener(this);
        autoview.setFocusable(true); 
        autoview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			String autoemail=((TextView) view).getText().toString();
			autoemail = autoemail.trim();
            // The duplicate test runs before the format test, so a repeated address always gets
            // the "already added" message.
            if (adapter.getPosition(autoemail) >= 0) {
                Utils.MessageBox(LinkEmailActivity.this, "联系人已添加");
            } else if (!Utils.isEmail(autoemail)) {
                Utils.MessageBox(LinkEmailActivity.this, "请输入正确的email格式");
            } else {
                adapter.add(autoemail);
                //每次输入框都会刷新列表
                autoview.setText("");
                // setText("") runs afterTextChanged synchronously, which reopens an empty
                // dropdown; the clear and dismiss that follow leave it closed.
                autoAdapter.mList.clear();
                autoview.dismissDropDown();
            }
		}});
        findViewById(R.id.send_share).setOnClickListener(this);
        autoview.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only Enter is consumed; returning false for other keys lets the field handle
                // normal typing.
                if (keyCode == KeyEvent.KEYCODE_ENTER) { // 当回车时
                    String text = ((EditText) v).getText().toString();
                    text = text.trim();
                    // Blank input after trimming is swallowed with no message.
                    if (text == null || "".equals(text)) {
                        return true;
                    }
                    if (adapter.getPosition(text) >= 0) {
                        Utils.MessageBox(LinkEmailActivity.this, "联系人已添加");
                    } else if (!Utils.isEmail(text)) {
                        Utils.MessageBox(LinkEmailActivity.this, "请输入正确的email格式");
                    } else {
                        adapter.add(text);
                        //每次输入框都会刷新列表
                        autoview.setText("");
                        autoview.dismissDropDown();
                    }
                } else {
                    return false;
                }

                return true;
            }
        });
        listView = (ListView) findViewById(R.id.emailList);
        // The input row is a list footer, so it always sits below the last added address.
        listView.addFooterView(addView);
        TextView contentTV = (TextView) findViewById(R.id.contentTV);
        contentTV.setText("");

        List<String> listViewData = new ArrayList<String>();
        adapter = new LinkEmailAdapter(this, listViewData);
        listView.setAdapter(adapter);
        content = this.getResources().getString(R.string.lw_link_email_content);
        // Format arguments are the user name, the app name and the item count; names and types are
        // parallel arrays, so types must be at least as long as names.
        content = String.format(content, MelridexContext.mDevice.getUserName(), getResources().getString(R.string.app_name), String.valueOf(names.length));
        for (int i = 0; i < names.length; i++) {
            String name = names[i];
            // Each item adds one bulleted line, and type "1" adds a folder marker; two names give
            // two lines under the header.
            if (types[i].equals("1")) {
                content =new StringBuilder( content).append("   •  ").append(name).append("(文件夹)\n").toString();
            } else {
                content = new StringBuilder(content).append("   •  ").append(name).append("\n").toString();
            }
        }
        contentTV.setText(content);
    }

    /**
     * Turns newlines into <br>, then appends the download link with url as both target and visible
     * text, a password block only when password is non-null, and the quoted friend message; the
     * parameters shadow the fields of the same names.
     */
    public String assemblyContent(String password, String url, String content, String message)
    {
        String strmail =  content.replace("\n", "<br>");
        StringBuffer strcontent = new StringBuffer(strmail);
        strcontent.append("<br>");
        strcontent.append("文件下载地址：");
        strcontent.append("<a href='");
        strcontent.append(url);
        strcontent.append("' target=\"_blank\">");
        strcontent.append(url);
        strcontent.append("</a><br><br>");
        if (password != null) {
            strcontent.append("<br/>密码是:");
            strcontent.append(password);
            strcontent.append("<br/>");
        }
        strcontent.append("好友附言：“");
        strcontent.append(message);
        strcontent.append("”");
        return strcontent.toString();
    }
    /**
    *input:初始输入内容
    **/
   private void autoAddEmails(String input){
       if(input.length()>0){
           for (int i = 0; i < emailSuffix.length; i++) {
               String autoemail = null;
               if(input.contains("@"))
               {
                   //如果当前输入的有@，截取@后剩下部分
                   String temp=input.substring(input.indexOf("@")+1, input.length());

                   if (emailSuffix[i].contains(temp)) {
                       autoemail = String.valueOf(input.substring(0, input.indexOf("@"))) + emailSuffix[i];
                       autoAdapter.mList.add(autoemail);
                   }
               }else
               {
                   autoemail = String.valueOf(input) + emailSuffix[i];
                   autoAdapter.mList.add(autoemail);
               }
           }
       }
   }
    @Override
    public void initMHandler() {
        
    }

    @Override
    public void onResponse(int method, Bundle bundle, boolean result, String msg, Object extra, MelridexServerException exception) {
        // Responses before the first send have no operation to receive them and are dropped.
        if(operate!=null){
            operate.onResponse(method, bundle, result, msg, extra, exception);
            
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.send_share:
            // With no recipients the send button does nothing.
            if (adapter.getCount() > 0) {
                String message = ((EditText)findViewById(R.id.etMessage)).getText().toString();
                String mailcontent = assemblyContent(password, url, content, message);
                operate =new SendEmailOperate(this,this);
                Bundle bundle = new Bundle();
                bundle.putString("content", mailcontent);
                String[] emails = new String[adapter.getDatas().size()];
                bundle.putStringArray("emails", adapter.getDatas().toArray(emails));
                operate.execute(bundle);
            }
            break;
        
        default:
            break;
        }
        
    }
    
    
    
    /**
    *after input changed,reload auto view
    **/
    public void afterTextChanged(Editable s) {
        // Rebuilds suggestions from scratch on each edit: clear, regenerate, notify the adapter,
        // then force the dropdown open even when the list is empty.
        String input=s.toString();
        autoAdapter.mList.clear();
        autoAddEmails(input);
        autoAdapter.notifyDataSetChanged();
        autoview.showDropDown();
    }
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
        
    }
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        
    }
	@Override
	public void doFinish() {
		// Reached through FinishCallback from SendEmailOperate; closes this activity.
		super.finish();
	}

}
