/*
 * Creates a share link for the selected files and delivers it through the channel picked in a
 * popup: SMS, clipboard, email, the system chooser, a Weibo share screen or a QR code.
 * initSharePopup must run before show or any click, because it builds both the popup and the wait
 * dialog that onClick uses. setDetails must supply the files before an option is clicked. A click
 * records the channel as an action code, createShare puts the file names, parent path and code
 * into a bundle for a CreateLinkRunnable queued on the application, and onResponse dispatches on
 * the same codes to the matching delivery method.
 */
package com.galnovik.android.melridex.operate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.activity.LinkEmailActivity;
import com.galnovik.android.melridex.activity.ShareWeiboActivity;
import com.galnovik.android.melridex.http.base.OperationListener;
import com.galnovik.android.melridex.interf.ListOperateCallback;
import com.galnovik.android.melridex.model.Details;
import com.galnovik.android.melridex.runnables.CreateLinkRunnable;
import com.galnovik.android.melridex.util.MyClipboardManager;
import com.galnovik.android.melridex.util.ThumbnailUtil;
import com.galnovik.android.melridex.util.Utils;
import com.galnovik.android.melridex.widget.PopupDialog;
import com.galnovik.android.melridex.widget.WaitDialog;
import com.melridex.client.MelridexAPI.MelridexLink;
import com.melridex.client.exception.MelridexServerException;

import java.io.File;
import java.util.List;

/**
 * 共享链接操作类
 */
public class LinkOperate extends AbstractListOperate implements View.OnClickListener {
    /**
     * Popup of share channels; it is built in initSharePopup, shown by show and hidden at the
     * start of each click.
     */
    PopupDialog sharePopupWindow;
    View shareView;
    /**
     * Files to share, set through setDetails; createShare reads them on every click.
     */
    List<Details> listsDetails;
    /**
     * File names and type codes from the last createShare call, in list order; the delivery
     * methods and the email screen read them after the link comes back.
     */
    String[] names;
    String[] types;
    /**
     * Shown while a link is requested; it is dismissed when offline, by otherShare, and at the end
     * of onResponse.
     */
    WaitDialog waitDialog;

    public LinkOperate(Context cxt, ListOperateCallback callback) {
        this.cxt = cxt;
        this.callback = (ListOperateCallback) cxt;
    }

    /**
     * 处理分享PopView
     * 
     * @return
     */
    public PopupWindow initSharePopup() {
        // Every view id registered below routes its clicks to onClick on this object.
        sharePopupWindow = new PopupDialog(getCxt(), R.layout.lw_popup_link);
        sharePopupWindow.setAutoHide();
        shareView = sharePopupWindow.getView();
        View shareSms = shareView.findViewById(R.id.share_sms);
        shareSms.setOnClickListener(this);

        View shareCopyUrl = shareView.findViewById(R.id.share_copy_url);
        shareCopyUrl.setOnClickListener(this);

        View shareEmail = shareView.findViewById(R.id.share_email);
        shareEmail.setOnClickListener(this);

        View shareOther = shareView.findViewById(R.id.share_other);
        shareOther.setOnClickListener(this);

        View sinaWeiboShare = shareView.findViewById(R.id.share_sinaweibo);
        sinaWeiboShare.setOnClickListener(this);

        View tengxunWeiboShare = shareView.findViewById(R.id.share_tengxunweibo);
        tengxunWeiboShare.setOnClickListener(this);
        
        View qrcodeShare = shareView.findViewById(R.id.qrcode);
        qrcodeShare.setOnClickListener(this);
        
        waitDialog = new WaitDialog(cxt);
        return sharePopupWindow;

    }
    
    public void show() {
        sharePopupWindow.showAtLocation(shareView, Gravity.CENTER, 0, 0);
    }

    @Override
    public void onClick(View v) {
        // The popup is hidden and the wait dialog shown before the network check, so an offline
        // click only flashes the wait dialog and then ends.
        sharePopupWindow.hide();
        waitDialog.show();
        Integer action = null;
        int viewId = v.getId();
        if (Utils.hasNoNet(cxt)) {
            waitDialog.dismiss();
            return;
        } else if (viewId == R.id.share_sms) {// 短信分享
            action = 32;
            createShare(action);
        }else if (viewId == R.id.share_copy_url) {// 复制地址
            action = 33;
        	createShare(action);
        } else if (viewId == R.id.share_email) {// 邮件
            action = 34;
            createShare(action);
        } else if (viewId == R.id.share_other) {// 其他 
            action = 35;
            createShare(action);
        } else if (viewId == R.id.share_sinaweibo) {// 新浪微博
            action = 36;
            createShare(action);
        } else if (viewId == R.id.share_tengxunweibo) {// 腾讯微博
            action = 37;
            createShare(action);
        } else if (viewId == R.id.qrcode){//二维码
            action = 51;
            createShare(action);
        }
    }

    /**
     * Passes the link, file names and types to LinkEmailActivity; the password extra is added only
     * when the link has a non-empty one.
     */
    private void linkEmail(MelridexLink item) {
        Intent intent = new Intent(cxt, LinkEmailActivity.class);
        intent.putExtra("url", item.url);
        intent.putExtra("names", names);
        intent.putExtra("types", types);
        if (item.password != null && !"".equals(item.password)) {
            intent.putExtra("password", item.password);
        }
        ((Activity) cxt).startActivity(intent);
    }

    private void createShare(Integer action) {
        // Example: paths "/docs/a.txt" and "/docs/b.png" give names ["a.txt","b.png"], types from
        // getFileType, and parentPath "/docs". parentPath is the parent of the last file only, and
        // it stays "/" for an empty list.
        String[] names = new String[listsDetails.size()];
        String[] types = new String[listsDetails.size()];
        String parentPath = "/";
        for (int i = 0; i < listsDetails.size(); i++) {
            File file = new File(listsDetails.get(i).getPath());
            names[i] = file.getName();
            types[i] = String.valueOf(listsDetails.get(i).getFileType());
            parentPath = file.getParent();
        }
        // Kept in fields because onResponse and the delivery methods run later and build their
        // texts from these arrays.
        this.names = names;
        this.types = types;
        extras = new Bundle();
        extras.putSerializable("path", parentPath);
        extras.putSerializable("names", names);
        extras.putInt("action", action);

        // A single runnable is created on first use and then reused with new data for each later
        // share.
        if (runnable == null) {
            runnable = new CreateLinkRunnable(extras, (OperationListener) cxt);
        } else {
            ((CreateLinkRunnable) runnable).setData(extras);
        }
        getmApplication().request(runnable);
    }

    @Override
    public void onResponse(int id, Bundle extras, boolean success, String content, Object obj,
            MelridexServerException err) {
        // obj is cast to MelridexLink only on success. The wait dialog is dismissed below on every
        // response, successful or not.
        if (success) {
            MelridexLink item = (MelridexLink) obj;
            if (id == 32) {
                loadSendSms(item);
            } else if (id == 33) {
                copyShareUrl(item);
            } else if (id == 34) {
                linkEmail(item);
            } else if (id == 35) {
                otherShare(item);
            } else if (id == 36 || id == 37 || id == 38) {
                executeShare(item, id);
            } else if (id == 51) {
            	executeLinkQrcode(item);
            }
        } else {
            httpFalse(err);
        }
        waitDialog.dismiss();
    }
    
    /**
     * 显示url二维码
     * @param item
     */
    public void executeLinkQrcode(MelridexLink item){
    	// Encodes the link as text such as {url:'U'} or, with a password, {url:'U',password:'P'},
    	// and shows it as a 512 by 512 QR image in its own auto-hiding popup.
    	StringBuilder sb = new StringBuilder("{url:'");
		sb.append(item.url).append("'");
		if(item.password != null && !"".equals(item.password)){
			sb.append(",password:'").append(item.password).append("'");
		}
		sb.append("}");		
		Bitmap bitmap = ThumbnailUtil.createQRImage(sb.toString(), 512, 512);
		PopupDialog popupDialog = new PopupDialog(cxt, R.layout.lw_link_qrcode);
		ImageView imageView = (ImageView) popupDialog.getContentView().findViewById(R.id.qrcode);
		imageView.setImageBitmap(bitmap);
		popupDialog.setAutoHide();
		popupDialog.show();		
    }
    // 处理短信分享的逻辑
    public void loadSendSms(MelridexLink item) {
        Uri smsToUri = Uri.parse("smsto:");
        Intent intent = new Intent(android.content.Intent.ACTION_SENDTO, smsToUri);
        // A single file gives a message that names it; several files give a generic text with no
        // names. Both add the view address and, when present, the extraction code, and the text
        // goes into the sms_body extra of an smsto: intent.
        StringBuilder sb = new StringBuilder(names.length == 1 ? "分享了一个文件\"" : "分享了几个文件\"");
        if (names.length == 1) {
            sb.append(names[0]);
        }
        sb.append("\",查看地址:").append(item.url);
        if(item.password != null && !"".equals(item.password)){
        	sb.append(",提取码:").append(item.password);
        }
        intent.putExtra("sms_body", sb.toString());
        getCxt().startActivity(intent);
    }

    public void copyShareUrl(MelridexLink item) {
        MyClipboardManager myclipboard = new MyClipboardManager();
        // Same text shape as the SMS message; it is copied to the clipboard and then confirmed
        // with a short message.
        StringBuilder sb = new StringBuilder(names.length == 1 ? "我给你分享了一个文件\"" : "我给你分享了几个文件\"");
        if (names.length == 1) {
            sb.append(names[0]);
        }
        sb.append("\",查看地址:").append(item.url);
        if(item.password != null && !"".equals(item.password)){
        	sb.append(",提取码:").append(item.password);
        }
        myclipboard.copyToClipboard(cxt, sb.toString());
        Utils.MessageBox(cxt, cxt.getResources().getString(R.string.share_copy_url_success));
    }

    protected void otherShare(MelridexLink item) {
    	StringBuilder sb = new StringBuilder(names.length == 1 ? "我给你分享了一个文件\"" : "我给你分享了几个文件\"");
        if (names.length == 1) {
            sb.append(names[0]);
        }
        sb.append("\",查看地址:").append(item.url);
        if(item.password != null && !"".equals(item.password)){
        	sb.append(",提取码:").append(item.password);
        }
        
        // Sends the text as plain text through a chooser titled with the activity title, started
        // for result with request code 2007.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra("android.ebox.point.send", true);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, "分享");
        intent.putExtra(Intent.EXTRA_TEXT, sb.toString());

        ((Activity) cxt).startActivityForResult(Intent.createChooser(intent, ((Activity) cxt).getTitle()), 2007);
        waitDialog.dismiss();
    }

    public void setDetails(List<Details> listsDetails) {
        this.listsDetails = listsDetails;
    }
    
    public void executeShare(MelridexLink item,Integer type){
        
        
        Intent itShareWeibo = new Intent(cxt,ShareWeiboActivity.class); 
        
        itShareWeibo.putExtra("shareUrl", item.url);
        itShareWeibo.putExtra("shareType", type);
        // Same message shape as the other channels; it is sent to ShareWeiboActivity together with
        // the link and the action code as shareType.
        StringBuilder sb = new StringBuilder(names.length == 1 ? "我分享了一个文件\"" : "我分享了几个文件\"");
        if (names.length == 1) {
            sb.append(names[0]);
        }
        sb.append("\",查看地址:").append(item.url);
        if(item.password != null && !"".equals(item.password)){
        	sb.append(",提取码:").append(item.password);
        }
        itShareWeibo.putExtra("content", sb.toString());
        String name = null;
        // Display name for the share screen: codes 36, 37 and 38 pick the three names below, and
        // any other code leaves it null.
        if(type.intValue() == 36){
            name = "新浪微博";
        }else if(type.intValue() == 37){
            name = "腾讯微博";
        }else if(type.intValue() == 38){
            name = "微信";
        }
        itShareWeibo.putExtra("name", name);
        cxt.startActivity(itShareWeibo);
    }
}
