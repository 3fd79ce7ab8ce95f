/*
 * Circular progress view on a FrameLayout. It draws a full ring and a clockwise progress arc in
 * onDraw, with a centered TextView that can show the percentage. Styled attributes set colours,
 * stroke width and text options. doRound sets key, which suppresses the ring drawing, and spins
 * the whole view forever. stopRound clears key, stops the spin and restores a fixed background.
 * Progress updates redraw through invalidate, or through postInvalidate when called off the UI
 * thread.
 */
package com.galnovik.android.melridex.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galnovik.android.melridex.R;

public class CircleProgressBar extends FrameLayout {
	RectF oval;
	Paint paint;

	private float maxProgress = 100.0f;
	private float progress = 0;
	private int strokeWidth = 4;

	private int color = 0xFFFFFFFF;
	private Drawable bgColor = null;
	private int lineColor = Color.rgb(87, 135, 182);
	private boolean viewText = false;
	private int textColor = Color.RED;
	private int textSize = 17;
	private Drawable animationbg;

	private TextView innerView;
	private RotateAnimation rotateAnimation;
	private ColorStateList mTextColor;
	public CircleProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 设置为false ，在 ViewGroup 中 重载了 onDraw()方法
		setWillNotDraw(false);
		oval = new RectF();
		paint = new Paint();
		rotateAnimation = new RotateAnimation(0, 360f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		TypedArray arr = context.obtainStyledAttributes(attrs,
				R.styleable.CircleProgressBar, 0, 0);
		// Attributes are read by position 0 to 6, so this order must match the CircleProgressBar
		// styleable declaration.
		strokeWidth = arr.getInteger(0, strokeWidth);
		color = arr.getColor(1, color);
		bgColor = arr.getDrawable(2);
		lineColor = arr.getColor(3, lineColor);
		viewText = arr.getBoolean(4, false);
		mTextColor = arr.getColorStateList(5);
		if (mTextColor != null){
			textColor =  mTextColor.getColorForState(
	                getDrawableState(), textColor);
		}
		// The default of 17 is treated as sp and converted to pixels; a set attribute overrides it
		// with its own pixel size.
		textSize = arr.getDimensionPixelSize(6, (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_SP, textSize, getResources().getDisplayMetrics()));

		innerView = new TextView(context);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.topMargin = 10;
		layoutParams.gravity = Gravity.CENTER;
		innerView.setLayoutParams(layoutParams);
		innerView.setTextColor(textColor);
		innerView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		innerView.setGravity(Gravity.CENTER);
		addView(innerView);
		innerView.setText("未开始");
		if (viewText){
			innerView.setVisibility(View.VISIBLE);
		} else{
			innerView.setVisibility(View.GONE);
		}

		arr.recycle();
	}

	private boolean key = false;

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// While doRound is active, key is true and no ring or arc is drawn, leaving only the
		// background and the child view to rotate.
		if (!key) {
			int width = this.getWidth();
			int height = this.getHeight();
			// The smaller side is used but the square stays anchored at the top-left, so a 200x120
			// view draws in the 120x120 square at (0,0).
			if (width != height) {
				int min = Math.min(width, height);
				width = height = min;
			}
			paint.setAntiAlias(true); // 设置画笔为抗锯齿
			paint.setColor(color); // 设置画笔颜色

			// The background drawable is painted only when the percentage text is enabled.
			if (bgColor != null && viewText) {
				bgColor.setBounds(0, 0, width, height);
				bgColor.draw(canvas);
			} else {
				canvas.drawColor(Color.TRANSPARENT); // 透明背景
			}

			paint.setStrokeWidth(strokeWidth); // 线宽
			paint.setStyle(Style.STROKE);
			// Insetting by half the stroke keeps the line inside the bounds. Integer division
			// applies, so a stroke width of 5 insets by 2.
			oval.left = strokeWidth / 2; // 左上角x
			oval.top = strokeWidth / 2; // 左上角y
			oval.right = width - strokeWidth / 2; // 右下角x
			oval.bottom = height - strokeWidth / 2; // 右下角y
			canvas.drawArc(oval, -90, 360, false, paint); // 绘制进度条背景圆圈

			paint.setColor(lineColor);

			// The sweep is 360 × progress / maxProgress starting at 12 o'clock; progress 25 of 100
			// draws 90°. Negative progress draws no arc.
			if (progress >= 0) {
				canvas.drawArc(oval, -90, 360 * (progress / maxProgress),
						false, paint); // 绘制进度圆弧
			}

			paint.setStrokeWidth(1);
		}

	}

	public void setAnimationbg(Drawable animationbg) {
		this.animationbg = animationbg;
	}

	/**
	 * The background is swapped and progress reset only if setAnimationbg supplied a drawable. The
	 * label is hidden in every case, and the view turns once every 2 seconds at constant speed
	 * about its centre.
	 */
	public void doRound() {
		key = true;
		if (animationbg != null) {
			setBackground(animationbg);
			setProgress(0);
		}
		innerView.setVisibility(View.GONE);
		rotateAnimation.setDuration(2000);
		rotateAnimation.setRepeatCount(Animation.INFINITE);
		LinearInterpolator lin = new LinearInterpolator();
		rotateAnimation.setInterpolator(lin);

		this.setAnimation(rotateAnimation);
		this.startAnimation(rotateAnimation);
	}

	public void stopRound() {
		key = false;
		clearAnimation();
		// Always restores lw_center_bg_img, whatever background was set before doRound.
		setBackground(getResources().getDrawable(R.drawable.lw_center_bg_img));
		setProgress(0);
		invalidate();
	}

	/**
	 * 设置进度条的颜色
	 * 
	 * @param
	 */
	public void setLineColor(int lineColor) {
		this.lineColor = lineColor;
	}

	public int getLineColor() {
		return lineColor;
	}

	/**
	 * 设置进度百分比字体的颜色
	 * 
	 * @param
	 */
	public void setTextColor(int textColor) {
		// Only stored; it is applied at the next setProgress, and then only when no colour state
		// list came from the attributes.
		this.textColor = textColor;
	}

	public float getMaxProgress() {
		return maxProgress;
	}

	public void setMaxProgress(float maxProgress) {
		this.maxProgress = maxProgress;
	}

	public void setProgress(float progress) {
		 
		this.progress = progress;
		if (viewText && 0 <= progress) {
			// "%.00f" prints no decimals, so 42.6 shows "43%". The label shows raw progress, not
			// progress / maxProgress: with max 200 and progress 100 it reads "100%" while the arc
			// is half full.
			StringBuilder sb = new StringBuilder(String.format("%.00f", progress));
			sb.append("%");
			innerView.setVisibility(View.VISIBLE);
			if (mTextColor != null) {
				innerView.setTextColor(mTextColor);
			} else {
				innerView.setTextColor(textColor);
			}
			innerView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			innerView.setText(sb);
		}
		invalidate();
	}

	public float getProgress() {
		return progress;
	}

	/**
	 * 在非ui线程中使用
	 * 
	 * @param progress
	 */
	public void setProgressNotInUiThread(int progress) {
		// Skips the label update, so the text keeps its last value; postInvalidate queues the
		// redraw on the UI thread.
		this.progress = progress;
		this.postInvalidate();

	}

	public TextView getInnerView() {
		return innerView;
	}

	public void setInnerViewText(String text) {
		innerView.setText(text);
	}
	
	@Override
	public void setBackground(Drawable background) {
		// setBackground exists from API 16; older versions use setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
			super.setBackground(background);
		}else{
			setBackgroundDrawable(background);
		}
	}
}
