/*
 * Abstract ContentProvider base that keeps a separate transaction flag for each thread.
 */
package cloud.lornevia.quranghassanshorbajy;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
