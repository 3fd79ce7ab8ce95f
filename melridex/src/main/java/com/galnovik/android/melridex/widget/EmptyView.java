/*
 * Inflates the empty-state layout with no parent for the caller to attach. The two setters search
 * the activity's window rather than the inflated view, so they find their views only once the
 * layout has been added there. The context must be an Activity, or the cast fails.
 */
package com.galnovik.android.melridex.widget;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnovik.android.melridex.R;

public class EmptyView { 
	Context cxt;
	View emptyView;

	public EmptyView(Context cxt) {
		this.cxt = cxt;
		emptyView = getActivity().getLayoutInflater().inflate(
				R.layout.empty, null);
	}

	public View getEmptyView() {
		return emptyView;
	}
	private Activity getActivity(){
		return (Activity)cxt;
	}

	public void setEmpytDescription(String text) {
		TextView textView = (TextView)getActivity().findViewById(R.id.nofile_tv);
		textView.setText(text);
	}
	
	public void setEmptyImageResource(Integer imageResource) {
		ImageView nofileView = (ImageView)getActivity().findViewById(R.id.nofile_iv);
		nofileView.setImageResource(imageResource);
	}

}
