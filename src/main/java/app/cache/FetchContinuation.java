/*
 * Keeps the lock, URL, response and label of a suspended CacheFetcher.fetch call. On resumption,
 * invokeSuspend stores the resume value and calls fetch again with only this frame, so fetch can
 * continue where it stopped.
 */
package app.cache;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

import app.sync.Lock;

import app.work.Response;

public final class FetchContinuation extends ContinuationImpl {
    public Lock lock;
    public String url;
    public Response response;
    public Object value;
    public int label;
    public final CacheFetcher owner;

    public FetchContinuation(CacheFetcher cacheFetcher, ContinuationImpl continuation) {
        super(continuation);
        this.owner = cacheFetcher;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.value = obj;
        // Marks the frame as resumed so the owner continues from the saved label.
        this.label |= Integer.MIN_VALUE;
        return this.owner.fetch(null, null, this);
    }
}
