/*
 * Lists the downloads for the session's class, with DownloadAdapter binding the rows and the base
 * class handling loading and refreshing. Teachers also see an add button that opens the system
 * content chooser. The chosen document is turned into a file path by FileUtils, then posted under
 * the "file" key along with remark and classesId, while a dialog with its name is shown. When the
 * request returns, the dialog is hidden and the list is reloaded.
 */
package cn.com.ralveren.child.module.download;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.ralveren.child.AbstractAdapter;
import cn.com.ralveren.child.HttpAsyncTask;
import cn.com.ralveren.child.MainActivity;
import cn.com.ralveren.child.R;
import cn.com.ralveren.child.RefreshableListFragment;
import cn.com.ralveren.child.Session;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownloadFragment extends RefreshableListFragment {
	
	/**
	 * Replaced by every upload; both the Cancel button and the request callback hide the instance
	 * that was current at that time.
	 */
	private Dialog noticeDialog;
	private ProgressBar progressBar;
	private TextView progressText;
	private AbstractAdapter adapter;

	/** Used when the fragment is restored; the title comes back with its arguments. */
	public DownloadFragment() {
	}

	/**
	 * The title id is kept in the arguments so that getTitleId still finds it after the fragment
	 * is recreated.
	 */
	public DownloadFragment(int titleId) {
		Bundle arguments = new Bundle();
		arguments.putInt("titleId", titleId);
		setArguments(arguments);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		ImageView addImage = (ImageView) view.findViewById(R.id.download_add);
		addImage.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("*/*");// 设置类型，这里是任意类型
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				DownloadFragment.this.startActivityForResult(Intent.createChooser(intent,
						"选择上传文件"), 0);
			}
		});
		// Only teachers may upload, so the add button is removed from the layout for everyone
		// else.
		if (Session.getInstance().isTeacher()) {
			addImage.setVisibility(View.VISIBLE);
		} else {
			addImage.setVisibility(View.GONE);
		}
		return view;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		Map<String, List<File>> fileMap = new HashMap<String, List<File>>();
		List<File> fileList = new ArrayList<File>();
		
		// 读取用户选择的文件路径
		if (requestCode == 0&&data!=null) {
			Context context = getActivity();
			Uri uri = data.getData();
			System.out.println(uri);
			String path = FileUtils.getPath(getActivity(), uri);
			System.out.println(path);
			File file = new File(path);
			fileList.add(file);

			// 弹出上传进度条
			LayoutInflater inflater = LayoutInflater.from(context);
			View upView = inflater.inflate(R.layout.filebrowser_uploading, null);
			progressBar = (ProgressBar) upView
					.findViewById(R.id.pb_filebrowser_uploading);
			progressText = (TextView) upView
					.findViewById(R.id.tv_filebrowser_uploading);
			progressText.setText(file.getName()); // 文件名
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("上传中...");
			builder.setView(upView);
			// Cancel only closes the dialog; the upload request keeps running, and its callback
			// still refreshes the list.
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					noticeDialog.hide();
				}
			});
			noticeDialog = builder.create();
			noticeDialog.show();

			// The file list goes under the "file" key; the execute arguments are name/value pairs
			// that send an empty remark and the session's class id.
			fileMap.put("file", fileList);
			// request type 2: post
			new HttpAsyncTask(HttpAsyncTask.POST, 
					MainActivity.URL_REST + "/download", new HttpAsyncTask.Callback() {
				
				@Override
				public void execute(HttpAsyncTask.Response response) {
					// The response is not checked, so the list reloads after a failed upload too.
					noticeDialog.hide();
					refresh();
				}
			}).setFileMap(fileMap).execute("remark", "", "classesId", Session.getInstance().getClassesId());
			
		}
	}
	
	@Override
	protected String url() {
		// The list request is scoped to the class id of the current session.
		return "/download?classesId=" + Session.getInstance().getClassesId();
	}

	@Override
	protected AbstractAdapter getAdapter() {
		// Created once and reused, so every refresh fills the same adapter instance.
		if (adapter == null) {
			adapter = new DownloadAdapter(getActivity());
		}
		return adapter;
	}

	@Override
	protected int getTitleId() {
		return getArguments().getInt("titleId");
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_download;
	}

	@Override
	protected int getListId() {
		return R.id.download_list;
	}

}
