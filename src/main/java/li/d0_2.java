/*
 * Static shortcut for withContext. J suspends the caller, runs block in the given context and
 * returns the block's result.
 */
package li;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.BuildersKt;

/**
 * Runs a suspend lambda in another coroutine context.
 */
public final class d0_2 {
    public static final Object J(CoroutineContext context, Function2 block, Continuation continuation) {
        return BuildersKt.withContext(context, block, continuation);
    }
}
