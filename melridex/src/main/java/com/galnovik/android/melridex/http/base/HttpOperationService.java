/*
 * An Android Service that runs AbstractOperation tasks on a lazily created ThreadPoolExecutor,
 * sized from the application object found through MelridexContext. doRequest cancels any pending
 * self-stop, injects the service and the application's Handler into the operation, then submits
 * it. Operations call increaseCounter and decreaseCounter around their work. stopAfterDone uses
 * that count to stop the service, right away when idle or as soon as the last running operation
 * finishes. Foreground removal uses a reflectively found method when one exists, and otherwise
 * calls the API directly.
 */
package com.galnovik.android.melridex.http.base;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.common.MelridexContext;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * a service control the operation execute by thread pool.
 *
 */
public class HttpOperationService extends Service {
	private HttpOperationApplication mApplication;
	private ThreadPoolExecutor httpExecutor;

	protected int NEVER_SHUT_DOWN = -1;
	/**
	 * Built when the service is constructed, on the main thread, so stopServiceRun always runs
	 * there rather than on a pool thread.
	 */
	private Handler mHandler = new Handler();
	private int taskCounter = 0;
	private int idleTime = 30; // default 30 min
	private NotificationManager mNM;

	private boolean stopAfterDone = false;

	// -- ThreadPoolExecutor use fine parm
	private BlockingQueue<Runnable> pendingRequests = new LinkedBlockingQueue<Runnable>(
			5);
	/**
	 * With the bounded queue of 5, the pool first fills its core threads, then queues, then grows
	 * to its maximum, and only after that does this handler run the op on a fresh unpooled thread.
	 * For example, with core 2 and max 4: ops 1–2 start threads, 3–7 wait in the queue, 8–9 add
	 * threads, and op 10 gets its own Thread.
	 */
	RejectedExecutionHandler rejectedExecutionHandler = new RejectedExecutionHandler() {
		@Override
		public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
			new Thread(r).start();
		}
	};

	void doRequest(AbstractOperation op) {
		// if httpExecutor null or do more shutdown will init.
		if (httpExecutor == null || httpExecutor.isShutdown()) {
			// If no application object is available yet, the executor can't be sized and the op is
			// dropped without any callback.
			if (mApplication == null) {
				mApplication = MelridexContext.application;
			}

			if (mApplication == null) {
				return;
			}
			httpExecutor = new ThreadPoolExecutor(mApplication.corePoolSize,
					mApplication.maximumPoolSize, mApplication.keepAliveTime,
					TimeUnit.SECONDS, pendingRequests, rejectedExecutionHandler);
		}

		// A new request cancels a stop that was posted but hasn't run yet; stopAfterDone stays
		// true, so the stop is posted again when the count next reaches zero.
		mHandler.removeCallbacks(stopServiceRun);
		op.setServiceAndHandler(this, mApplication.mHandler);
		httpExecutor.execute(op);
	}

	void stopAfterDone() {
		// When nothing is running, the stop is posted at once; otherwise the flag makes
		// decreaseCounter post it after the last operation ends.
		if (getCounter() <= 0) {
			mHandler.post(stopServiceRun);
		}
		stopAfterDone = true;
	}

	void stopRequest(AbstractOperation op) {
		if (httpExecutor == null || httpExecutor.isShutdown()) {
			return;
		}

		MelridexContext.threadIsable = true;
		// remove only takes ops still waiting in the queue; running ops, and ops handed to the
		// rejection handler's threads, are unaffected.
		httpExecutor.remove(op);
	}

	void stopServicNow() {
		if (httpExecutor == null || httpExecutor.isShutdown()) {
		} else {
			// shutdownNow interrupts running ops and discards queued ones; stopSelf then follows
			// without waiting for them to end.
			httpExecutor.shutdownNow();
		}

		stopSelf();
	}

	/** it work when start service */
	void showIcon(int res) {
	}

	/** removes the foreground state and its notification */
	private void hideIcon() {
		stopForegroundCompat(R.string.app_name);
	}

	// -----------------------------------------------------------------------------

	@Override
	public void onCreate() {
		super.onCreate();

		// Requires MelridexContext.application to be set before the service is created, since it
		// is dereferenced straight away.
		mApplication = MelridexContext.application;
		mApplication.onServiceStarted(this);
		
		mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
        try {
            // When a method is not found, both references are set to null, and
            // stopForegroundCompat then takes its direct-call path.
            mStartForeground = getClass().getMethod("startForeground",
                    mStartSignature);
            mStopForeground = getClass().getMethod("stopForeground",
                    mStopSignature);
        } catch (NoSuchMethodException e) {
            mStartForeground = mStopForeground = null;
        }
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		stopForegroundCompat(R.string.app_name);

		if (httpExecutor != null) {
			httpExecutor.shutdownNow();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			// Defaults to 2 when the extra is absent; a null intent throws inside the try and ends
			// at return 0.
			int imgType = intent.getIntExtra("icon", 2);
			showIcon(imgType);
			return super.onStartCommand(intent, START_NOT_STICKY, startId);
		} catch (Exception e) {
		}

		return 0;
	}

	/**
	 * set idle time in minutes
	 * 
	 * @param minutes must not be smaller than -1
	 */
	protected void setIdleInMinute(int minutes) {
		// -1 is accepted as the lowest value, matching NEVER_SHUT_DOWN.
		if (minutes < -1)
			throw new IllegalArgumentException("must be bigger than -1");
		idleTime = minutes;
	}

	// ****************************************************************************
	synchronized void increaseCounter() {
		// Synchronized because pool threads call these concurrently; threadIsable reflects only
		// the latest start or finish, not the number of running tasks.
		MelridexContext.threadIsable = false;
		taskCounter++;
	}

	synchronized void decreaseCounter() {
		MelridexContext.threadIsable = true;
		taskCounter--;
		if (stopAfterDone && taskCounter <= 0) {
			// Posted to the main-thread Handler, so the stop happens after this pool thread
			// returns, not inside it.
			mHandler.post(stopServiceRun);
		}
	}

	synchronized int getCounter() {
		return taskCounter;
	}

	private Runnable stopServiceRun = new Runnable() {
		@Override
		public void run() {
			hideIcon();
			stopSelf();
		}
	};
	
	
    private Method mStartForeground;
    private Method mStopForeground;

    private Object[] mStartForegroundArgs = new Object[2];
    private Object[] mStopForegroundArgs = new Object[1];
    private static final Class<?>[] mStartSignature = new Class[] {
        int.class, Notification.class};
    private static final Class<?>[] mStopSignature = new Class[] {
        boolean.class};

    private void startForegroundCompat(int id, Notification notification) {
        // If we have the new startForeground API, then use it.
        if (mStartForeground != null) {
            mStartForegroundArgs[0] = Integer.valueOf(id);
            mStartForegroundArgs[1] = notification;
            try {
                mStartForeground.invoke(this, mStartForegroundArgs);
            } catch (InvocationTargetException e) {
            	e.printStackTrace();
            } catch (IllegalAccessException e) {
            	e.printStackTrace();
            } catch (Exception e) {
            	e.printStackTrace();
            }
            return;
        }

        // Fall back on the old API.
        startForeground(id, notification);
        mNM.notify(id, notification);
    }
    

    private void stopForegroundCompat(int id) {
        // If we have the new stopForeground API, then use it.
        if (mStopForeground != null) {
            // Passing true asks for the foreground notification to be removed too; reflection
            // failures are swallowed, and the method returns without trying the fallback.
            mStopForegroundArgs[0] = Boolean.TRUE;
            try {
                mStopForeground.invoke(this, mStopForegroundArgs);
            } catch (InvocationTargetException e) {
            } catch (IllegalAccessException e) {
            }
            return;
        }

        // Fall back on the old API, cancelling the notification first.
        if (mNM != null) {
            // The fallback cancels the notification whose id is the app_name string resource
            // before leaving the foreground state.
            mNM.cancel(id);
        }
        stopForeground(true);
    }

}
