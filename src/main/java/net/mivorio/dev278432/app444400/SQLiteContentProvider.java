/*
 * Abstract content provider base that holds a per-thread Boolean flag.
 */
package net.mivorio.dev278432.app444400;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

	 private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<Boolean>();

}
