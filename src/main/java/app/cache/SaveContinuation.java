package app.cache;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

import app.work.Record;

/**
 * Suspension frame for CacheStore.save; key and record keep save's locals between resumes.
 */
public final class SaveContinuation extends ContinuationImpl {
    public String key;
    public Record record;
    public Object value;
    public final CacheStore owner;
    public int label;

    public SaveContinuation(CacheStore cacheStore, ContinuationImpl continuation) {
        super(continuation);
        this.owner = cacheStore;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.value = obj;
        // Marks the frame as resumed so the owner continues from the saved label.
        this.label |= Integer.MIN_VALUE;
        // Re-enters save with a null argument, relying on the state saved in this frame.
        return this.owner.save(null, this);
    }
}
