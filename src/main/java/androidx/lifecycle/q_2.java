/*
 * Wraps a Block as a two-argument suspend lambda. invoke builds a fresh instance bound to the
 * given continuation and starts it with Unit. invokeSuspend then calls the block once, passing
 * itself as the continuation.
 */
package androidx.lifecycle;

import kotlin.ResultKt;
import kotlin.Unit;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import app.work.Block;

/**
 * Suspend lambda that runs its block.
 */
public final class q_2 extends SuspendLambda implements Function2<Object, Object, Object> {
    public final Block block;
    public final int id;
    public int label;

    public q_2(Block block, Continuation continuation, int id) {
        super(2, continuation);
        this.block = block;
        this.id = id;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        // A non-zero label means the block already suspended and this call is its resumption, so
        // the resumed value is returned as the result.
        if (this.label != 0) {
            return obj;
        }
        this.label = 1;
        return this.block.invoke(this);
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        // Copies block and id into a new instance, so each invocation starts with its own label at
        // 0.
        return new q_2(this.block, continuation, this.id);
    }

    @Override
    public final Object invoke(Object obj, Object continuation) {
        return ((q_2) create(obj, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }
}
