/*
 * Uploads one local file, described by the "detail" Details entry of the operation's extras, and
 * reports progress through the UpProListener. run() calls handleOperate, which copies the file
 * fields and computes a signature hash. For an "s3" data server it then streams the whole file.
 * Otherwise it first tries a hash-only upload, then posts files smaller than one block in a single
 * request and splits larger ones into blocks tracked by BlockData, with upload() and read()
 * sharing the offset and size fields. Every successful route ends in uploadThumbnail, which sends
 * the success message.
 */
package com.galnovik.android.melridex.runnables;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.db.ActionDB;
import com.galnovik.android.melridex.http.base.AbstractOperation;
import com.galnovik.android.melridex.http.base.OperationListener;
import com.galnovik.android.melridex.listener.UpProListener;
import com.galnovik.android.melridex.model.BlockData;
import com.galnovik.android.melridex.model.BlockInfo;
import com.galnovik.android.melridex.model.Details;
import com.galnovik.android.melridex.util.MLog;
import com.galnovik.android.melridex.util.Utils;
import com.melridex.client.MelridexAPI;
import com.melridex.client.exception.MelridexException;
import com.melridex.client.exception.MelridexIOException;
import com.melridex.client.exception.MelridexServerException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.util.HashMap;

public class UploaderRunnable extends AbstractOperation {

	/**
	 * Opened read-only in startResumeUpload and read by read() at explicit seek positions, one
	 * block at a time.
	 */
	private RandomAccessFile input;

	/**
	 * Byte position to resume from; it starts as the Details progress value and, in
	 * startMinUpload, is replaced by the offset the server returns.
	 */
	private long upOffset;

	/**
	 * Local file that is hashed and read; path below is the remote target passed to every API
	 * call.
	 */
	private String filePath;

	private String path;

	private long fileSize;

	/**
	 * Signature of the local file, used for the hash-only upload, every post and the thumbnail;
	 * null makes handleOperate stop before any upload.
	 */
	private String hash;

	private BlockData bData = null;

	private UpProListener pListener;

	/**
	 * Per-block status string with one character per block; it is rebuilt as all zeros when its
	 * length does not match the block count.
	 */
	private String description;

	private String icon;

	private String version;

	/**
	 * Cleared the first time the server answers a small-file post with success false.
	 */
	private boolean isOffset = true;

	public UploaderRunnable(final Bundle pDatas,
			final OperationListener pListener) {
		// Uses action id 10 when the caller supplies none.
		super(10, pDatas, pListener);
	}

	public UploaderRunnable(final Integer pActionId, final Bundle pDatas,
			final OperationListener pListener) {
		super(pActionId, pDatas, pListener);
	}

	/**
	 * Must be set before run(), because handleOperate calls the listener before anything else.
	 */
	public void setCallBack(UpProListener pListener) {
		this.pListener = pListener;
	}

	/**
	 * Copies the Details fields into this runnable and hashes the file; any exception, such as a
	 * missing Details entry, makes it return null.
	 */
	private Details setData(final Bundle pData) {
		Details details = null;
		try {
			details = (Details) pData.getSerializable("detail");
			this.path = details.getPath();
			this.filePath = details.getObjectPath();
			this.fileSize = details.getSize();
			this.version = details.getVersion();
			this.upOffset = details.getProValue();
			this.description = details.getProDescription();
			this.icon = details.getIcon();
			MLog.d(this.getClass().getSimpleName(), "## start gethash...  ");
			// Hashing is the last step, so hash stays null if any earlier read of the Details
			// throws.
			this.hash = Utils.getSignature(this.filePath);
		} catch (Exception e) {
			details = null;
		}
		return details;
	}

	/**
	 * Catches Exception and OutOfMemoryError so these failures are only logged instead of leaving
	 * run().
	 */
	@Override
	public void run() {
		try {
			MLog.d(this.getClass().getSimpleName(), "## start UploaderBuilder ");
			handleOperate();
			MLog.d(this.getClass().getSimpleName(), "end UploaderBuilder ");
		} catch (Exception e) {
			e.printStackTrace();
			MLog.w(this.getClass().getSimpleName(), e.getStackTrace()
					.toString());
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			MLog.w(this.getClass().getSimpleName(), e.getStackTrace()
					.toString());
		}
	}

	private void handleOperate() {
		// Progress is reset to 0 and message 1 is sent before the file is read, so the listener
		// sees the start even when hashing fails.
		this.pListener.setProValue(0);
		this.pListener.onMessage(1, null);
		Details details = setData(super.getExtras());
		if (this.hash == null) {
			return;
		}
		Details tmpDetail;
		// An "s3" data server skips the hash-only attempt and the size split.
		if ("s3".equals(MelridexContext.mServerInfo.getDataServer())) {
			try {
				startUploadS3(details);
			} catch (InterruptedException e) {
				this.sendExceptionMsg(e, this.mService
						.getString(R.string.stop_thread));
				e.printStackTrace();
				MLog.d(this.getClass().getSimpleName(),
						"## upload is Force stop");
			} catch (MelridexServerException e) {
				this.sendExceptionMsg(e);
				e.printStackTrace();
			} catch (MelridexIOException e) {
				this.sendExceptionMsg(e);
			} catch (Exception e) {
				this.sendExceptionMsg(e, this.mService
						.getString(R.string.net_error));
				e.printStackTrace();
				MLog.e(this.getClass().getSimpleName(),
						"## upload is wrong error info "
								+ (e.getMessage() == null ? "none error message"
										: e.getMessage()));
			}
		} else {
            // A stored record with the same hash supplies the thumbnail and object path if the
            // hash-only upload succeeds.
            tmpDetail = ActionDB.queryFileByHash(mService, hash);
			MelridexAPI.Entry entry = null;
			try {
				// Hash-only upload: no file content is passed, only path, hash and version, and a
				// non-null entry ends the upload here.
				entry = secondUpload();
				if (entry != null) {
					Log.v("上传完毕了", "ok了");
					if (tmpDetail != null) {
						details.setThumbnail(tmpDetail.getThumbnail());
						details.setObjectPath(tmpDetail.getObjectPath());
					}
					Bundle pDatas = new Bundle();
					pDatas.putSerializable("detail", details);
					// The extras are replaced with a bundle holding the updated Details before the
					// thumbnail step.
					super.setExtras(pDatas);
					uploadThumbnail(entry);
					return;
				}
			} catch (MelridexServerException e) {
				// A 409 answer ends the upload with a network error message; other server errors
				// fall through to the content upload.
				if (e.error == 409) {
					MLog.d(this.getClass().getSimpleName(),
							"## upload sec failed, no permission ");
					this.sendExceptionMsg(e, this.mService
							.getString(R.string.net_error));
					return;
				}
			} catch (MelridexException e) {
				Log.v("这里出错误了", e.getMessage() == null ? "none error message" : e.getMessage());
				MLog.d(this.getClass().getSimpleName(),
						"## upload sec failed, need upload file ");
			}
			// Files smaller than one block go in a single post; with a 4 MB block, a 3 MB file
			// takes startMinUpload and a 4 MB file takes the block route.
			if (this.fileSize < MelridexContext.mSystemInfo.getBlockSize()) {
				Log.v("小文件上传", "小文件上传");
				MLog.d(this.getClass().getSimpleName(), "## fle min upload ");
				try {
					startMinUpload(details);
				} catch (InterruptedException e) {
					this.sendExceptionMsg(e, this.mService
							.getString(R.string.stop_thread));
					MLog.d(this.getClass().getSimpleName(),
							"## upload is Force stop");
				} catch (MelridexServerException e) {
					Log.v("这里o错误了", e.getMessage() == null ? "none error message" : e.getMessage());
					this.sendExceptionMsg(e);
				} catch (MelridexIOException e) {
					Log.d("这里e错误了", e.getMessage() == null ? "none error message" : e.getMessage());
					this.sendExceptionMsg(e);
				} catch (Exception e) {
					Log.d("这里ye错误了", e.getMessage() == null ? "none error message" : e.getMessage());
					this.sendExceptionMsg(e, this.mService
							.getString(R.string.net_error));
					MLog.e(this.getClass().getSimpleName(),
							"## upload is wrong error info "
									+ (e.getMessage() == null ? "none error message"
											: e.getMessage()));
				}
			} else {
				try {
					// The extras are reset here because the block route does not write the Details
					// back itself.
					Bundle pDatas = new Bundle();
					pDatas.putSerializable("detail", details);
					super.setExtras(pDatas);
					startResumeUpload();
				} catch (Exception e) {
					Log.v("这里hai错误了", e.getMessage() == null ? "none error message" : e.getMessage());
					this.sendExceptionMsg(e, this.mService
							.getString(R.string.net_error));
					e.printStackTrace();
					MLog.e(this.getClass().getSimpleName(),
							"## upload is wrong error info "
									+ (e.getMessage() == null ? "none error message"
											: e.getMessage()));
				} catch (OutOfMemoryError e) {
					Log.v("这里hai错误了", e.getMessage() == null ? "none error message" : e.getMessage());
					e.printStackTrace();
					MLog.e(this.getClass().getSimpleName(),
							"## upload is wrong error info "
									+ (e.getMessage() == null ? "none error message"
											: e.getMessage()));
				}
			}
		}
	}

	/**
	 * Any exception inside is logged and turned into a null entry, which the caller treats as a
	 * signal to upload the content.
	 */
	private MelridexAPI.Entry secondUpload() throws MelridexException {
		MelridexAPI.Entry entry = null;
		try {
			MLog.d(UploaderRunnable.class.getSimpleName(),
					"## start second upload path : " + this.path);
			entry = MelridexContext.mApi.putFileSec(this.path,this.hash, this.version);
		} catch (Exception e) {
			MLog.w(this.getClass().getSimpleName(), "## fle min upload ");
		}
		return entry;
	}

	/**
	 * Streams the whole file from offset 0 with paramsData; only files under one block size have
	 * their Details written back to the extras.
	 */
	private void startUploadS3(final Details details)
			throws IOException, InterruptedException, MelridexException,
			IllegalStateException, URISyntaxException {
		MLog.d(UploaderRunnable.class.getSimpleName(),
				"## start upload to S3 offset : " + this.upOffset);
		// A zero-length file would divide by zero, so 50 is reported; otherwise the integer
		// quotient upOffset / fileSize is sent, e.g. 0 for offset 0.
		if (fileSize == 0)
			pListener.onMessage(50, null);
		else
			pListener.onMessage((int) (upOffset / fileSize), null);

		FileInputStream fis;
		try {
			fis = new FileInputStream(new File(filePath));
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			this.sendNotOlayMsg(0, this.mService
					.getString(R.string.upload_false));
			return;
		}
		// Sleeping throws InterruptedException if the thread was interrupted, which handleOperate
		// reports as a forced stop.
		Thread.sleep(10);
		MelridexAPI.Entry entry = MelridexContext.mApi.paramsData(this.path,
				fis, this.hash, this.fileSize, 0, this.pListener);
		if (entry == null) {
			this.sendNotOlayMsg(0, this.mService
					.getString(R.string.upload_false));
		} else {
			pListener.onMessage(100, null);
			if (this.fileSize < MelridexContext.mSystemInfo.getBlockSize()) {
				Bundle pData = new Bundle();
				pData.putSerializable("detail", details);
				super.setExtras(pData);
			}
			uploadThumbnail(entry);
		}
	}

	/**
	 * Posts the file in one request starting at upOffset; when the server replies with success
	 * false, it adopts the server's offset and calls itself again.
	 */
	private void startMinUpload(final Details details) throws IOException,
			InterruptedException, MelridexException {
		MLog.d(UploaderRunnable.class.getSimpleName(),
				"## start min upload offset : " + this.upOffset);
		if (fileSize == 0)
			pListener.onMessage(50, null);
		else
			pListener.onMessage((int) (upOffset / fileSize), null);
		FileInputStream fis;
		try {
			fis = new FileInputStream(new File(filePath));
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			this.sendNotOlayMsg(0, this.mService
					.getString(R.string.upload_false));
			return;
		}
		Thread.sleep(1);
		MelridexAPI.Entry entry = MelridexContext.mApi.postFile(this.path, fis,
				this.hash, this.fileSize, this.upOffset, true, this.version,
				this.pListener);
		if (entry == null && !isOffset) {
			this.sendNotOlayMsg(0, this.mService
					.getString(R.string.upload_false));
		} else {
			// A success-false reply carries the offset the server already holds, e.g. 2048, and
			// the next post starts there.
			if (entry.success == false) {
				isOffset = false;
				upOffset = entry.offset;
				Log.v("死循环啦", "死啦");
				startMinUpload(details);
			} else {
				pListener.onMessage(100, null);
				Bundle pData = new Bundle();
				pData.putSerializable("detail", details);
				super.setExtras(pData);
				uploadThumbnail(entry);
			}
		}

	}

	/**
	 * Splits the file into block-size pieces, restores or resets the per-block status, then runs
	 * upload() and finishes with the thumbnail step.
	 */
	private void startResumeUpload() throws Exception {
		try {
			// Ceiling division: a 10 MB file with 4 MB blocks gives 2, plus 1 for the remainder,
			// so 3 blocks.
			int bCount = (int) (this.fileSize /MelridexContext.mSystemInfo.getBlockSize());
			if (this.fileSize % MelridexContext.mSystemInfo.getBlockSize() > 0) {
				bCount++;
			}
			// A saved status string of the wrong length cannot describe these blocks, so it is
			// discarded; the do-while appends bCount zeros, e.g. "000" for 3 blocks.
			if (this.description == null
					|| this.description.length() != bCount) {
				this.description = new String();
				do {
					this.description += "0";
				} while (--bCount > 0);
			}

			this.bData = new BlockData(
					MelridexContext.mSystemInfo.getBlockSize(), this.description);
			// Reports the bytes already counted as uploaded, as upload count times block size,
			// before any new block is sent.
			this.pListener.onResume(this.bData.getUploadCount()
					* MelridexContext.mSystemInfo.getBlockSize(),
					this.description);

			this.input = new RandomAccessFile(this.filePath, "r");
			if (this.input == null) {
				this.sendNotOlayMsg(0, this.mService
						.getString(R.string.upload_false));
				throw new Exception();
			}
			try {

				MelridexAPI.Entry entry = upload();
				// The thumbnail step runs when every block is marked done, or when the server's
				// last reply was a success carrying a path.
				if (entry != null && (this.bData.isSuccess()
						|| (entry.success && entry.path != null))) {
					uploadThumbnail(entry);
				}

			} catch (InterruptedException e) {
				this.sendExceptionMsg(e, this.mService
						.getString(R.string.stop_thread));
				e.printStackTrace();
				MLog.d(this.getClass().getSimpleName(),
						"## upload is Force stop");
			} catch (MelridexServerException e) {
				this.sendExceptionMsg(e);
				e.printStackTrace();
			} catch (MelridexIOException e) {
				this.sendExceptionMsg(e);
			} catch (Exception e) {
				this.sendExceptionMsg(e, this.mService
						.getString(R.string.net_error));
				e.printStackTrace();
				MLog.e(this.getClass().getSimpleName(),
						"## upload is wrong error info "
								+ (e.getMessage() == null ? "none error message"
										: e.getMessage()));
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}

		} catch (OutOfMemoryError e) {
			MLog.e(this.getClass().getSimpleName(),
					"## upload is wrong error info "
							+ (e.getMessage() == null ? "none error message"
									: e.getMessage()));
		}
	}

	/**
	 * offset 当前已经读到的位置
	 */
	long offset;

	/**
	 * size 总共要读取的数据
	 */
	long size;

	/**
	 * 从当前 offset 读取数据，直到读完 size
	 */
	public int read(byte[] retVal) throws IOException {
		int readBytes = 0;
		// A spent byte budget returns -1, which ends the copy loop in upload().
		if (this.size <= 0) {
			readBytes = -1;

		} else {
			// Seeks on every call so reads follow offset rather than the file's own pointer.
			this.input.seek(this.offset);
			readBytes = this.input.read(retVal);
			if (readBytes == -1) {
				readBytes = -1;
			} else {
				this.offset += readBytes;
				this.size -= readBytes;
			}
		}

		return readBytes;
	}

	/**
	 * Sends blocks from BlockData until all are marked done, reading each one through read() into
	 * memory and posting it with its block offset; it returns the last server entry, or null if
	 * none was posted.
	 */
	private MelridexAPI.Entry upload() throws IOException, InterruptedException,
			MelridexException {
		int blockSize;
		InputStream fis = null;
		ByteArrayOutputStream dos = null;
		MelridexAPI.Entry entry = null;
		try {
			blockSize = (int) MelridexContext.mSystemInfo.getBlockSize();
			 Log.v("大小",blockSize+"大小");
			// The read buffer is at most 8 KB, and smaller when the block itself is smaller.
			int bufCount = Math.min(8 * 1024, blockSize);
			int errorMax = 0;
			int count = 0;
			// Allows two attempts per block in total, e.g. 6 passes for 3 blocks, before giving up
			// with an upload failure.
			errorMax = this.bData.getBlockCount() * 2;
			byte buf[] = null;

			while (!this.bData.isSuccess()) {
				if (count >= errorMax) {
					this.sendNotOlayMsg(0, this.mService
							.getString(R.string.upload_false));
					break;
				}
				if (!MelridexContext.SystemInitialized) {
					this.sendNotOlayMsg(0, this.mService
							.getString(R.string.upload_false));
					break;
				} else {
					count++;
				}

				// The attempt counter has already been bumped, so each one-second pause here also
				// uses up an attempt.
				if (MelridexContext.mSystemNotify.isNotifyThreadWait()) {
					Thread.sleep(1000);
					continue;
				}
				// The stop flag is reset before throwing so the next upload does not stop at once;
				// startResumeUpload turns the exception into a stop message.
				if (MelridexContext.mSystemNotify.isNotifyUploadStop()) {
					MelridexContext.mSystemNotify.setNotifyUploadStop(false);
					throw new InterruptedException();
				}

				// getNextBlock supplies the offset and byte count of the block to send; null ends
				// the loop with a failure message.
				BlockInfo binfo = this.bData.getNextBlock();
				if (binfo == null) {
					MLog.e(this.getClass().getSimpleName(),
							"## BlockInfo is null");
					this.sendNotOlayMsg(0, this.mService
							.getString(R.string.upload_false));
					break;
				}

				this.offset = binfo.getOffset();
				this.size = binfo.getCount();
				buf = new byte[bufCount];
				
				dos = new ByteArrayOutputStream(blockSize);
				long bSize = 0;
				int bytes = 0;
				// Copies the block into memory in buffer-sized reads until read() reports that the
				// block's byte count is used up.
				while (true) {
					bytes = this.read(buf);
					if (bytes == -1) {
						break;
					}
					dos.write(buf, 0, bytes);
					dos.flush();
				}
				try {
					bSize = dos.size();
					MLog.d(this.getClass().getSimpleName(), "## upload size: "
							+ bSize);
					fis = new ByteArrayInputStream(dos.toByteArray());

				} catch (Exception e) {
					e.printStackTrace();
					// A block that cannot be wrapped is marked not done before the next pass.
					this.bData.updateBlockSuccess(binfo.getOffset(), false);
					continue;
				} catch (OutOfMemoryError e) {
					MLog.e(this.getClass().getSimpleName(),
							"## upload is wrong error info "
									+ (e.getMessage() == null ? "none error message"
											: e.getMessage()));
				}
				try {
					// Each post sends this block's bytes and length with its offset, plus the
					// whole-file hash and size.
					entry = MelridexContext.mApi.postMultipartFile(this.path,
							fis, bSize, this.hash, this.fileSize,
							binfo.getOffset(), true, this.version,
							this.pListener);
					fis.close();
					dos.close();

					fis = null;
					dos = null;
					if (entry.success == false) {
						// On failure the server's offset is mapped to its block start; e.g. offset
						// 9 MB with 4 MB blocks gives index 2 and start 8 MB, and both that block
						// and the current one are marked not done.
						int index = (int) (entry.offset / MelridexContext.mSystemInfo
								.getBlockSize());
						this.bData.updateBlockSuccess(
								index * MelridexContext.mSystemInfo
										.getBlockSize(), false);
						this.bData.updateBlockSuccess(binfo.getOffset(), false);
					} else {
						// 服务器已返回完整文件，上传结束
						if (entry.path != null) {
							break;
						}
						this.bData.updateBlockSuccess(binfo.getOffset(), true);
					}
					MLog.d(this.getClass().getSimpleName(),
							"## upload server block: "
									+ this.bData.getDescription());
					// Progress is reported after every block as upload count times block size,
					// together with the status string.
					this.pListener.onResume(this.bData.getUploadCount()
							* MelridexContext.mSystemInfo.getBlockSize(),
							this.bData.getDescription());
					Thread.sleep(10); // 线程睡眠10毫秒
				} catch (OutOfMemoryError p) {
					MLog.e(this.getClass().getSimpleName(),
							"## upload is wrong error info "
									+ (p.getMessage() == null ? "none error message"
											: p.getMessage()));
					break;
				}
			}
		} catch (OutOfMemoryError p) {
			MLog.e(this.getClass().getSimpleName(),
					"## upload is wrong error info "
							+ (p.getMessage() == null ? "none error message"
									: p.getMessage()));
		} finally {
			// Closes streams left open when the loop exits early or throws.
			if (fis != null) {
				fis.close();
			}
			if (dos != null) {
				dos.close();
			}
		}
		return entry;
	}

	/**
	 * Posts a JPEG thumbnail only when the entry says one exists and should be uploaded and the
	 * local record has a thumbnail id; every branch then sends progress 100 and the success
	 * message with the entry.
	 */
	private void uploadThumbnail(final MelridexAPI.Entry pEntry) {

		if (pEntry.thumbExists) {
			if (pEntry.thumbUpload) {
				String lat = null;
				String lng = null;

				// 获取缩略图信息，longID和经纬度
				HashMap<String, String> reHash = ActionDB
						.getThumbnail(mService, filePath, icon);

				// 根据ID查找缩略图
				if (reHash.containsKey("thumbnail")) {
					long thumbID = Long.parseLong(reHash.get("thumbnail"));
					if (reHash.containsKey("latitude")) {
						lat = reHash.get("latitude");
					}
					if (reHash.containsKey("longitude")) {
						lng = reHash.get("longitude");
					}
					Bitmap bm = Utils
							.getThumbnailByID(mService, icon, thumbID);

					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					// The JPEG bytes at quality 100 are held in memory, and their length is sent
					// along with the stream.
					bm.compress(Bitmap.CompressFormat.JPEG, 100, stream);

					// Set up file inputStream
					InputStream inputStream = new ByteArrayInputStream(
							stream.toByteArray());

					try {
						MelridexContext.mApi.postThumbnail(inputStream,
								stream.size(), hash, lat, lng);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (MelridexException e) {
						e.printStackTrace();
					}

					this.pListener.onMessage(100, null);
					this.sendSuccessMsg(null, pEntry);
				} else {
					this.pListener.onMessage(100, null);
					this.sendSuccessMsg(null, pEntry);
				}
			} else {
				this.pListener.onMessage(100, null);
				this.sendSuccessMsg(null, pEntry);
			}
		} else {
			this.pListener.onMessage(100, null);
			this.sendSuccessMsg(null, pEntry);
		}

	}

	/**
	 * Left empty; the work is started from run().
	 */
	@Override
	protected void handleOperation() {

	}

}
