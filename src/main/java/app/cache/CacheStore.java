/*
 * Keeps records in a concurrent map keyed by each record's key. save yields once before writing,
 * so other coroutines get to run and cancellation is noticed first. The key and the record are
 * kept in the continuation across that suspension.
 */
package app.cache;

import java.util.concurrent.ConcurrentHashMap;

import kotlin.ResultKt;
import kotlin.Unit;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

import kotlinx.coroutines.YieldKt;

import app.work.Record;

/**
 * Records by key; save is the state machine that SaveContinuation re-enters.
 */
public final class CacheStore {
    public final ConcurrentHashMap<String, Record> records = new ConcurrentHashMap<>();

    public final Object save(Record record, Continuation continuation) {
        final SaveContinuation frame = continuation instanceof SaveContinuation
                && (((SaveContinuation) continuation).label & Integer.MIN_VALUE) != 0
                ? (SaveContinuation) continuation : new SaveContinuation(this, (ContinuationImpl) continuation);
        frame.label &= Integer.MAX_VALUE;
        if (frame.label == 0) {
            frame.key = record.getKey();
            frame.record = record;
            frame.label = 1;
            // If the coroutine is cancelled, yield throws and the record is never stored.
            if (YieldKt.yield(frame) == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
                return IntrinsicsKt.getCOROUTINE_SUSPENDED();
            }
        } else {
            ResultKt.throwOnFailure(frame.value);
        }
        // Replaces any record already held under the same key.
        this.records.put(frame.key, frame.record);
        return Unit.INSTANCE;
    }
}
