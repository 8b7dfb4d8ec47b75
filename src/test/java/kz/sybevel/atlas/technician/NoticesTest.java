/*
 * Tests request notices end to end. The Stand rule provides notices.tsv lines and stand.properties
 * settings, and each test drives Notices.check, NoticeJobService or MainActivity. Results are read
 * from the shadow NotificationManager, the JobScheduler's pending job and the atlas_notices
 * preferences. Covered are scheduling on the /m page and cancelling on /login, a resume-time
 * check, replacement by request and tap intents. Also covered are posting each notice once across
 * overlapping checks, filtering of kinds and numbers, the configured locale and pausing after a
 * refusal.
 */
package kz.sybevel.atlas.technician;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.webkit.CookieManager;
import java.time.Instant;
import java.util.List;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Request notices from the stand-in CRM, and the requests that their taps open. */
@RunWith(RobolectricTestRunner.class)
public class NoticesTest {
    /**
     * The session cookie passed to each direct Notices.check call.
     */
    private static final String COOKIE = "atlas_session=demo";
    /**
     * The request id that every notice in these tests refers to, so later notices replace earlier
     * ones and taps open /m/requests/ plus this id.
     */
    private static final String REQUEST = "7e1c4a90-3b2d-4f6e-8a15-c0d9e2f4b637";
    @Rule public Stand stand = new Stand();
    private Application app;
    private NotificationManager manager;

    @Before public void allowNotifications() {
        app = RuntimeEnvironment.getApplication();
        // Granted up front because these tests never go through the permission dialog.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        manager = app.getSystemService(NotificationManager.class);
    }

    @Test public void mPageSchedulesChecksAndNewNoticesArePosted() throws Exception {
        Screen screen = new Screen();
        // Visiting /m schedules the periodic job and starts a first check.
        screen.client().doUpdateVisitedHistory(screen.web, Stand.ORIGIN + "/m", false);
        assertNotNull(pendingJob());
        // The first check is done once it stores a cursor; there were no notices yet, so nothing
        // is posted.
        Stand.await(() -> app.getSharedPreferences("atlas_notices", 0).contains("cursor"));
        assertTrue(posted().isEmpty());
        notice("a1b2c3d4-0000-4000-8000-000000000001", "assigned", "№ 1043");
        NoticeJobService job = Robolectric.setupService(NoticeJobService.class);
        // true means the job keeps working after onStartJob returns, so the test waits for it to
        // report finished.
        assertTrue(job.onStartJob(null));
        Stand.await(() -> shadowOf(job).getIsJobFinished());
        assertEquals("Вам назначена заявка № 1043", title(posted().get(0)));
        // The tap intent carries the request's path in EXTRA_PATH.
        assertEquals("/m/requests/" + REQUEST,
                shadowOf(posted().get(0).contentIntent).getSavedIntent().getStringExtra(Notices.EXTRA_PATH));
        notice("a1b2c3d4-0000-4000-8000-000000000002", "cancelled", "№ 1044");
        // The last check was two minutes ago: the resume finds a check due.
        app.getSharedPreferences("atlas_notices", 0).edit()
                .putLong("last_check", System.currentTimeMillis() - 120_000).apply();
        // Pausing and resuming the activity runs the check that last_check makes due.
        screen.controller.pause().resume();
        // A later notice of the same request takes the earlier one's place.
        Stand.await(() -> "Заявка № 1044 отменена".equals(title(posted().get(0))));
        // Visiting /login cancels the pending job and removes posted notices.
        screen.client().doUpdateVisitedHistory(screen.web, Stand.ORIGIN + "/login", false);
        assertNull(pendingJob());
        assertTrue(posted().isEmpty());
    }

    @Test public void aTappedNoticeOpensItsRequest() throws Exception {
        // This first check only sets the cursor; the notice added after it is posted by the second
        // check.
        Notices.check(app, COOKIE);
        notice("a1b2c3d4-0000-4000-8000-000000000003", "rework", "№ 1045");
        Notices.check(app, COOKIE);
        Intent tap = shadowOf(posted().get(0).contentIntent).getSavedIntent();
        // Launching the app from the tap opens the request directly.
        assertEquals(Stand.ORIGIN + "/m/requests/" + REQUEST, new Screen(tap).web.getUrl());
        Screen shown = new Screen();
        // A running screen that receives the tap asks with notice_open_title first and stays on /m
        // until the dialog is confirmed.
        shown.controller.newIntent(tap);
        assertEquals(shown.string(R.string.notice_open_title), shown.dialog());
        assertEquals(Stand.ORIGIN + "/m", shown.web.getUrl());
        shown.answer(BUTTON_POSITIVE);
        assertEquals(Stand.ORIGIN + "/m/requests/" + REQUEST, shown.web.getUrl());
    }

    @Test public void checksOverlapTheCursorAndPostEachNoticeOnce() throws Exception {
        Notices.check(app, COOKIE);
        // The notice is stamped a minute before now, so it is older than the first check, and the
        // second check still posts it.
        stand.add("notices.tsv", String.join("\t", "a1b2c3d4-0000-4000-8000-000000000004", "removed", "№ 1046",
                REQUEST, Instant.now().minusSeconds(60).toString()));
        Notices.check(app, COOKIE);
        assertEquals(1, posted().size());
        // Dismissing the notice and checking again posts nothing, because the notice id has
        // already been posted.
        manager.cancelAll();
        Notices.check(app, COOKIE);
        assertTrue(posted().isEmpty());
    }

    @Test public void onlyKnownKindsAndNumbersArePostedInTheStandsLanguage() throws Exception {
        // Sets the locale to kk for the notice texts.
        stand.add("stand.properties", "locale=kk");
        Notices.check(app, COOKIE);
        // moved is not a known kind, and a number containing markup is refused, so only the
        // unassigned notice is posted, with its kk title.
        notice("a1b2c3d4-0000-4000-8000-000000000005", "moved", "№ 1047");
        notice("a1b2c3d4-0000-4000-8000-000000000006", "assigned", "<b>1048</b>");
        notice("a1b2c3d4-0000-4000-8000-000000000007", "unassigned", "№ 1049");
        Notices.check(app, COOKIE);
        assertEquals(1, posted().size());
        assertEquals("№ 1049 өтінімі сізден алынды", title(posted().get(0)));
    }

    @Test public void onlyAJsonRefusalPausesTheChecks() throws Exception {
        // start() returns true when checks begin.
        assertTrue(Notices.start(app));
        // With only this 401 setting and the valid cookie, checks stay active.
        stand.add("stand.properties", "status./api/m/notices=401");
        Notices.check(app, COOKIE);
        assertTrue(Notices.active(app));
        // The refusal for an expired session turns checks off and removes the job; start() then
        // returns false until stop() is called.
        Notices.check(app, "atlas_session=expired");
        assertFalse(Notices.active(app));
        assertNull(pendingJob());
        assertFalse(Notices.start(app));
        Notices.stop(app);
        assertTrue(Notices.start(app));
    }

    @Test public void theJobDoesNotRunWithoutASession() {
        // With no cookies there is no session, and onStartJob returns false.
        CookieManager.getInstance().removeAllCookies(null);
        assertFalse(Robolectric.setupService(NoticeJobService.class).onStartJob(null));
    }

    private void notice(String id, String kind, String number) throws Exception {
        // One line with tab-separated id, kind, number, request id and an ISO-8601 timestamp of
        // now.
        stand.add("notices.tsv", String.join("\t", id, kind, number, REQUEST, Instant.now().toString()));
    }

    private JobInfo pendingJob() {
        // The job is looked up by the id 4101.
        return app.getSystemService(JobScheduler.class).getPendingJob(4101);
    }

    private List<Notification> posted() {
        return shadowOf(manager).getAllNotifications();
    }

    private static String title(Notification notification) {
        // The notification's title extra as a plain string.
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }
}
