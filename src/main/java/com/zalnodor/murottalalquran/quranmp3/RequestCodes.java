/*
 * Hands out request codes from one process-wide atomic counter, so calls from any thread each get
 * a distinct value.
 */
package com.zalnodor.murottalalquran.quranmp3;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: a fresh one on each call, since PendingIntents that differ
 * only in their extras would otherwise be merged.
 */
final class RequestCodes
{
	private static final AtomicInteger lastCode = new AtomicInteger();

	private RequestCodes()
	{
	}

	static int next()
	{
		return lastCode.incrementAndGet();
	}
}
