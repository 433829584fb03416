/*
 * Supplies the scheduler for background I/O and the one for UI updates.
 */
package ae.dalsano.zidnia.rx;

import io.reactivex.Scheduler;

public interface SchedulerProvider {
    Scheduler io();

    Scheduler ui();
}
