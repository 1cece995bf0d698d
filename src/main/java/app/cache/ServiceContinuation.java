/*
 * Keeps the lock, channel and outcome of a suspended CacheService.run call across suspension.
 * invokeSuspend records the value the coroutine resumed with, then calls run again with only this
 * frame, so run continues from the stored label.
 */
package app.cache;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

import app.io.Channel;

import app.sync.Lock;

import app.work.Outcome;

public final class ServiceContinuation extends ContinuationImpl {
    public Lock lock;
    public Channel channel;
    public Outcome result;
    public Object value;
    public int label;
    public final CacheService owner;

    public ServiceContinuation(CacheService cacheService, ContinuationImpl continuation) {
        super(continuation);
        this.owner = cacheService;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.value = obj;
        // Marks the frame as resumed so the owner continues from the saved label.
        this.label |= Integer.MIN_VALUE;
        return this.owner.run(null, null, this);
    }
}
