/*
 * The load, expand and save phases, each with its outcomes; this screen acts on EXPANDED, SAVED
 * and ERROR_EXPANDING.
 */
package com.zalnodor.murottalalquran.quranmp3;

/**
 * State of a section's PlaylistManager, persisted by name under "STATUS" and sent as its
 * extra.STATUS.
 */
public enum PlaylistStatus
{
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
