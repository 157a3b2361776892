package com.metaio.unifeye;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceView;

import com.metaio.unifeye.ndk.IUnifeyeMobileAndroid;
import com.metaio.unifeye.ndk.IUnifeyeMobileGeometry;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Stand-in for the AR engine's camera surface: a plain SurfaceView with a "render" thread that
 * runs queued events one at a time, in order, and touch handling that asks the engine which
 * geometry was touched.
 */
public class UnifeyeSurfaceView extends SurfaceView
{
	/** Receives touches that hit a geometry. */
	public interface OnGeometryTouchListener
	{
		void onGeometryTouched(IUnifeyeMobileGeometry geometry);
	}

	private final IUnifeyeMobileAndroid engine;
	private OnGeometryTouchListener touchListener;

	private final ExecutorService renderThread = Executors.newSingleThreadExecutor(new ThreadFactory()
	{
		public Thread newThread(Runnable r)
		{
			Thread thread = new Thread(r, "render");
			thread.setDaemon(true);
			return thread;
		}
	});
	private final Object queueLock = new Object();
	// Events queued and not yet finished; guarded by queueLock.
	private int pending = 0;

	public UnifeyeSurfaceView(Context context, IUnifeyeMobileAndroid engine)
	{
		super(context);
		this.engine = engine;
	}

	public void setOnGeometryTouchListener(OnGeometryTouchListener listener)
	{
		touchListener = listener;
	}

	/**
	 * Runs the event on the render thread after the events queued before it. An event that throws
	 * is logged and the thread goes on. Ignored after release().
	 */
	public void queueEvent(final Runnable event)
	{
		synchronized (queueLock)
		{
			if (renderThread.isShutdown())
			{
				UnifeyeDebug.log(Log.WARN, "Event queued after release, ignored");
				return;
			}
			pending++;
			renderThread.execute(new Runnable()
			{
				public void run()
				{
					try
					{
						event.run();
					}
					catch (Throwable t)
					{
						Log.e(UnifeyeDebug.TAG, "Queued event failed", t);
					}
					finally
					{
						synchronized (queueLock)
						{
							pending--;
							queueLock.notifyAll();
						}
					}
				}
			});
		}
	}

	/**
	 * Waits until every queued event has run, including events queued meanwhile. Must not be
	 * called from the render thread.
	 *
	 * @return false if the time ran out (or the wait was interrupted) first
	 */
	public boolean waitForQueue(long timeoutMillis)
	{
		long end = System.currentTimeMillis() + timeoutMillis;
		synchronized (queueLock)
		{
			try
			{
				while (pending > 0)
				{
					long left = end - System.currentTimeMillis();
					if (left <= 0)
						return false;
					queueLock.wait(left);
				}
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
				return false;
			}
		}
		return true;
	}

	/** Lets the queued events finish, then ends the render thread. */
	public void release()
	{
		synchronized (queueLock)
		{
			renderThread.shutdown();
		}
	}

	/** On ACTION_UP hands the geometry under the point, if any, to the listener. */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (event.getAction() == MotionEvent.ACTION_UP && touchListener != null)
		{
			IUnifeyeMobileGeometry geometry = engine.getGeometryAt((int) event.getX(), (int) event.getY());
			if (geometry != null)
				touchListener.onGeometryTouched(geometry);
		}
		return true;
	}
}
