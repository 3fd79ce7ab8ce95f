/*
 * Runs one background operation as a Runnable and reports its outcome back through a weakly held
 * OperationListener. A subclass puts its work in handleOperation. The service calls
 * setServiceAndHandler before submitting the operation to its executor. run brackets the work with
 * the service's counter calls. Each send method posts a callback to the injected Handler, passing
 * this operation's id and extras. A message is dropped when the listener has been collected or no
 * Handler is set, and any exception the listener throws is caught and logged.
 */
package com.galnovik.android.melridex.http.base;

import android.os.Bundle;
import android.os.Handler;

import com.galnovik.android.melridex.util.MLog;
import com.melridex.client.exception.MelridexIOException;
import com.melridex.client.exception.MelridexServerException;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * a class control the operation to thread pool and process the task.
 *
 */
public abstract class AbstractOperation implements Runnable {
	protected int id;
	protected Bundle extras;
	/**
	 * The weak reference lets a listener be garbage collected while its operation is still
	 * running; once get() returns null, every send method quietly discards its message.
	 */
	protected WeakReference<OperationListener> mCallback;
	protected HttpOperationService mService;
	/**
	 * Assigned only by setServiceAndHandler; until then every send method returns without posting
	 * anything.
	 */
	protected Handler mHandler;

	public AbstractOperation(int id, OperationListener listener) {
		this.id = id;
		mCallback = new WeakReference<OperationListener>(listener);
	}

	/**
	 * @param mId
	 *            operation id
	 */
	public AbstractOperation(int mId, Bundle mExtra, OperationListener cb) {
		this.id = mId;
		this.extras = mExtra;
		mCallback = new WeakReference<OperationListener>(cb);
	}

	/*** set extra */
	public void setExtras(Bundle mExtra) {
		this.extras = mExtra;
	}

	/** extra data */
	public Bundle getExtras() {
		return extras;
	}

	/** set operation listener */
	public void setOperationListener(OperationListener cb) {
		mCallback = new WeakReference<OperationListener>(cb);
	}

	protected void sendExceptionMsg(final IOException e, final String content) {
		// The listener is checked here and again inside the posted Runnable, because it can be
		// collected between posting and running on the Handler's thread.
		if (mCallback.get() != null && mHandler != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						if (mCallback.get() != null) {
							mCallback.get().onError(id, extras, content, e);
						}
					} catch (Exception e2) {
						// getClass() here is the anonymous Runnable's class, so the log tag is not
						// the operation subclass's name.
						MLog.e(getClass()
								.getSimpleName(),
								"send (IOException content) Exception error, code: "
										+ (e2.getMessage() == null ? "none error message"
												: e2.getMessage()));
					}
				}
			});
		}
	}
	
	protected void sendExceptionMsg(final InterruptedException e, final String content) {
		if (mCallback.get() != null && mHandler != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						if (mCallback.get() != null) {
							mCallback.get().onError(id, extras, content, e);
						}
					} catch (Exception e2) {
						MLog.e(getClass()
								.getSimpleName(),
								"send (InterruptedException content) Exception error, code: "
										+ (e2.getMessage() == null ? "none error message"
												: e2.getMessage()));
					}
				}
			});
		}
	}
	
	protected void sendExceptionMsg(final Exception e, final String content) {
		if (mCallback.get() != null && mHandler != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						if (mCallback.get() != null) {
							mCallback.get().onError(id, extras, content, e);
						}
					} catch (Exception e2) {
						MLog.e(getClass()
								.getSimpleName(),
								"send (Exception content) Exception error, code: "
										+ (e2.getMessage() == null ? "none error message"
												: e2.getMessage()));
					}
				}
			});
		}
	}
	
	
	
	/**
	 * This overload and the MelridexIOException one pass null as content to onError, while the
	 * others forward the caller's content.
	 */
	protected void sendExceptionMsg(final MelridexServerException e) {
		if (mCallback.get() != null && mHandler != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						if (mCallback.get() != null) {
							mCallback.get().onError(id, extras, null /* content */,
									e);
						}
					} catch (Exception e2) {
						e2.printStackTrace();
						MLog.e(getClass()
										.getSimpleName(),
										"send (MelridexServerException) Exception error, code: "
												+ (e2.getMessage() == null ? "none error message"
														: e2.getMessage()));
					}
				}
			});
		}
	}
	protected void sendExceptionMsg(final MelridexServerException e, final String content) {
		if (mCallback.get() != null && mHandler != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						if (mCallback.get() != null) {
							mCallback.get().onError(id, extras, content,
									e);
						}
					} catch (Exception e2) {
						MLog.e(getClass()
								.getSimpleName(),
								"send (MelridexServerException content) Exception error, code: "
										+ (e2.getMessage() == null ? "none error message"
												: e2.getMessage()));
					}
				}
			});
		}
	}

	protected void sendExceptionMsg(final MelridexIOException e) {
		if (mCallback.get() != null && mHandler != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						if (mCallback.get() != null) {
							mCallback.get().onError(id, extras, null /* content */,
									e);
						}
					} catch (Exception e2) {
						MLog.e(getClass()
										.getSimpleName(),
										"send (MelridexIOException) Exception error, code: "
												+ (e2.getMessage() == null ? "none error message"
														: e2.getMessage()));
					}
				}
			});
		}
	}

	
	/**
	 * Delivers result to onResult on the Handler's thread, so the listener never runs on the pool
	 * thread that produced it.
	 */
	protected void sendSuccessMsg(final String content, final Object result) {
		if (mCallback.get() != null && mHandler != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						if (mCallback.get() != null) {
							mCallback.get().onResult(id, extras, content, result);
						}
					} catch (Exception e) {
						e.printStackTrace();
						MLog
								.e(
										getClass().getSimpleName(),
										"send (Success) Exception error, code: "
												+ (e.getMessage() == null ? "none error message"
														: e.getMessage()));
					}
				}
			});
		}
	}
	
	/**
	 * Routes a non-error outcome with a numeric code to onNotOkay instead of onError.
	 */
	protected void sendNotOlayMsg(final int code, final String content) {
		if (mCallback.get() != null && mHandler != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						if (mCallback.get() != null) {
							mCallback.get().onNotOkay(id, extras, code, content);
						}
					} catch (Exception e) {
						MLog
								.e(
										getClass().getSimpleName(),
										"send (NotOlay) Exception error, code: "
												+ (e.getMessage() == null ? "none error message"
														: e.getMessage()));
					}
				}
			});
		}
	}

	protected OperationListener getOperationListener() {
		return mCallback.get();
	}

	/* process operation */
	protected abstract void handleOperation();

	/**
	 * Package-private so that the service can inject itself and the application's Handler just
	 * before execution; run dereferences mService, so it must be called first.
	 */
	void setServiceAndHandler(HttpOperationService s, Handler hr) {
		mService = s;
		mHandler = hr;
	}

	/**
	 * If handleOperation throws, decreaseCounter is skipped and the service's task count stays
	 * raised.
	 */
	@Override
	public void run() {
		mService.increaseCounter();
		handleOperation();
		mService.decreaseCounter();
	}

	/**
	 * The posted Runnables read the id field when they run, so a change made before a queued
	 * callback executes is already visible to that callback.
	 */
	public void setId(int id) {
		this.id = id;
	}
}
