/*
 * Runs each scheduled notice check by reading the WebView session cookie first and then running
 * Notices.check on a named worker thread. Completion is reported through jobFinished without
 * asking for a reschedule.
 */
package kz.sybevel.atlas.technician;

import android.app.job.JobParameters;
import android.app.job.JobService;

/** Runs the periodic notice check on a background thread while a session cookie exists. */
public final class NoticeJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        final String cookie;
        try {
            cookie = Notices.sessionCookie();
        } catch (RuntimeException ignored) {
            return false;
        }
        if (cookie == null || cookie.isEmpty()) return false;
        new Thread(() -> {
            try {
                Notices.check(getApplicationContext(), cookie);
            } finally {
                jobFinished(params, false);
            }
        }, "atlas-notices").start();
        // Returning true tells the scheduler that work continues on the thread; the finally block
        // ends the job even when the check throws.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
