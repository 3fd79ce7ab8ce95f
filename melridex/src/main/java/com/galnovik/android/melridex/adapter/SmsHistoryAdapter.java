package com.galnovik.android.melridex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galnovik.android.melridex.R;
import com.melridex.client.bean.sms.SmsHistory;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists SMS backup records. The list passed in is kept and changed in place, so the caller's
 * reference sees add and remove. None of the mutators call notifyDataSetChanged; the caller must.
 */
public class SmsHistoryAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<SmsHistory> smsList;

	private View.OnClickListener onClickListener;

	public SmsHistoryAdapter(Context context, List<SmsHistory> smsList) {
		// Cache the LayoutInflate to avoid asking for a new one each time.
		mInflater = LayoutInflater.from(context);
		this.smsList = smsList;
	}

	/**
	 * A null list from the constructor is replaced on the first add.
	 */
	public void add(SmsHistory smsHistory){
		if(smsList==null){
			smsList=new ArrayList<SmsHistory>();
		}
		smsList.add(smsHistory);
	}
	
	/**
	 * Drops every entry whose signature matches ignoring case, not only the first. The same list
	 * object is cleared and refilled, so outside references stay valid.
	 */
	public void remove(SmsHistory smsHistory){
		if(smsList!=null){
			List<SmsHistory> smsNewList=new ArrayList<SmsHistory>();
			for(SmsHistory sms:smsList){
				if(!sms.signature.equalsIgnoreCase(smsHistory.signature)){
					smsNewList.add(sms);
				}
			}
			smsList.clear();
			smsList.addAll(smsNewList);	
		}
	}

	/**
	 * @see android.widget.ListAdapter#getCount()
	 */
	public int getCount() {
		return smsList == null ? 0 : smsList.size();
	}

	/**
	 * @see android.widget.ListAdapter#getItem(int)
	 */
	public SmsHistory getItem(int position) {
		// Unlike getCount, this has no null guard, so only call it with a position below getCount.
		return smsList.get(position);
	}

	/**
	 * Always returns 0; items have no stable id.
	 * 
	 * @see android.widget.ListAdapter#getItemId(int)
	 */
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Make a view to hold each row.
	 * 
	 * @see android.widget.ListAdapter#getView(int, android.view.View,
	 *      android.view.ViewGroup)
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		// A ViewHolder keeps references to children views to avoid unneccessary
		// calls
		// to findViewById() on each row.
		ViewHolder holder;
		SmsHistory smsHistoryBean = smsList.get(position);

		// When convertView is not null, we can reuse it directly, there is no
		// need
		// to re-inflate it. We only inflate a new View when the convertView
		// supplied
		// by ListView is null.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.lw_sms_record_item, parent, false);

			// Creates a ViewHolder and store references to the children
			// views
			// we want to bind data to.
			holder = new ViewHolder();
			convertView.setTag(holder);
			holder.smsTimestamp = (TextView) convertView.findViewById(R.id.sms_timestamp);
			holder.smsSize = (TextView) convertView.findViewById(R.id.sms_size);
			holder.smsModel = (TextView) convertView.findViewById(R.id.sms_model);
			// The listener is attached only when a row is inflated, so setOnClickListener must run
			// before the list first draws.
			holder.smsDelete = convertView.findViewById(R.id.sms_delete);
			holder.smsDelete.setOnClickListener(onClickListener);
		} else {
			// Get the ViewHolder back to get fast access to the TextViews.
			holder = (ViewHolder) convertView.getTag();
		}
		// This is reset on every bind because recycled rows still carry an earlier item's
		// position. The click listener reads the row from this tag.
		holder.smsDelete.setTag(position);
		holder.smsTimestamp.setText(smsHistoryBean.updatetime);
		// The count is wrapped in String.valueOf because setText(int) would treat it as a string
		// resource id.
		holder.smsSize.setText(String.valueOf(smsHistoryBean.count));
		holder.smsModel.setText(smsHistoryBean.devicename);

		return convertView;
	}

	/**
	 * The ViewHolder is just a container for the views that are repeated on
	 * each row.
	 */
	private static class ViewHolder {
		TextView smsTimestamp;
		TextView smsSize;
		TextView smsModel;
		View smsDelete;

	}

	public View.OnClickListener getOnClickListener() {
		return onClickListener;
	}

	public void setOnClickListener(View.OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
	}
	
	
}
