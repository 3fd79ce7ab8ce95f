/*
 * Opens PersonActivity for a given type and id. For type 1, until the id has been checked, it
 * first GETs parents/{id} and replaces id with the studentId in the reply. It then sets idChecked,
 * so later clicks on this listener go straight to the activity with the stored student id.
 */
package cn.com.ralveren.child;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import cn.com.ralveren.child.module.PersonActivity;

import org.apache.http.HttpStatus;

public class HomeClickListener implements View.OnClickListener {

	private boolean idChecked = false;
	private Context context;
	private int type;
	private long id;

	public HomeClickListener(Context context, int type, boolean idChecked, long id) {
		this.context = context;
		this.type = type;
		this.idChecked = idChecked;
		this.id = id;
	}

	@Override
	public void onClick(View v) {
		if (type == 1 && !idChecked) {
			new HttpAsyncTask(MainActivity.URL_REST + "/parents/" + id, new HttpAsyncTask.Callback() {

				@Override
				public void execute(HttpAsyncTask.Response response) {
					// Only a 200 reply leads to navigation; any other code leaves the click
					// without effect.
					if (response.code == HttpStatus.SC_OK) {
						JSONullableObject jsonObject = new JSONullableObject(response.content);
						HomeClickListener.this.id = jsonObject.getLong("studentId");
						idChecked = true;
						startActivity(context);
					}
				}
			}).execute();
		} else {
			startActivity(context);
		}
	}

	private void startActivity(Context context) {
		Intent intent = new Intent(context, PersonActivity.class);
		intent.putExtra("type", type);
		intent.putExtra("id", id);
		// NO_HISTORY keeps PersonActivity out of the back stack once the user leaves it.
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		context.startActivity(intent);
	}

}
