/*
 * Compound widget that shows an image and, once a listener is set, opens CaptureImageActivity on
 * tap. It hands that listener over in the intent so the activity can report the captured image
 * path through onCapture.
 */
package cn.com.ralveren.child.component;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.com.ralveren.child.R;

import java.io.Serializable;

/**
 * 拍照部件
 * 点击后进入拍照界面(CaptureImageActivity)
 * 
 */
public class CaptureImageView extends RelativeLayout implements Serializable {

	private Context context;
	
	private ImageView imageView;
	
	public CaptureImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public CaptureImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public CaptureImageView(Context context) {
		super(context);
		init(context);
	}

	/**
	 * Until this is called the image has no click handler, so tapping it does nothing.
	 */
	public void setOnCaptureListener(OnCaptureListener onCaptureListener) {
		imageView.setOnClickListener(new OnClickListener(onCaptureListener));
	}
	
	private void init(Context context) {
		this.context = context;
		// Inflated without a parent and then added, so the inflated root becomes this layout's
		// child.
		View view = LayoutInflater.from(context).inflate(R.layout.component_capture_image, null);
		imageView = (ImageView) view.findViewById(R.id.component_capture_image_image);
		addView(view);
	}

	/**
	 * 拍照监听器，定义onCapture函数，用于处理拍照获取的图片地址
	 * 
	 */
	public interface OnCaptureListener extends Serializable {
		public void onCapture(String file);
	}
	
	class OnClickListener implements View.OnClickListener {
		OnCaptureListener onCaptureListener;
		
		OnClickListener(OnCaptureListener onCaptureListener) {
			this.onCaptureListener = onCaptureListener;
		}
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(context, CaptureImageActivity.class);
			// Intent extras of this kind must be Serializable, which is why OnCaptureListener
			// extends Serializable.
			intent.putExtra("listener", onCaptureListener);
			context.startActivity(intent);
		}
	}
	
	public ImageView getImageView() {
		return imageView;
	}

}
