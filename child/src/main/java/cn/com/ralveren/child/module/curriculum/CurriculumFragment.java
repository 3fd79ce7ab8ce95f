/*
 * Shows a class's timetable image. ok parses a JSON list of curricula, builds one type label per
 * row, and loads the first row. refresh(id) fetches that curriculum record, loads its PNG through
 * Universal Image Loader, and replaces the layout's contents with a fixed-scale GestureImageView.
 * changeImageListener, attached by the parent to a header button, offers the labels in a
 * single-choice dialog and loads the chosen row. rowList, types and currentType share one index.
 */
package cn.com.ralveren.child.module.curriculum;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.com.ralveren.child.AbstractAdapter;
import cn.com.ralveren.child.HttpAsyncTask;
import cn.com.ralveren.child.JSONullableObject;
import cn.com.ralveren.child.MainActivity;
import cn.com.ralveren.child.R;
import cn.com.ralveren.child.RefreshableFragment;
import cn.com.ralveren.child.Session;
import cn.com.ralveren.child.util.JSONUtils;
import cn.com.ralveren.child.util.URLUtils;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.polites.android.GestureImageView;

import java.util.List;

public class CurriculumFragment extends RefreshableFragment {
	private List<JSONullableObject> rowList;
	/**
	 * types[i] labels rowList[i]; null when there are no rows.
	 */
	private String[] types = null;
	/**
	 * Preselected item in the chooser dialog; ok resets it to 0 to match the row it loads.
	 */
	private int currentType = 0;
	private AbstractAdapter adapter;
	private LinearLayout curriculumLayout;

	private ProgressDialog progressDialog;

	public View.OnClickListener changeImageListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Without rows the button only shows a short "no timetable" toast.
			if (types == null) {
				Toast.makeText(v.getContext(), "无课表", Toast.LENGTH_SHORT).show();
			} else {
				new AlertDialog.Builder(v.getContext()).setTitle("请选择")
						.setSingleChoiceItems(types, currentType, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// which indexes rowList directly, because types was built in the
								// same order.
								currentType = which;
								try {
									JSONullableObject curriculum = rowList.get(which);
									refresh(curriculum.getLong("id"));
								} catch (Exception e) {
									e.printStackTrace();
								}
								dialog.dismiss();

							}
						}).setNegativeButton("取消", null).show();

			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(this.getLayoutId(), container, false);
		curriculumLayout = (LinearLayout) v.findViewById(R.id.layout);

		progressDialog = new ProgressDialog(v.getContext());
		progressDialog.setMessage("内容获取中...");

		return v;
	}

	@Override
	protected int getTitleId() {
		return -1;
	}

	@Override
	protected String getUrl() {
		// Asks for the first page of 10 rows for the session's class, so at most 10 curricula can
		// be offered.
		return URLUtils.url(MainActivity.URL_REST + "/curriculum", "page", "0", "rows", "10", "classesId", Session.getInstance().getClassesId());
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_curriculum;
	}

	@Override
	protected void ok(String content, boolean more) {

		try {
			rowList = JSONUtils.nullableList(content);
			
			// Reset before labelling, since ok always loads row 0 when there are rows.
			currentType = 0;
			if (rowList == null || rowList.size() == 0) {
				types = null;
			} else {
				types = new String[rowList.size()];
				int i = 0;
				for (JSONullableObject row : rowList) {

					// Same labelling as CurriculumAdapter: '1' single-week, '2' double-week,
					// otherwise normal.
					switch (row.getString("type").charAt(0)) {
					case '1':
						types[i] = "单周课表";
						break;

					case '2':
						types[i] = "双周课表";
						break;

					default:
						types[i] = "正常课表";
						break;
					}

					i++;
				}
			}
		} catch (Exception e) {
			// Any failure while parsing or labelling is printed; the check below still decides
			// from rowList.
			e.printStackTrace();
		}

		// An empty list clears any previously shown image; otherwise row 0 is displayed.
		if (rowList == null || rowList.size() == 0) {
			curriculumLayout.removeAllViews();
		} else {
			refresh(rowList.get(0).getLong("id"));
		}
	}

	private AbstractAdapter getAdapter() {
		if (adapter == null) {
			adapter = new CurriculumAdapter(getActivity());
		}

		return adapter;
	}

	public void refresh(Long id) {
		progressDialog.show();

		String url = MainActivity.URL_REST + "/curriculum/" + id;
		new HttpAsyncTask(url, new HttpAsyncTask.Callback() {
			@Override
			public void execute(HttpAsyncTask.Response response) {
				// Dismissed before the status check, so the dialog closes on failure too; a
				// non-200 reply leaves the previous image in place.
				progressDialog.dismiss();

				if (response.code == 200) {
					final JSONullableObject json = new JSONullableObject(response.content);
					// School 5 and curriculum 12 give URL_FILE + "/5/curriculum/12.png?time=" plus
					// updateTime. A new updateTime yields a new URL, so an earlier loaded copy is
					// not reused.
					String url = MainActivity.URL_FILE + "/" + Session.getInstance().getSchoolId() + "/curriculum/" + json.getLong("id") + ".png"
							+ "?time=" + json.getLong("updateTime");
					ImageLoader.getInstance().loadImage(url, new SimpleImageLoadingListener() {
						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							super.onLoadingComplete(imageUri, view, loadedImage);
							GestureImageView imageView = new GestureImageView(curriculumLayout.getContext());
							imageView.setImageBitmap(loadedImage);
							imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
									ViewGroup.LayoutParams.WRAP_CONTENT));
							imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
							// Equal maximum and minimum scale of 1.0 keep the image at a fixed
							// zoom.
							imageView.setMaxScale(1.0f);
							imageView.setMinScale(1.0f);

							// Clearing first leaves exactly one image in the layout.
							curriculumLayout.removeAllViews();
							curriculumLayout.addView(imageView);
						}
					});
				}

			}
		}).execute();
	}

}
