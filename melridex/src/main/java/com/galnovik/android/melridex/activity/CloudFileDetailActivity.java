/*
 * Shows one file from a list passed in the launching intent: files with thumbnails go into a
 * swipeable image pager with a bottom toolbar, office or PDF files are opened or downloaded at
 * once, and anything else gets a fallback page with open, download, share and delete buttons.
 * Every action is handed to an operate object from the DetailOperateFactory singleton, which
 * onCreate resets and binds to this activity through setParams. Network replies arrive through
 * onResponse and are routed by request id back to those same operates. currentDetails is the state
 * every handler acts on, and finish resets the factory again.
 */
package com.galnovik.android.melridex.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.adapter.image.ImagePagerAdapter;
import com.galnovik.android.melridex.interf.WaitOperateCallback;
import com.galnovik.android.melridex.interf.WaitProgressOperateCallback;
import com.galnovik.android.melridex.model.Details;
import com.galnovik.android.melridex.operate.LinkOperate;
import com.galnovik.android.melridex.operate.factory.DetailOperateFactory;
import com.galnovik.android.melridex.util.FileTypeUtils;
import com.galnovik.android.melridex.util.Utils;
import com.galnovik.android.melridex.widget.HackyViewPager;
import com.galnovik.android.melridex.widget.HeadBar;
import com.galnovik.android.melridex.widget.WaitDialog;
import com.galnovik.android.melridex.widget.load.WaitProgressDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.melridex.client.exception.MelridexServerException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * 
 * 文件详情展示页面
 * 
 */
public class CloudFileDetailActivity extends OperateBaseActivity implements
		View.OnClickListener, WaitOperateCallback, WaitProgressOperateCallback,
		PhotoViewAttacher.OnPhotoTapListener {

	/**
	 * 头部文件信息 bar
	 */
	private HeadBar headBar;

	/**
	 * 底部信息bar
	 */
	private View bottomTools;

	/**
	 * 是否显示 headBar 和底部栏
	 */
	private boolean display = true;

	/**
	 * 底部栏是否可见
	 */
	private boolean showBottomTools = true;

	/**
	 * 当前显示的文件对应的索引
	 */
	private int index = 0;

	/**
	 * 当前显示的文件
	 */
	private Details currentDetails;

	/**
	 * 需要展示的文件清单
	 */
	private List<Details> listDetails;

	/**
	 * 普通等待提示的显示动画
	 */
	WaitDialog waitDialog;

	/**
	 * 进度框的显示dialog
	 */
	WaitProgressDialog waitProgressDialog;

	/**
	 * Built only in imageInit, with memory and disc caching and a default drawable while loading,
	 * so it stays null for non-image pages.
	 */
	private DisplayImageOptions options;

	/**
	 * 下载状态监听器
	 */
	protected BroadcastReceiver downloadReceiver = new DownloadBroadReceiver();


	/**
	 * 下载监听器 实现类
	 * 
	 */
	public class DownloadBroadReceiver extends BroadcastReceiver {

		/**
		 * Only the downloading action is handled, and a missing "action" extra defaults to 13.
		 * Value 42 passes the broadcast's path to the continue-download operate, 40, 41 and 13
		 * copy currentDetails' progress into the progress dialog, and any other value is ignored.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// 判断接收这的Action
			if (intent.getAction().equals("com.galnovik.android.downloading")) {
				// 检查下载状态
				Integer downAction = intent.getIntExtra("action", 13);
				if (downAction.intValue() == 42) {
					// 继续下载
					String path = intent.getStringExtra("path");
					DetailOperateFactory.getInstance().getContinueDownloadOperate().onProgress(path);
				} else if (downAction.intValue() == 40
					|| downAction.intValue() == 41 || downAction.intValue() == 13) {
					waitProgressDialog.setProgress(currentDetails.getProgress());
				}
			}
		}
	}

	/**
	 * 注册监听器
	 */
	protected void onResume() {
		super.onResume();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.galnovik.android.downloading");
		// Registered here and unregistered in onPause, so the receiver only runs while the
		// activity is in the foreground. The two calls must stay paired, because
		// unregisterReceiver throws for a receiver that is not registered.
		registerReceiver(downloadReceiver, intentFilter);
	}

	/**
	 * 取消监听
	 */
	protected void onPause() {
		super.onPause();
		unregisterReceiver(downloadReceiver);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 销毁之前的操作对象
		DetailOperateFactory.getInstance().destory();
		DetailOperateFactory.getInstance().setParams(this, this);

		// 从 bundle 取得需要显示文件的信息
		listDetails = (List<Details>) getIntent().getSerializableExtra("files");
		showBottomTools = getIntent()
				.getBooleanExtra("showBottomTools", true);
		index = getIntent().getIntExtra("index", 0);

		if (listDetails != null && listDetails.size() != 0) {
			currentDetails = listDetails.get(index);

			// A file counts as an image exactly when its thumbnail exists. Office-editable names
			// and PDFs are tested next.
			boolean isImage = currentDetails.isThumbExists();
			if (isImage) {
				imageInit();
			} else if (FileTypeUtils.checkCanOfficeEdit(currentDetails.getName())
					|| FileTypeUtils.checkIsPdf(currentDetails.getName())) {
				openFileInit();
				officeEdit(currentDetails);
			} else {
				failedOpenFileInit();
			}
			waitDialog = new WaitDialog(this);
			waitProgressDialog = new WaitProgressDialog(this);
			headBar = (HeadBar) findViewById(R.id.lw_headbar);
			headBar.getCenterTitleView().setText(currentDetails.getName());
			setIcon();
		} else {
			// A null or empty list shows a message and closes the activity, and the return skips
			// all further setup.
			Utils.MessageBox(this, "需要展示的信息不存在");
			this.finish();
			return;
		}
	}

	@Override
	public void finish() {
		if (currentDetails != null) {
			// Sets status 7 on the shown file and resets the shared factory before closing.
			currentDetails.setStatus(7);
		}
		DetailOperateFactory.getInstance().destory();
		super.finish();
	}

	/**
	 * 图片页面的渲染
	 */
	public void imageInit() {
		setContentView(R.layout.lw_activity_cloud_file_detail);
		// show image default options
		options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true)
				.showImageOnLoading(R.drawable.lw_img_default).build();
		options.shouldDelayBeforeLoading();
		// 创建图片列表
		final List<Details> pics = new ArrayList<Details>();
		final int position = index;
		// Keeps only files with thumbnails and lowers index once for each non-image file before
		// the original position, so index still points at the same file inside pics. Example:
		// [img, doc, img, img] with index 3 gives three pictures and index 2.
		for (int i = 0; i < listDetails.size(); i++) {
			Details f = listDetails.get(i);
			if (f.isThumbExists()) {
				pics.add(f);
			} else {
				if (position > i) {
					--index;
				}
			}
		}

		// 设置图片切换渲染器
		ViewPager mViewPager = (HackyViewPager) findViewById(R.id.lw_img_detail);
		ImagePagerAdapter imagePagerAdapter = new ImagePagerAdapter(this, pics);
		imagePagerAdapter.setOnPhotoTapListener(this);
		mViewPager.setAdapter(imagePagerAdapter);
		mViewPager.setCurrentItem(index);

		// 切换图片时更新标题
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int index) {
				// The page position indexes pics, not listDetails, so toolbar actions target the
				// image being shown.
				currentDetails = pics.get(index);
				headBar.getCenterTitleView().setText(currentDetails.getName());
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});

		// 设置底部导航栏
		bottomTools = findViewById(R.id.lw_img_detail_bottomtools);
		// INVISIBLE keeps the toolbar's space but hides it. onClick and onPhotoTap restore this
		// same state when the bars come back.
		if (!showBottomTools) {
			bottomTools.setVisibility(View.INVISIBLE);
		}
		// 删除
		bottomTools.findViewById(R.id.btnBottomDelete).setOnClickListener(this);
		// 分享
		bottomTools.findViewById(R.id.btnBottomLink).setOnClickListener(this);
		// 下载
		bottomTools.findViewById(R.id.btnBottomDownload).setOnClickListener(
				this);
		// 壁纸
		bottomTools.findViewById(R.id.btnBottomSetWallpaper).setOnClickListener(
				this);

		// 原图
		bottomTools.findViewById(R.id.btnBottomViewArtwork).setOnClickListener(
				this);
	}

	/**
	 * 展示并打开文件页面
	 */
	public void openFileInit() {
		// Reuses the fallback layout but hides the toolbar, buttons, description and summary,
		// leaving only the icon while officeEdit opens or downloads the file.
		setContentView(R.layout.lw_failed_open_file);

		bottomTools = findViewById(R.id.lw_img_detail_failed_bottomtools);
		bottomTools.setVisibility(View.GONE);
		findViewById(R.id.continueDownload).setVisibility(View.GONE);
		findViewById(R.id.localOpen).setVisibility(View.GONE);
		findViewById(R.id.file_not_open_des).setVisibility(View.GONE);
		findViewById(R.id.icon).setVisibility(View.VISIBLE);
		findViewById(R.id.summary).setVisibility(View.GONE);

		findViewById(R.id.localOpen).setOnClickListener(this);
		findViewById(R.id.continueDownload).setOnClickListener(this);

	}

	/**
	 * 打开office文件
	 * 
	 * @param detail
	 */
	public void officeEdit(Details detail) {
		String objectPath = detail.getObjectPath();
		// A null path, or a path with no file on disk, starts a download. Otherwise the local copy
		// is opened.
		if (objectPath == null || !(new File(objectPath)).exists()) {
			DetailOperateFactory.getInstance().getContinueDownloadOperate()
					.download(currentDetails);
		} else {
			DetailOperateFactory.getInstance().getLocalOpenOperate()
					.open(currentDetails);
		}
	}

	/**
	 * 无法直接打开文件时呈现的页面
	 */
	public void failedOpenFileInit() {
		setContentView(R.layout.lw_failed_open_file);
		bottomTools = findViewById(R.id.lw_img_detail_failed_bottomtools);

		// 设置分享按钮
		bottomTools.findViewById(R.id.btnBottomLink).setOnClickListener(this);
		// 设置打开按钮
		bottomTools.findViewById(R.id.btnBottomLocalOpen).setOnClickListener(
				this);
		// 设置删除按钮
		bottomTools.findViewById(R.id.btnBottomDelete).setOnClickListener(this);

		// 继续下载按钮
		findViewById(R.id.continueDownload).setOnClickListener(this);
		// 打开按钮
		findViewById(R.id.localOpen).setOnClickListener(this);

		DetailOperateFactory.getInstance().getLocalOpenOperate().setButtonState(currentDetails);

		// 加载文本
		if (currentDetails.getSummary() != null
				&& !"".equals(currentDetails.getSummary())) {
			findViewById(R.id.icon).setVisibility(View.GONE);
			findViewById(R.id.summary).setVisibility(View.VISIBLE);
			TextView textView = (TextView) findViewById(R.id.contentTV);
			textView.setText(currentDetails.getSummary());
		} else {
			findViewById(R.id.icon).setVisibility(View.VISIBLE);
			findViewById(R.id.summary).setVisibility(View.GONE);
		}

	}

	/**
	 * 重新设置图标
	 */
	public void setIcon() {
		// If the current layout has no icon view, or the resource lookup fails, the exception is
		// swallowed and the icon stays unchanged.
		try {
			ImageView imageView = (ImageView) findViewById(R.id.icon);
			int resId = Utils.getResItByFileName(this,
					currentDetails.getFileType(), currentDetails.getName());
			imageView.setImageResource(resId);
		} catch (Exception e) {
		}
	}

	/**
	 * 事件路由视图
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.lw_img_detail) {
			display = !display;
			if (display) {
				headBar.setVisibility(View.VISIBLE);
				if (!showBottomTools) {
					bottomTools.setVisibility(View.INVISIBLE);
				} else {
					bottomTools.setVisibility(View.VISIBLE);
				}
			} else {
				headBar.setVisibility(View.GONE);
				bottomTools.setVisibility(View.GONE);
			}
		} else if (id == R.id.btnBottomLink) {
			// The link, delete and download operates take lists, so the current file is wrapped in
			// a one-item list.
			List<Details> listsDetails = new ArrayList<Details>();
			listsDetails.add(currentDetails);
			LinkOperate linkOperate = DetailOperateFactory.getInstance()
					.getLinkOperate();
			linkOperate.show();
			linkOperate.setDetails(listsDetails);
		} else if (id == R.id.btnBottomDelete) {
			List<Details> list = new ArrayList<Details>();
			list.add(currentDetails);
			DetailOperateFactory.getInstance().getDeleteOperate()
					.startFileDelete(list);
		} else if (id == R.id.btnBottomDownload) {
			// With no network a message is shown, and with no SD card the click ends here.
			// Otherwise the progress dialog is shown, the download action is set to 13, and the
			// one-file list is started. onResponse dismisses the dialog when the reply arrives.
			if (Utils.hasNoNet(this)) {
				Utils.MessageBox(this, getResources().getString(R.string.nonet));
			} else if (Utils.hasNoSdcard(this)){
			} else {
				waitProgressDialog.show();
				List<Details> detailsList = new ArrayList<Details>();
				detailsList.add(currentDetails);
				DetailOperateFactory.getInstance().getDownloadFileOperate()
						.setAction(13);
				DetailOperateFactory.getInstance()
						.getDownloadFileOperate().startDownLoad(detailsList);
			}
		} else if (id == R.id.btnBottomViewArtwork) {
			DetailOperateFactory.getInstance().getViewArtworkOperate()
					.viewArtwork(currentDetails);
		} else if (id == R.id.btnBottomSetWallpaper) {
			DetailOperateFactory.getInstance().getSetWallpaperOperate()
					.executeWallpaper(currentDetails);
		} else if (id == R.id.continueDownload) {
			DetailOperateFactory.getInstance().getContinueDownloadOperate()
					.download(currentDetails);
		} else if (id == R.id.localOpen || id == R.id.btnBottomLocalOpen) {
			DetailOperateFactory.getInstance().getLocalOpenOperate()
					.open(currentDetails);
		}
	}

	/**
	 * 网络请求回调
	 */
	@Override
	public void onResponse(int reqId, Bundle bundle, boolean success,
			String content, Object responseTransfer,
			MelridexServerException exception) {
		// Routes each reply by request id to the operate that handles it, with ids 32 to 38 and 51
		// all going to the link operate. Both dialogs are dismissed after every reply, including
		// ids that match no case.
		switch (reqId) {
		case 13:
			DetailOperateFactory.getInstance().getDownloadFileOperate()
					.onResponse(reqId, bundle, success, content,
							responseTransfer, exception);
			break;
		case 32:
		case 33:
		case 34:
		case 35:
		case 36:
		case 37:
		case 38:
		case 51:
			DetailOperateFactory.getInstance().getLinkOperate()
					.onResponse(reqId, bundle, success, content,
							responseTransfer, exception);
			break;

		case 16:
		    DetailOperateFactory.getInstance().getDeleteOperate()
		        .onResponse(reqId, bundle, success, content, responseTransfer,
		            exception);
		    // The activity closes after any delete reply, whether or not it succeeded, and finish
		    // also resets the factory.
		    finish();
		    break;
		case 40:
			DetailOperateFactory.getInstance().getViewArtworkOperate()
					.onResponse(reqId, bundle, success, content,
							responseTransfer, exception);
			break;
		case 41:
			DetailOperateFactory.getInstance().getSetWallpaperOperate()
					.onResponse(reqId, bundle, success, content,
							responseTransfer, exception);
			break;

		case 42:
			DetailOperateFactory
					.getInstance()
					.getContinueDownloadOperate()
					.onResponse(reqId, bundle, success, content,
							responseTransfer, exception);
			break;
		}

		waitDialog.dismiss();
		waitProgressDialog.dismiss();
	}

	/**
	 * 图片单击事件监听器
	 */
	@Override
	public void onPhotoTap(View view, float x, float y) {
		// Toggles by the views' current visibility rather than the display flag. The bottom bar
		// counts INVISIBLE as showing, so it goes to GONE and then back to INVISIBLE when the
		// toolbar is suppressed.
		if (headBar.getVisibility() == View.VISIBLE) {
			headBar.setVisibility(View.GONE);
		} else {
			headBar.setVisibility(View.VISIBLE);
		}

		if (bottomTools.getVisibility() != View.GONE) {
			bottomTools.setVisibility(View.GONE);
		} else {// 为显示无法点击
			if (!showBottomTools) {
				bottomTools.setVisibility(View.INVISIBLE);
			} else {
				bottomTools.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * 获取加载对话框
	 */
	@Override
	public WaitDialog getWaitDialog() {
		// Handed to the operates through the WaitOperateCallback interface. It is null until
		// onCreate finds a non-empty file list.
		return waitDialog;
	}

	/**
	 * 获取进度条dialog
	 */
	@Override
	public WaitProgressDialog getWaitProgressDialog() {
		return waitProgressDialog;
	}
}
