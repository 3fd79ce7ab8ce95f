/*
 * Shows one news item. onCreate binds the title, time, HTML body and picture views and builds a
 * progress dialog. refresh shows that dialog, fetches the item by the "id" extra of the launching
 * intent and fills the views from the JSON reply. refresh uses those fields, so it depends on
 * onCreate having run first. Coming back from an activity started with request code 1 fetches the
 * item again.
 */
package cn.com.ralveren.child.module.news;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.ralveren.child.AuthorizedCallback;
import cn.com.ralveren.child.Helper;
import cn.com.ralveren.child.HttpAsyncTask;
import cn.com.ralveren.child.JSONullableObject;
import cn.com.ralveren.child.MainActivity;
import cn.com.ralveren.child.R;
import cn.com.ralveren.child.RefreshableActivity;
import cn.com.ralveren.child.util.DateUtils;

public class NewsDetailActivity extends RefreshableActivity {

    private TextView titleText;
    private TextView timeText;
    private WebView descriptionWeb;
    private ImageView imageView;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleText = (TextView) findViewById(R.id.news_title);
        timeText = (TextView) findViewById(R.id.news_time);
        descriptionWeb = (WebView) findViewById(R.id.news_content);
        imageView = (ImageView) findViewById(R.id.news_pic);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("内容获取中...");
    }

    @Override
    public void refresh() {
        progressDialog.show();
        // The endpoint is URL_REST plus "/news/" plus the long id, so id 42 requests
        // ".../news/42". The dialog is handed to the callback as well as shown here.
        new HttpAsyncTask(MainActivity.URL_REST + "/news/" + getIntent().getExtras().getLong("id"), new AuthorizedCallback(this, progressDialog) {
            @Override
            public void logined(String content) {
                JSONullableObject jo = new JSONullableObject(content);
                titleText.setText(jo.getString("title"));
                timeText.setText(DateUtils.format(jo.getLong("createTime")));
                descriptionWeb.getSettings().setSupportZoom(true);
                // The HTML description is loaded against MainActivity.URL as its base, so relative
                // links and image sources inside it resolve against that host. The history URL is
                // null.
                descriptionWeb.loadDataWithBaseURL(MainActivity.URL, //这里的主机
                        jo.getString("description"), "text/html", "utf-8", null);
                // Color value 0 is fully transparent, so the layout's own background shows behind
                // the HTML.
                descriptionWeb.setBackgroundColor(0);

                Helper.displayImage(imageView, "news", jo.getLong("id"), jo.getLong("updateTime"));
                // The dialog is dismissed at the end of this success path, after every view has
                // been filled.
                progressDialog.dismiss();
            }
        }).execute();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_news;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only request code 1 triggers a reload. Any other result goes to the superclass.
        if(requestCode == 1) {
            refresh();
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }
}
