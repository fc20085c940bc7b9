/*
 * Calls the given tick on the main looper every 500 ms after start(), until stop(). The repeat
 * runnable reposts itself after each tick, and the running flag keeps a second start() from
 * posting a second chain.
 */
package com.zalnodor.murottalalquran.quranmp3;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second from start() until stop().
 */
public class BlinkTimer
{
	private static final long INTERVAL_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	private final Runnable repeat = new Runnable()
	{
		@Override
		public void run()
		{
			tick.run();
			handler.postDelayed(this, INTERVAL_MILLIS);
		}
	};

	public BlinkTimer(Runnable tick)
	{
		this.tick = tick;
	}

	/** Does nothing while running. */
	public void start()
	{
		if (!running)
		{
			running = true;
			// The first tick comes one interval after start(), not at once.
			handler.postDelayed(repeat, INTERVAL_MILLIS);
		}
	}

	public void stop()
	{
		running = false;
		handler.removeCallbacks(repeat);
	}
}
