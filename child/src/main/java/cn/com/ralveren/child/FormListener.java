/*
 * Click listener for form submit buttons that adds submit(), which FormActivity.onClick calls only
 * after validation passes.
 */
package cn.com.ralveren.child;

import android.view.View;

public interface FormListener extends View.OnClickListener {

	void submit();

}
