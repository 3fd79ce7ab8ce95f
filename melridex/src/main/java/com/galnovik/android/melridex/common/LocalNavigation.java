/*
 * Single shared store for the cloud-file screens' navigation state; every caller reaches the same
 * instance through getInstance and changes its lists directly, since the getters hand out the live
 * lists, not copies.
 */
package com.galnovik.android.melridex.common;

import com.galnovik.android.melridex.model.Details;

import java.util.ArrayList;
import java.util.List;

/**
 * Folder stack of the cloud-file screens (index 0 is the root), the folder on screen, the
 * created/deleted entries waiting to be applied on resume, and the camera output path.
 */
public class LocalNavigation {
	/**
	 * Created when the class loads, so getInstance never returns null; nothing here synchronizes
	 * the lists or the other fields.
	 */
	private static LocalNavigation instance = new LocalNavigation();

	private Details currentDetails;
	private List<Details> navigations = new ArrayList<Details>();
	private List<Details> addList = new ArrayList<Details>();
	private List<Details> deleteList = new ArrayList<Details>();
	private String mediaPath;

	public static LocalNavigation getInstance() {
		return instance;
	}

	public Details getCurrentDetails() {
		return currentDetails;
	}

	public void setCurrentDetails(Details currentDetails) {
		this.currentDetails = currentDetails;
	}

	public List<Details> getNavigations() {
		return navigations;
	}

	public List<Details> getAddList() {
		return addList;
	}

	public List<Details> getDeleteList() {
		return deleteList;
	}

	public String getMediaPath() {
		return mediaPath;
	}

	public void setMediaPath(String mediaPath) {
		this.mediaPath = mediaPath;
	}
}
