/*
 * Abstract ContentProvider base that keeps a separate Boolean transaction flag for each thread.
 */
package com.ValraDex.modakeraMp3;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> transactionState = new ThreadLocal<Boolean>();
}
