/*
 * Process-wide holder of auto-backup settings and progress, shared by the code that sets the
 * flags, by BackUpTask and by the uploader. BackUpTask reads the need-backup, per-kind enable and
 * only-wify flags, then writes the counts, resets the sent counters, stores the pending list and
 * starts the AutoUploadOperate kept here. The defaults leave backup off for both kinds, with
 * only-wify on.
 */
package com.galnovik.android.melridex.task.images;

import com.galnovik.android.melridex.model.Details;
import com.galnovik.android.melridex.operate.AutoUploadOperate;

import java.util.ArrayList;

public class BackupRealtime {
	
	/**
	 * Created when the class loads, so getInstance never returns null.
	 */
	private static BackupRealtime backupRealtime = new BackupRealtime();
	/**
	 * Until it is set true, BackUpTask returns without collecting files.
	 */
	private boolean isNeedBackup = false;
	private boolean autoBackupImage = false;
	private boolean autoBackupVideo = false;
	/**
	 * When a kind is enabled, it waits for Utils.isWify by default.
	 */
	private boolean autoBackupImageOnlyWify = true;
	private boolean autoBackupVideoOnlyWify = true;
	/**
	 * The counts are set by BackUpTask from the size of each pending list, and the matching sent
	 * values are reset to 0 on each run that includes that kind.
	 */
	private Integer imagesCount = 0;
	private Integer videosCount = 0;
	private Integer imagesSend = 0;
	private Integer videosSend = 0;
	/**
	 * Null until it is set; BackUpTask then builds the list but does not start an upload.
	 */
	private AutoUploadOperate autoUploadOperate;
	
	/**
	 * Replaced whole by setmBackUpLoadList; the getter returns the same list object, so changes
	 * made through it alter the shared state.
	 */
	private ArrayList<Details> mBackUpLoadingList = new ArrayList<Details>();
	
	public static BackupRealtime getInstance(){
		return backupRealtime;
	}
	
	public boolean isNeedBackup() {
		return isNeedBackup;
	}
	public void setNeedBackup(boolean isNeedBackup) {
		this.isNeedBackup = isNeedBackup;
	}
	public boolean isAutoBackupImage() {
		return autoBackupImage;
	}
	public void setAutoBackupImage(boolean autoBackupImage) {
		this.autoBackupImage = autoBackupImage;
	}
	public boolean isAutoBackupVideo() {
		return autoBackupVideo;
	}
	public void setAutoBackupVideo(boolean autoBackupVideo) {
		this.autoBackupVideo = autoBackupVideo;
	}
	public Integer getImagesCount() {
		return imagesCount;
	}
	public void setImagesCount(Integer imagesCount) {
		this.imagesCount = imagesCount;
	}
	public Integer getVideosCount() {
		return videosCount;
	}
	public void setVideosCount(Integer videosCount) {
		this.videosCount = videosCount;
	}

	public AutoUploadOperate getAutoUploadOperate() {
		return autoUploadOperate;
	}

	public void setAutoUploadOperate(AutoUploadOperate autoUploadOperate) {
		this.autoUploadOperate = autoUploadOperate;
	}

	public ArrayList<Details> getmBackUpLoadList() {
		return mBackUpLoadingList;
	}

	public void setmBackUpLoadList(ArrayList<Details> mBackUpLoadList) {
		this.mBackUpLoadingList = mBackUpLoadList;
	}

	public boolean isAutoBackupImageOnlyWify() {
		return autoBackupImageOnlyWify;
	}

	public void setAutoBackupImageOnlyWify(boolean autoBackupImageOnlyWify) {
		this.autoBackupImageOnlyWify = autoBackupImageOnlyWify;
	}

	public boolean isAutoBackupVideoOnlyWify() {
		return autoBackupVideoOnlyWify;
	}

	public void setAutoBackupVideoOnlyWify(boolean autoBackupVideoOnlyWify) {
		this.autoBackupVideoOnlyWify = autoBackupVideoOnlyWify;
	}

	public Integer getImagesSend() {
		return imagesSend;
	}

	public void setImagesSend(Integer imagesSend) {
		this.imagesSend = imagesSend;
	}

	public Integer getVideosSend() {
		return videosSend;
	}

	public void setVideosSend(Integer videosSend) {
		this.videosSend = videosSend;
	}
}
