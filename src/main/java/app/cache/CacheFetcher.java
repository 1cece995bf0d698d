/*
 * Answers url fetches from a CacheStore, loading and saving on a miss while holding a shared Lock.
 * fetch is a resumable state machine with three states. At label 0 it checks the store, loads and
 * takes the lock. At label 1 it saves the record, and label 2 follows a save that had suspended.
 * The lock is released on both the normal and the failing path.
 */
package app.cache;

import kotlin.ResultKt;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

import app.fetch.Cache;

import app.load.Loader;

import app.sync.Lock;

import app.work.Record;

/**
 * Cache over a CacheStore; fetch is the state machine that FetchContinuation re-enters.
 */
public final class CacheFetcher implements Cache {
    public final Lock lock;
    public final CacheStore store;

    public CacheFetcher(Lock lock, CacheStore store) {
        this.lock = lock;
        this.store = store;
    }

    @Override
    public final Object fetch(String url, Loader loader, Continuation continuation) {
        // A FetchContinuation whose label has the sign bit set is a resumption and is reused; any
        // other continuation gets wrapped in a new one.
        final FetchContinuation frame = continuation instanceof FetchContinuation
                && (((FetchContinuation) continuation).label & Integer.MIN_VALUE) != 0
                ? (FetchContinuation) continuation : new FetchContinuation(this, (ContinuationImpl) continuation);
        // Clears that bit so the label reads 0, 1 or 2 below.
        frame.label &= Integer.MAX_VALUE;
        final Object suspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        if (frame.label == 0) {
            // A hit returns without loading or locking. The lookup runs before the lock, so
            // concurrent misses on one url each load, and the later save replaces the earlier
            // record.
            final Record stored = this.store.records.get(url);
            if (stored != null) {
                return stored.getResponse();
            }
            // The blocking load runs before locking, so a failing load leaves the lock untouched.
            frame.response = loader.load(url);
            frame.url = url;
            frame.lock = this.lock;
            frame.label = 1;
            if (frame.lock.lock(null, frame) == suspended) {
                return suspended;
            }
        } else if (frame.label == 1) {
            // A failed lock resumption throws here, outside the try, so a lock that was never
            // taken is not released.
            ResultKt.throwOnFailure(frame.value);
        }
        try {
            if (frame.label == 1) {
                frame.label = 2;
                if (this.store.save(new Record(frame.url, frame.response), frame) == suspended) {
                    return suspended;
                }
            } else {
                ResultKt.throwOnFailure(frame.value);
            }
        } catch (final Throwable throwable) {
            // Any failure after locking, a failed save included, releases the lock before
            // propagating.
            frame.lock.unlock(null);
            throw throwable;
        }
        frame.lock.unlock(null);
        return frame.response;
    }
}
