/*
 * Drains a Channel of urls through a CacheFetcher, counting fetches in an Outcome while holding
 * the lock passed to run. run is a resumable state machine. Label 0 stores the arguments and
 * locks, label 2 handles a received url, and label 3 counts a finished fetch. Each step either
 * continues the loop or returns COROUTINE_SUSPENDED, and is re-entered later with the step's
 * result in value.
 */
package app.cache;

import kotlin.ResultKt;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

import app.io.Channel;

import app.load.Loader;

import app.sync.Lock;

import app.work.Outcome;

/**
 * Fetches a channel's urls; run is the state machine that ServiceContinuation re-enters.
 */
public final class CacheService {
    public final CacheFetcher fetcher;
    public final Loader loader;

    public CacheService(CacheFetcher fetcher, Loader loader) {
        this.fetcher = fetcher;
        this.loader = loader;
    }

    /**
     * The lock given here must not be the fetcher's own lock: fetch locks that one on every miss,
     * and a Mutex cannot be re-entered.
     */
    public final Object run(Lock lock, Channel channel, Continuation continuation) {
        final ServiceContinuation frame = continuation instanceof ServiceContinuation
                && (((ServiceContinuation) continuation).label & Integer.MIN_VALUE) != 0
                ? (ServiceContinuation) continuation : new ServiceContinuation(this, (ContinuationImpl) continuation);
        frame.label &= Integer.MAX_VALUE;
        final Object suspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        // Holds the result of the step being resumed: a received url at label 2, or a fetch
        // response at label 3.
        Object value = frame.value;
        if (frame.label == 0) {
            frame.lock = lock;
            frame.channel = channel;
            frame.result = new Outcome(0);
            frame.label = 1;
            if (lock.lock(null, frame) == suspended) {
                return suspended;
            }
        } else if (frame.label == 1) {
            ResultKt.throwOnFailure(value);
        }
        try {
            while (true) {
                // Rethrows a failed receive or fetch, and the catch below then releases the lock.
                ResultKt.throwOnFailure(value);
                if (frame.label == 2) {
                    // A null receive means the channel is closed and drained, which ends the loop
                    // and returns the count.
                    if (value == null) {
                        break;
                    }
                    frame.label = 3;
                    if ((value = this.fetcher.fetch((String) value, this.loader, frame)) == suspended) {
                        return suspended;
                    }
                }
                if (frame.label == 3) {
                    // For example, two urls then close: fetched goes 0, 1, 2 and run returns an
                    // Outcome holding 2.
                    frame.result.setFetched(frame.result.getFetched() + 1);
                }
                frame.label = 2;
                // After the lock (label 1) or a counted fetch, the next step always receives.
                if ((value = frame.channel.receive(frame)) == suspended) {
                    return suspended;
                }
            }
        } catch (final Throwable throwable) {
            frame.lock.unlock(null);
            throw throwable;
        }
        frame.lock.unlock(null);
        return frame.result;
    }
}
