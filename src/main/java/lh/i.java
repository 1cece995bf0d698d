/*
 * Keeps the shared Dispatchers.IO instance in one static field.
 */
package lh;

import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.Dispatchers;

/**
 * Holds the I/O dispatcher.
 */
public final class i {
    public static final CoroutineDispatcher X = Dispatchers.getIO();
}
