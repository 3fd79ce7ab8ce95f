/*
 * Shows one weibo post with its comments, and lets the user comment, complain, delete, favorite
 * and copy the text. onCreate binds the views, wires the comment box and pull-to-refresh, creates
 * the progress dialogs and then calls refresh. refresh sends two independent GET requests. The
 * first fills the post details and rebinds every action listener to the freshly parsed post. The
 * second loads the first page of comments into the comment adapter, and a successful comment post
 * calls refresh again to show the new comment.
 */
package cn.com.ralveren.child.module.weibo;

import android.annotation.SuppressLint;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.HttpURLConnection;

import cn.com.ralveren.child.AuthorizedCallback;
import cn.com.ralveren.child.Helper;
import cn.com.ralveren.child.HomeClickListener;
import cn.com.ralveren.child.HttpAsyncTask;
import cn.com.ralveren.child.HttpAsyncTask.Callback;
import cn.com.ralveren.child.HttpAsyncTask.Response;
import cn.com.ralveren.child.JSONullableObject;
import cn.com.ralveren.child.MainActivity;
import cn.com.ralveren.child.R;
import cn.com.ralveren.child.RefreshableActivity;
import cn.com.ralveren.child.Session;
import cn.com.ralveren.child.component.HeightListView;
import cn.com.ralveren.child.module.ImageAdapter;
import cn.com.ralveren.child.util.JSONUtils;
import cn.com.ralveren.child.util.UIUtils;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

public class WeiboDetailActivity extends RefreshableActivity {

    /**
     * Scroll container for the whole page; both pull directions lead to the same full reload.
     */
    private PullToRefreshScrollView listView;
    private TextView dateView, titleView,classesView, contentView, commentView, deleteText, feedbackText;
    /**
     * Index into MainActivity.FEEDBACKS chosen in the complaint dialog; it starts at 0 and is
     * never reset, so the next dialog preselects the previous choice and that reason is what gets
     * submitted.
     */
    private int feedbackIndex;
    private ImageView imageView, favoritOnImage, favoritOffImage;
    private ViewGroup favoritLayout;
    /**
     * One dialog per request kind; each is shown just before its request and dismissed in that
     * request's callback.
     */
    private ProgressDialog progressDialog,  commentProgressDialog, deleteProgressDialog, feedbackProgressDialog, favoritProgressDialog;
    /**
     * Set from the intent extra "id" on every refresh; the comment, complaint and favorite
     * requests read it, which relies on onCreate having called refresh first.
     */
    private Long weiboId;
    private GridView gridView;
    private ImageAdapter adapter;
    private HeightListView commentListView;
    private WeiboCommentAdapter commentAdapter;
    private EditText commentEdit;
    private ImageView commentSubmitImage;
    public EditText getCommentEdit() {
    	return commentEdit;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dateView = (TextView) findViewById(R.id.weibo_date);
        titleView = (TextView) findViewById(R.id.weibo_title);
        classesView = (TextView) findViewById(R.id.weibo_classes);
        imageView = (ImageView) findViewById(R.id.weibo_image);
        contentView = (TextView) findViewById(R.id.weibo_content);
        commentView = (TextView) findViewById(R.id.weibo_comment);
        deleteText = (TextView) findViewById(R.id.weibo_delete);
        feedbackText = (TextView) findViewById(R.id.weibo_feedback);
        favoritOnImage = (ImageView) findViewById(R.id.weibo_favorit_on);
        favoritOffImage = (ImageView) findViewById(R.id.weibo_favorit_off);
        favoritLayout = (ViewGroup) findViewById(R.id.weibo_favorit_layout);

        contentView.setBackgroundResource(R.drawable.selector);

        adapter = new ImageAdapter(this, R.layout.list_weibo_pic);

        gridView = (GridView) findViewById(R.id.weibo_pic_grid);
        gridView.setAdapter(adapter);
        
        commentEdit = (EditText) findViewById(R.id.weibo_detail_comment_add);
        commentAdapter = new WeiboCommentAdapter(this);
        // The comment adapter gets the same input box that the submit button reads.
        commentAdapter.setCommentEdit(commentEdit);
        commentListView = (HeightListView) findViewById(R.id.weibo_detail_comment);
        commentListView.setAdapter(commentAdapter);
        
        listView = (PullToRefreshScrollView) findViewById(R.id.home_listview);
        // Mode.BOTH makes pulling down and pulling up fire the same listener, so either gesture
        // reloads the post and only the first page of comments.
        listView.setMode(Mode.BOTH);
        listView.setOnRefreshListener(new OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // Stamps the current date and time, abbreviated, as the last-updated label before
                // reloading.
                String label = DateUtils.formatDateTime(refreshView.getContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                refresh();
            }
        });
        commentSubmitImage = (ImageView) findViewById(R.id.weibo_detail_comment_submit);
        commentSubmitImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                String description = commentEdit.getText().toString();
                // Only zero-length input is rejected with a field error and nothing is sent; text
                // made only of spaces passes TextUtils.isEmpty and is posted.
                if (TextUtils.isEmpty(description)) {
                	commentEdit.setError(getString(R.string.error_field_required));
                } else {
                    commentProgressDialog.show();
                    // Posts form pairs weiboId, the comment text and createParentsId fixed to "1".
                    new HttpAsyncTask(HttpAsyncTask.POST, MainActivity.URL_REST + "/weiboComment", new Callback() {

                        @Override
                        public void execute(Response response) {
                        	commentProgressDialog.dismiss();
                            // Both 200 and 204 count as success; any other code, such as 500,
                            // keeps the typed text in the box so the user can retry.
                            if (response.code == HttpURLConnection.HTTP_OK || response.code == HttpURLConnection.HTTP_NO_CONTENT) {
                                Toast.makeText(WeiboDetailActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
                                commentEdit.setText("");
                                InputMethodManager imm = (InputMethodManager)WeiboDetailActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                                // toggleSoftInput flips the keyboard state, which closes the
                                // keyboard when it is still open from typing.
                                imm.toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS);
                                // Reloads so the new comment appears and the comment count
                                // updates.
                                refresh();
                            } else {
                                Toast.makeText(WeiboDetailActivity.this, "保存失败", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }).execute("weiboId", weiboId.toString(), "description", commentEdit.getText().toString(), "createParentsId", "1");
                }
            }
        });
        
        // The dialogs must exist before the refresh call below, because refresh shows
        // progressDialog at once; calling it earlier would hit a null field.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("内容获取中...");
        commentProgressDialog = new ProgressDialog(this);
        commentProgressDialog.setMessage("评论发表中...");
        favoritProgressDialog = new ProgressDialog(this);
        favoritProgressDialog.setMessage("操作中...");
        deleteProgressDialog = new ProgressDialog(this);
        deleteProgressDialog.setMessage("删除中...");
        feedbackProgressDialog = new ProgressDialog(this);
        feedbackProgressDialog.setMessage("投诉中...");
        refresh();
    }
    /**
     * Lets the anonymous comment callback reach the comment adapter.
     */
    private WeiboCommentAdapter getAdapter(){
    	return this.commentAdapter;
    }
    @Override
    public void refresh() {
        // Reads the id from the launching intent on every call; Bundle.getLong gives 0 when the
        // "id" key is absent.
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        weiboId = bundle.getLong("id");
        System.out.println("-----------show_before----------");
        progressDialog.show();
        System.out.println("-----------show_after_1----------");
        // AuthorizedCallback receives progressDialog as well, and logined is handed the response
        // body when the request succeeds.
        new HttpAsyncTask(MainActivity.URL_REST + "/weibo/" + weiboId, new AuthorizedCallback(this, progressDialog) {

            @Override
            public void logined(String content) {
            	System.out.println("-----------show_after_2----------");
                // The post is held in a final local so the listeners created below capture it;
                // each refresh replaces those listeners through setOn...Listener, so they always
                // act on the latest load.
                final JSONullableObject object = new JSONullableObject(content);
                // createTime is read as a long and shown as month, day, hour and minute.
                dateView.setText(cn.com.ralveren.child.util.DateUtils.format(object.getLong("createTime"), "MM月dd日 HH:mm"));
                commentView.setText(object.getLong("commentCount") + "");
                classesView.setText(object.getString("classesName"));
                Long schoolId = object.getLong("schoolId");
                titleView.setText(object.getString("createUserName"));
                // A createUserType of 1 loads the avatar from the "parents" group; any other value
                // uses "teacher".
                Helper.displayImage(imageView, object.getInt("createUserType") == 1 ? "parents" : "teacher", object.getLong("createUserId"), object.getLong("createUserUpdateTime"));
                // The avatar click is attached only when the author is the signed-in user.
                if(object.getLong("createUserId") == Session.getInstance().getAuthedId())
                	{
                		imageView.setOnClickListener(new HomeClickListener(WeiboDetailActivity.this,object.getInt("createUserType"),false,object.getLong("createUserId")));
                	}
                contentView.setOnLongClickListener(new OnLongClickListener(){

					@Override
					public boolean onLongClick(View arg0) {
						// A long press copies the full description; returning false leaves the
						// event unconsumed.
						setClipBoard(object.getString("description"));
						Toast.makeText(WeiboDetailActivity.this, "已复制到剪贴板", Toast.LENGTH_SHORT).show();
						return false;
					}
                	
                });
                feedbackText.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Builder builder = new Builder(WeiboDetailActivity.this);
                        builder.setTitle("投诉");
                        builder.setCancelable(true);
                        // Tapping a reason only stores its index; nothing is sent until the
                        // positive button is pressed.
                        builder.setSingleChoiceItems(MainActivity.FEEDBACKS, feedbackIndex, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                feedbackIndex = which;
                            }
                        });
                        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            	feedbackProgressDialog.show();
                                // Sends module "weibo", the post id and the text of the chosen
                                // reason.
                                new HttpAsyncTask(HttpAsyncTask.POST, MainActivity.URL_REST + "/feedback", new Callback() {

                                    @Override
                                    public void execute(Response response) {
                                    	feedbackProgressDialog.dismiss();
                                        if (response.code == HttpURLConnection.HTTP_OK || response.code == HttpURLConnection.HTTP_NO_CONTENT) {
                                            Toast.makeText(WeiboDetailActivity.this, "投诉成功", Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(WeiboDetailActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }).execute("module", "weibo", "moduleId", weiboId.toString(), "description", MainActivity.FEEDBACKS[feedbackIndex]);
                            }
                        });
                        builder.setNegativeButton("取消", null);
                        builder.create().show();
                    }
                });
                deleteText.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        // Asks for confirmation before sending the DELETE request.
                        new Builder(WeiboDetailActivity.this).setTitle("删除微博").setPositiveButton("确定", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            	deleteProgressDialog.show();
                                // Uses the id from the loaded post rather than weiboId; on success
                                // the activity finishes and returns to the previous screen.
                                new HttpAsyncTask(HttpAsyncTask.DELETE, MainActivity.URL_REST + "/weibo/"+ object.getLong("id"), new Callback() {

                                    @Override
                                    public void execute(Response response) {
                                    	deleteProgressDialog.dismiss();
                                        if (response.code == HttpURLConnection.HTTP_OK || response.code == HttpURLConnection.HTTP_NO_CONTENT) {
                                            Toast.makeText(WeiboDetailActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
                                            finish();
                                        } else {
                                            Toast.makeText(WeiboDetailActivity.this, "删除失败", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }).execute();
                            }
                        }).setNegativeButton("取消", null).show();
                    }
                });
                // Delete is shown only to teachers or to the author; for example, a parent viewing
                // another user's post gets isTeacher false and different ids, so the text is
                // hidden with GONE.
                if (!Session.getInstance().isTeacher()
                		&& Session.getInstance().getAuthedId() != object.getLong("createUserId")) {
                    deleteText.setVisibility(View.GONE);
                } else {
                    deleteText.setVisibility(View.VISIBLE);
                }
                // INVISIBLE keeps the favorite control's space in the layout when the post has no
                // class name.
                if(object.getString("classesName") == null) {
                    favoritLayout.setVisibility(View.INVISIBLE);
                } else {
                    favoritLayout.setVisibility(View.VISIBLE);
                }
                // Exactly one of the two images is visible at a time, and that visibility is the
                // favorite state the click handler reads later.
                if(object.getBoolean("favorit")) {
                    favoritOnImage.setVisibility(View.VISIBLE);
                    favoritOffImage.setVisibility(View.INVISIBLE);
                } else {
                    favoritOnImage.setVisibility(View.INVISIBLE);
                    favoritOffImage.setVisibility(View.VISIBLE);
                }
                favoritLayout.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                    	favoritProgressDialog.show();
                        // an already favorited weibo is removed, otherwise it is added
                        final boolean delete = favoritOnImage.getVisibility() == View.VISIBLE;
                        // When removing, the request uses method code 4 and puts weiboId in the
                        // query string; when adding, it uses code 2 with no query; both send
                        // weiboId as a parameter.
                        new HttpAsyncTask(delete ? 4 : 2, MainActivity.URL_REST + "/weiboFavorit" + (delete ? "?weiboId=" + object.getLong("id"): ""), new Callback() {

                            @Override
                            public void execute(Response response) {
                            	favoritProgressDialog.dismiss();
                                if (response.code == HttpURLConnection.HTTP_OK || response.code == HttpURLConnection.HTTP_NO_CONTENT) {
                                	Toast.makeText(WeiboDetailActivity.this, "操作成功", Toast.LENGTH_SHORT).show();
                                    // On success the two images are swapped in place instead of
                                    // reloading; the state is read again here rather than taken
                                    // from delete.
                                    if(favoritOnImage.getVisibility() == View.VISIBLE) {
                                    	favoritOnImage.setVisibility(View.INVISIBLE);
                                    	favoritOffImage.setVisibility(View.VISIBLE);
                                    } else {
                                    	favoritOnImage.setVisibility(View.VISIBLE);
                                    	favoritOffImage.setVisibility(View.INVISIBLE);
                                    }
                                } else {
                                	Toast.makeText(WeiboDetailActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }).execute("weiboId", weiboId.toString());
                    }
                });
                contentView.setText(object.getString("description"));
                // Passes the module name, post id, picture value and createTime to the image grid
                // adapter.
                adapter.set("weibo", object.getLong("id"), object.getInt("pic"), object.getLong("createTime"));
                adapter.notifyDataSetChanged();
                UIUtils.setGridViewHeightBasedOnChildren(gridView, 3);
                // Dismissed only after every view has been filled from the response.
                progressDialog.dismiss();
            }
        }).execute();
    	// Runs in parallel with the detail request, with no ordering between them; it asks for
    	// page 0 of 10 comments for the intent's id.
    	new HttpAsyncTask(new StringBuilder(MainActivity.URL_REST).append("/weiboComment").append("?page=0").append("&rows=").append("10").append("&weiboId=").append(getIntent().getExtras().getLong("id")).toString(), new Callback() {

            @Override
            public void execute(Response response) {
            	// The pull-to-refresh indicator is cleared on every response, so a failed load
            	// does not leave it spinning.
            	listView.onRefreshComplete();
                if (response.code == HttpURLConnection.HTTP_OK) {
                	// Only a 200 response replaces the list; any other code keeps the comments
                	// already shown.
                	getAdapter().setList(JSONUtils.nullableList(response.content));
                	getAdapter().notifyDataSetChanged();
                } 
            }
        }).execute();
    }

    @Override
    protected int getTitleId() {
        // RefreshableActivity uses this title and the layout below to build the screen.
        return R.string.weibo_detail;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_weibo_detail;
    }

   /**
    * On API 11 and above it stores a plain-text ClipData labelled "label"; older devices use the
    * android.text ClipboardManager, and the version check is why the NewApi lint warning is
    * suppressed.
    */
   @SuppressLint("NewApi")
public void setClipBoard(String content)
   {
	   if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
	   {
	   ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
	   ClipData clip = ClipData.newPlainText("label", content);
	   clipboard.setPrimaryClip(clip);
	   }
	   else
	   {
		   android.text.ClipboardManager clipboard = (android.text.ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
		   clipboard.setText(content);
		   
	   }
   } 
}
