/*
 * Polls the CRM notices endpoint and turns new entries into localized notifications. start
 * schedules a persisted periodic job that runs NoticeJobService, and that service calls the
 * synchronized check. check records LAST_CHECK, which due compares against, then stores a
 * server-issued cursor and a bounded list of seen IDs in private shared preferences. stop
 * increments the volatile generation counter so any in-flight check drops its work at the next
 * comparison, and then it cancels the job, clears state and removes notifications. A 401 or 403
 * confirmed by a JSON error body pauses polling until stop clears the flag.
 */
package kz.sybevel.atlas.technician;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class Notices {
    /**
     * Intent extra key that carries the request path a tapped notification asks MainActivity to
     * open.
     */
    static final String EXTRA_PATH = "kz.sybevel.atlas.technician.REQUEST_PATH";

    private static final int JOB_ID = 4101;
    private static final String CHANNEL = "requests";
    private static final String GROUP = "kz.sybevel.atlas.technician.REQUESTS";
    /**
     * Fifteen minutes, passed to JobInfo as the periodic interval.
     */
    private static final long PERIOD_MS = 15L * 60L * 1000L;
    /**
     * Minimum gap enforced by due; for example, with LAST_CHECK 30 seconds ago due returns false,
     * and after 60 seconds it returns true.
     */
    private static final long FOREGROUND_MIN_GAP_MS = 60L * 1000L;
    private static final int TIMEOUT_MS = 15_000;
    /**
     * Response bodies larger than this many bytes make readLimited return null, so the check is
     * abandoned.
     */
    private static final int MAX_BODY = 65_536;
    /**
     * Only the newest 100 notice IDs are kept in the seen list.
     */
    private static final int MAX_SEEN = 100;
    /**
     * The cursor is rewound by this many seconds before querying, so notices stamped shortly
     * before the previous server_now are fetched again; the seen list keeps them from being posted
     * twice.
     */
    private static final long OVERLAP_SECONDS = 120L;
    /**
     * Lowercase hyphenated pattern that a notice id must match to be tracked or posted.
     */
    private static final String UUID = "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}";
    private static final String PREFS = "atlas_notices";
    private static final String CURSOR = "cursor";
    private static final String SEEN = "seen";
    private static final String PAUSED = "paused";
    private static final String LAST_CHECK = "last_check";
    private static final String BACKGROUND_HINT = "background_hint";
    private static final String PERMISSION_ASKED = "permission_asked";
    /**
     * Each check copies this into epoch and returns whenever it has changed, so a stop that lands
     * during network I/O or posting prevents stale notifications or preference writes. It is
     * volatile so the worker thread sees the increment made by stop.
     */
    private static volatile int generation;

    private Notices() {}

    static OriginPolicy policy() {
        if (!BuildConfig.ATLAS_STAND_ORIGIN.isEmpty()) return OriginPolicy.stand(BuildConfig.ATLAS_STAND_ORIGIN);
        return new OriginPolicy(BuildConfig.ATLAS_ORIGIN);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static JobScheduler scheduler(Context context) {
        return context.getSystemService(JobScheduler.class);
    }

    /**
     * Returns false when polling is paused, no scheduler is available or the job is already
     * pending, so repeated calls never replace an existing schedule. It returns true only when
     * schedule reports success.
     */
    static boolean start(Context context) {
        if (prefs(context).getBoolean(PAUSED, false)) return false;
        JobScheduler scheduler = scheduler(context);
        if (scheduler == null || scheduler.getPendingJob(JOB_ID) != null) return false;
        JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(context, NoticeJobService.class))
                .setPeriodic(PERIOD_MS)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .build();
        return scheduler.schedule(job) == JobScheduler.RESULT_SUCCESS;
    }

    /**
     * generation is bumped before the preferences are cleared, so a running check stops before it
     * can write the cursor back. BACKGROUND_HINT and PERMISSION_ASKED survive; every notification
     * of the app is removed.
     */
    static void stop(Context context) {
        generation++;
        JobScheduler scheduler = scheduler(context);
        if (scheduler != null) scheduler.cancel(JOB_ID);
        prefs(context).edit().remove(CURSOR).remove(SEEN).remove(PAUSED).remove(LAST_CHECK).apply();
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager != null) manager.cancelAll();
    }

    static boolean backgroundHintShown(Context context) {
        return prefs(context).getBoolean(BACKGROUND_HINT, false);
    }

    static void markBackgroundHintShown(Context context) {
        prefs(context).edit().putBoolean(BACKGROUND_HINT, true).apply();
    }

    /**
     * Active means the job is pending and the pause flag is not set.
     */
    static boolean active(Context context) {
        JobScheduler scheduler = scheduler(context);
        return scheduler != null
                && scheduler.getPendingJob(JOB_ID) != null
                && !prefs(context).getBoolean(PAUSED, false);
    }

    /**
     * With no recorded check, LAST_CHECK defaults to 0, so the first call always returns true.
     */
    static boolean due(Context context) {
        return System.currentTimeMillis() - prefs(context).getLong(LAST_CHECK, 0L) >= FOREGROUND_MIN_GAP_MS;
    }

    static boolean permissionAsked(Context context) {
        return prefs(context).getBoolean(PERMISSION_ASKED, false);
    }

    static void markPermissionAsked(Context context) {
        prefs(context).edit().putBoolean(PERMISSION_ASKED, true).apply();
    }

    /** Reads the WebView cookie stored for the CRM origin. */
    static String sessionCookie() {
        // Yields the cookie header string for the policy origin; the job treats null or empty as
        // "no session" and does not run.
        return CookieManager.getInstance().getCookie(policy().origin());
    }

    /** Polls the notices endpoint without following redirects and posts new notices. */
    static synchronized void check(Context context, String cookie) {
        // LAST_CHECK is written before any network work, so a failed request still counts toward
        // due's one-minute gap.
        if (cookie == null || cookie.isEmpty()) return;
        int epoch = generation;
        SharedPreferences prefs = prefs(context);
        if (prefs.getBoolean(PAUSED, false)) return;
        prefs.edit().putLong(LAST_CHECK, System.currentTimeMillis()).apply();
        OriginPolicy policy = policy();
        String cursor = prefs.getString(CURSOR, null);
        String url = policy.origin() + "/api/m/notices";
        // A stored server_now of T produces a query for notices after T minus 120 seconds,
        // URL-encoded.
        if (cursor != null) {
            try {
                url += "?after=" + URLEncoder.encode(
                        Instant.parse(cursor).minusSeconds(OVERLAP_SECONDS).toString(), "UTF-8");
            } catch (Exception ignored) {
                // An unparseable cursor is dropped, so the request goes out without after and is
                // handled like a first run that posts nothing.
                cursor = null;
            }
        }
        // The URL is built from the policy's own origin, and this check refuses anything the
        // policy does not trust.
        if (!policy.trusted(url)) return;

        HttpURLConnection connection = null;
        String body;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            // A 3xx response is not followed; since only 200 is accepted below, a redirect simply
            // ends the check.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Cookie", cookie);
            connection.setRequestProperty("User-Agent",
                    "AtlasCRM-Android/" + BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")");
            int status = connection.getResponseCode();
            // A stop during the request discards the response.
            if (epoch != generation) return;
            // Polling pauses only when the error body is JSON naming unauthorized or forbidden;
            // any other 401 or 403 leaves the job scheduled for the next period.
            if (status == 401 || status == 403) {
                if (!sessionRejected(connection) || epoch != generation) return;
                JobScheduler scheduler = scheduler(context);
                if (scheduler != null) scheduler.cancel(JOB_ID);
                // With PAUSED set, start and check refuse to run until stop removes the flag; the
                // cursor and seen list are cleared so the next session starts fresh.
                prefs.edit().putBoolean(PAUSED, true).remove(CURSOR).remove(SEEN).apply();
                return;
            }
            if (status != 200) return;
            // null here means the body exceeded MAX_BODY or there was no stream.
            body = readLimited(connection.getInputStream());
            if (body == null) return;
        } catch (Exception ignored) {
            return;
        } finally {
            if (connection != null) connection.disconnect();
        }
        if (epoch != generation) return;

        try {
            JSONObject root = new JSONObject(body);
            String serverNow = root.getString("server_now");
            // Parsed only to validate; a malformed value throws into the catch below, so the
            // cursor and seen list stay unchanged and the next run retries.
            Instant.parse(serverNow);
            String requestedLocale = root.optString("locale");
            // Any locale other than "kk", including a missing one, falls back to "ru".
            String locale = "kk".equals(requestedLocale) ? "kk" : "ru";
            JSONArray notices = root.getJSONArray("notices");
            // Only the first 20 entries of the array are considered.
            int limit = Math.min(notices.length(), 20);
            List<String> seen = new ArrayList<>();
            for (String item : prefs.getString(SEEN, "").split(",")) {
                if (!item.isEmpty()) seen.add(item);
            }
            Set<String> known = new LinkedHashSet<>(seen);
            List<JSONObject> fresh = new ArrayList<>();
            // Walks those entries from last to first. known.add rejects IDs already in the seen
            // list and duplicates within the response, and it appends new IDs after the old ones,
            // so fresh keeps this reverse order.
            for (int index = limit - 1; index >= 0; index--) {
                JSONObject notice = notices.getJSONObject(index);
                String id = notice.optString("id");
                if (id.matches(UUID) && known.add(id)) fresh.add(notice);
            }
            // Without a cursor the check only records what was seen; nothing is posted.
            if (cursor != null) {
                for (JSONObject notice : fresh) {
                    if (epoch != generation) return;
                    show(context, policy, locale, notice, epoch);
                }
            }
            if (epoch != generation) return;
            // Keeps the tail of the combined list; for example, 105 IDs become subList(5, 105),
            // the last 100.
            List<String> ids = new ArrayList<>(known);
            prefs.edit()
                    .putString(CURSOR, serverNow)
                    .putString(SEEN, String.join(",", ids.subList(Math.max(0, ids.size() - MAX_SEEN), ids.size())))
                    .apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Posts nothing when the request path or number fails validation, when kind is unknown, or
     * when notifications are not allowed. number must be 1 to 40 characters drawn from letters,
     * digits, space, dot, underscore, slash, hyphen and the numero sign.
     */
    private static void show(Context context, OriginPolicy policy, String locale, JSONObject notice, int epoch) {
        String kind = notice.optString("kind");
        String number = notice.optString("number");
        String requestId = notice.optString("request_id");
        String path = "/m/requests/" + requestId;
        if (!OriginPolicy.isRequestPath(path) || !number.matches("[\\p{L}\\p{N} ._/\u2116-]{1,40}")) return;
        int title;
        switch (kind) {
            case "assigned": title = R.string.notice_assigned; break;
            case "unassigned": title = R.string.notice_unassigned; break;
            case "rework": title = R.string.notice_rework; break;
            case "cancelled": title = R.string.notice_cancelled; break;
            case "removed": title = R.string.notice_removed; break;
            default: return;
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null || !allowed(context, manager)) return;

        // Strings come from a context configured with the server-chosen locale, independent of the
        // device language.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(Locale.forLanguageTag(locale));
        Context localized = context.createConfigurationContext(configuration);
        // The channel is registered on every post; registering an existing id again updates its
        // name and description to the current locale.
        NotificationChannel channel = new NotificationChannel(
                CHANNEL, localized.getString(R.string.notice_channel), NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription(localized.getString(R.string.notice_channel_description));
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        manager.createNotificationChannel(channel);

        Intent open = new Intent(context, MainActivity.class)
                .putExtra(EXTRA_PATH, path)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The request id's hash is used both as the notification id and as the PendingIntent
        // request code, so a later notice for the same request replaces the earlier one.
        // FLAG_UPDATE_CURRENT refreshes the path extra.
        int requestCode = requestId.hashCode();
        PendingIntent pending = PendingIntent.getActivity(context, requestCode, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Because of private visibility, this title-only version is what a secure lock screen
        // shows instead of the request number.
        Notification publicVersion = new Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.notice_icon)
                .setContentTitle(localized.getString(R.string.notice_public))
                .build();
        // Uses the notice's at timestamp, or the current time when at is missing or unparseable.
        long when;
        try {
            when = Instant.parse(notice.optString("at")).toEpochMilli();
        } catch (Exception ignored) {
            when = System.currentTimeMillis();
        }
        Notification result = new Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.notice_icon)
                .setContentTitle(localized.getString(title, number))
                .setContentText(localized.getString(R.string.notice_tap))
                .setWhen(when)
                .setShowWhen(true)
                .setAutoCancel(true)
                .setContentIntent(pending)
                .setGroup(GROUP)
                .setCategory(Notification.CATEGORY_EVENT)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setPublicVersion(publicVersion)
                .build();
        // A stop between the check and the post withdraws the notification again.
        if (epoch != generation) return;
        manager.notify(requestCode, result);
        // Covers a stop that increments generation while notify is running.
        if (epoch != generation) manager.cancel(requestCode);
    }

    /**
     * Requires a JSON content type and an error field of unauthorized or forbidden; a non-JSON 401
     * or 403, or an unreadable body, returns false and does not pause polling.
     */
    private static boolean sessionRejected(HttpURLConnection connection) {
        String type = connection.getContentType();
        if (type == null || !type.toLowerCase(Locale.ROOT).startsWith("application/json")) return false;
        try {
            String error = readLimited(connection.getErrorStream());
            if (error == null) return false;
            String kind = new JSONObject(error).optString("error");
            return "unauthorized".equals(kind) || "forbidden".equals(kind);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Returns null for a null stream or as soon as the total would pass 65,536 bytes; for example,
     * exactly 65,536 bytes decode, and one more byte yields null. The stream is closed either way.
     */
    private static String readLimited(InputStream input) throws IOException {
        if (input == null) return null;
        try (InputStream in = input; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                if (out.size() + read > MAX_BODY) return null;
                out.write(buffer, 0, read);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * On API 33 and above the runtime POST_NOTIFICATIONS permission is required; then the
     * app-level notification switch must also be on.
     */
    private static boolean allowed(Context context, NotificationManager manager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return false;
        return manager.areNotificationsEnabled();
    }
}
