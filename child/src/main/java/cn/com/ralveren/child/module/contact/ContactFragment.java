/*
 * Shows one contact record with name, phone, email, address and logo. onCreateView wires the views
 * and their click handlers, and the response fetched from getUrl arrives in ok, which fills the
 * text views that the handlers later read.
 */
package cn.com.ralveren.child.module.contact;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.ralveren.child.JSONullableObject;
import cn.com.ralveren.child.MainActivity;
import cn.com.ralveren.child.R;
import cn.com.ralveren.child.RefreshableFragment;

import com.nostra13.universalimageloader.core.ImageLoader;

public class ContactFragment extends RefreshableFragment {

	private TextView nameView;
	private TextView phoneView;
	private TextView emailView;
	private TextView addressView;
	private ImageView imageView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		nameView = (TextView)view.findViewById(R.id.contact_name);
		phoneView = (TextView)view.findViewById(R.id.contact_phone);
		emailView = (TextView)view.findViewById(R.id.contact_email);
		addressView = (TextView)view.findViewById(R.id.contact_address);
		imageView = (ImageView) view.findViewById(R.id.contact_image);
		
		phoneView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// ACTION_DIAL only opens the dialer with the number filled in, so no call starts
				// without the user; the number is read from the view at click time, so it reflects
				// the last loaded response.
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneView.getText()));  
				startActivity(intent);  
			}
		});
		
		emailView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A mailto URI with ACTION_SENDTO limits the choice to mail apps, addressed to the
				// shown email.
				Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + emailView.getText()));  
				startActivity(intent);  
			}

		});
		
		return view;
	}

	@Override
	public int getTitleId() {
		return R.string.contact;
	}

	@Override
	public int getLayoutId() {
		return R.layout.fragment_contact;
	}

	@Override
	public String getUrl() {
		return MainActivity.URL_REST + "/contact";
	}

	@Override
	protected void ok(String response, boolean more) {
		JSONullableObject json = new JSONullableObject(response);
		this.nameView.setText(json.getString("name"));
		this.phoneView.setText(json.getString("phone"));
		this.emailView.setText(json.getString("email"));
		this.addressView.setText(json.getString("address"));
		// The time query parameter changes whenever updateTime does, so the loader treats an
		// updated logo as a new URL; for id 7 and updateTime 1500 the path ends in
		// /7/logo.png?time=1500.
		ImageLoader.getInstance().displayImage(MainActivity.URL_FILE + "/" + json.getLong("id") + "/logo.png?time=" + json.getLong("updateTime"), imageView);
	}

}
