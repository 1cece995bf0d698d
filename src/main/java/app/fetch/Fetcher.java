/*
 * Packages a source, loader, cache and scheduler with retry and verbose flags as a Task. Its
 * execute method wraps this instance in a Block and passes it, through q_2, to d0_2.J with i.X and
 * the caller's continuation.
 */
package app.fetch;

import kotlin.coroutines.Continuation;

import androidx.lifecycle.q_2;

import lh.i;

import li.d0_2;

import app.core.Task;
import app.core.Source;

import app.work.Block;

import app.load.Loader;

import app.schedule.Scheduler;

import app.util.Preset;

public final class Fetcher implements Task {
    public static final Preset LIMIT = new Preset(9);
    public final Source source;
    public final Loader loader;
    public final Cache cache;
    public final Scheduler scheduler;
    public final boolean retry;
    public final boolean verbose;

    /**
     * All fields are final and set only here, so a Fetcher's configuration cannot change after
     * construction.
     */
    public Fetcher(Source source, Loader loader, Cache cache, Scheduler scheduler, boolean retry, boolean verbose) {
        this.source = source;
        this.loader = loader;
        this.cache = cache;
        this.scheduler = scheduler;
        this.retry = retry;
        this.verbose = verbose;
    }

    @Override
    public final Object execute(Continuation continuation) {
        return d0_2.J(i.X, new q_2(new Block(24, this), null, 7), continuation);
    }
}
