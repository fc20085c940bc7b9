/*
 * Abstract ContentProvider base with a per-thread transaction flag, which is null until set.
 */
package com.zalnodor.murottalalquran.quranmp3;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
