/*
 * Maps the id of a chosen popup menu item to an integer filter code from 0 to 7.
 */
package com.galnovik.android.melridex.components;

import com.galnovik.android.melridex.R;

public class FilterComponent {
	
	public static int getFilterFromId(int id){
		// -100 stays as the result for any id outside the eight menu items.
		int filter = -100;
		if (id == R.id.pop_item_all) {
			filter = 0;
		} else if (id == R.id.pop_item_image) {
			filter = 1;
		} else if (id == R.id.pop_item_document) {
			filter = 2;
		} else if (id == R.id.pop_item_video) {
			filter = 3;
		} else if (id == R.id.pop_item_music) {
			filter = 4;
		} else if (id == R.id.pop_item_application) {
			filter = 5;
		} else if (id == R.id.pop_item_archive) {
			filter = 6;
		} else if (id == R.id.pop_item_favorite) {
			filter = 7;
		} 
		return filter;
	}
}
