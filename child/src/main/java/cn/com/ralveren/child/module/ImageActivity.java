/*
 * Steps forward through a list of picture URLs one tap at a time. index is the only state:
 * onCreate sets it from the extras, the click handler advances it, and show hands the current URL
 * to the shared ImageLoader.
 */
package cn.com.ralveren.child.module;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import cn.com.ralveren.child.R;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * Full-screen picture viewer. Extras: urlList (the pictures) and index (the first one shown). A
 * tap shows the next picture, and a tap on the last one closes the screen.
 */
public class ImageActivity extends Activity {

	private List<String> urlList;
	private int index;
	private ImageView imageView;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image);
		urlList = (List<String>) getIntent().getSerializableExtra("urlList");
		// Defaults to the first picture when no index is passed.
		index = getIntent().getIntExtra("index", 0);
		imageView = (ImageView) findViewById(R.id.image);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Never wraps back to the start; a tap on the last picture closes the viewer.
				if (index + 1 < urlList.size()) {
					index++;
					show();
				} else {
					finish();
				}
			}
		});
		show();
	}

	private void show() {
		ImageLoader.getInstance().displayImage(urlList.get(index), imageView);
	}
}
