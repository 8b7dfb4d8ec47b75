/*
 * Tests MainActivity's page handling by calling the WebViewClient and WebChromeClient it installs,
 * exactly as a WebView would. The tests cover navigation and request interception, the back, home
 * and reload actions, and error recovery. They also cover file and camera choosers, camera and
 * location permissions, the notification prompt and login history. Each test builds a Screen,
 * triggers a callback or a button, and reads the result from Screen's view of dialogs, the status
 * line, started intents and permission requests. Screen's answer, click and answerPermissions idle
 * the main looper, so work that those handlers post has run before each assertion.
 */
package kz.sybevel.atlas.technician;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient.FileChooserParams;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.widget.Button;
import androidx.core.content.FileProvider;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

/** The page jobs, driven through the clients that MainActivity installs on its WebView. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The page loaded at launch and the target of the Home action.
     */
    private static final String HOME = Screen.ORIGIN + "/m";
    private Screen screen;
    /**
     * The client is read once after launch, since MainActivity installs it during setup.
     */
    private WebViewClient client;

    @Before public void launch() {
        screen = new Screen();
        client = screen.client();
    }

    /**
     * Checks the action row order (back, home, reload), that the status and recovery views start
     * hidden, and that every string resource has text.
     */
    @Test public void launchShowsActionRowAndLoadsHome() throws IllegalAccessException {
        assertEquals(HOME, screen.web.getUrl());
        int[] labels = {R.string.btn_back, R.string.btn_home, R.string.btn_reload};
        for (int i = 0; i < labels.length; i++) {
            assertEquals(screen.string(labels[i]), ((Button) screen.actions.getChildAt(i)).getText().toString());
        }
        // Pins the default-locale text of the back label literally.
        assertEquals("Назад", screen.string(R.string.btn_back));
        assertEquals(View.GONE, screen.status.getVisibility());
        assertEquals(View.GONE, screen.recovery.getVisibility());
        // Reads each R.string id by reflection (static field, so getInt(null)) and requires
        // non-empty text for all of them.
        for (Field field : R.string.class.getFields()) assertFalse(screen.string(field.getInt(null)).isEmpty());
    }

    @Test public void navigationPolicyLoadsTrustedAndAsksForTheRest() {
        // false means the WebView loads the URL itself; same-origin page loads stay in the app.
        assertFalse(client.shouldOverrideUrlLoading(screen.web, Screen.request(HOME + "/requests", true, true)));
        // null lets a same-origin subresource load normally, while a resource from another host
        // gets a 403 response built by the client.
        assertNull(client.shouldInterceptRequest(screen.web, Screen.request(HOME + "/app.js", false, false)));
        assertEquals(403, client.shouldInterceptRequest(screen.web,
                Screen.request("https://cdn.example.org/app.js", false, false)).getStatusCode());
        // true means the app takes over: an external https link shows the external_title dialog
        // and, once confirmed, starts ACTION_VIEW.
        assertTrue(client.shouldOverrideUrlLoading(screen.web, Screen.request("https://maps.example.org/r", true, true)));
        assertEquals(screen.string(R.string.external_title), screen.dialog());
        screen.answer(BUTTON_POSITIVE);
        Intent view = screen.started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://maps.example.org/r", view.getDataString());
        // A well-formed tel: link opens the dialer at once, with no dialog in between.
        assertTrue(client.shouldOverrideUrlLoading(screen.web, Screen.request("tel:+77011234567", true, true)));
        Intent dial = screen.started();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+77011234567", dial.getDataString());
        // tel:12 fails the number check, so the client starts nothing and shows err_link in the
        // status line.
        client.shouldOverrideUrlLoading(screen.web, Screen.request("tel:12", true, true));
        assertEquals(screen.string(R.string.err_link), screen.status());
    }

    /**
     * The request flags are mainFrame and gesture; a link counts only when both are true.
     */
    @Test public void linksOpenOnlyOnAMainFrameTap() {
        // With no gesture and with no main frame respectively, neither link asks or starts
        // anything.
        client.shouldOverrideUrlLoading(screen.web, Screen.request("https://maps.example.org/r", true, false));
        client.shouldOverrideUrlLoading(screen.web, Screen.request("tel:+77011234567", false, true));
        assertNull(screen.dialog());
        assertNull(screen.started());
        client.shouldOverrideUrlLoading(screen.web, Screen.request("mailto:ivan%40atlas.kz", true, true));
        Intent mail = screen.started();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The %40 in the link arrives decoded as @ in the SENDTO address.
        assertEquals("ivan@atlas.kz", mail.getData().getSchemeSpecificPart());
        client.shouldOverrideUrlLoading(screen.web, Screen.request("geo:43.2,76.9", true, true));
        assertEquals(Intent.ACTION_VIEW, screen.started().getAction());
    }

    @Test public void backGoesBackThenAsksBeforeClosing() {
        // Two history entries give the WebView somewhere to go back to.
        shadowOf(screen.web).pushEntryToHistory(HOME);
        shadowOf(screen.web).pushEntryToHistory(HOME + "/requests");
        // The Back action goes back once and asks nothing.
        screen.click(screen.actions, 0);
        assertEquals(1, shadowOf(screen.web).getGoBackInvocations());
        assertNull(screen.dialog());
        // The system back key then asks with exit_title, and confirming finishes the activity.
        screen.activity.onBackPressed();
        assertEquals(screen.string(R.string.exit_title), screen.dialog());
        screen.answer(BUTTON_POSITIVE);
        assertTrue(screen.activity.isFinishing());
    }

    @Test public void homeLoadsHomeAndReloadAsksFirst() {
        screen.web.loadUrl(HOME + "/requests");
        // Home loads HOME at once.
        screen.click(screen.actions, 1);
        assertEquals(HOME, shadowOf(screen.web).getLastLoadedUrl());
        shadowOf(screen.web).pushEntryToHistory(HOME + "/requests");
        // Reload only asks at first; the last loaded URL stays HOME until the dialog is confirmed,
        // after which the current history entry (/requests) loads again.
        screen.click(screen.actions, 2);
        assertEquals(screen.string(R.string.reload_title), screen.dialog());
        assertEquals(HOME, shadowOf(screen.web).getLastLoadedUrl());
        screen.answer(BUTTON_POSITIVE);
        assertEquals(HOME + "/requests", shadowOf(screen.web).getLastLoadedUrl());
    }

    @Test public void mainFrameErrorShowsRecoveryUntilOfflinePage() {
        // A main-frame error with a null error object is enough to swap the WebView for the
        // recovery row.
        client.onReceivedError(screen.web, Screen.request(HOME, true, false), null);
        assertEquals(View.VISIBLE, screen.recovery.getVisibility());
        assertEquals(View.GONE, screen.web.getVisibility());
        // Status text is err_no_connection followed by server_status formatted with the origin.
        assertEquals(screen.string(R.string.err_no_connection) + "\n"
                + screen.activity.getString(R.string.server_status, Screen.ORIGIN), screen.status());
        // Recovery index 2 loads HOME/offline, hides the row and clears the status.
        screen.click(screen.recovery, 2);
        assertEquals(HOME + "/offline", screen.web.getUrl());
        assertEquals(View.GONE, screen.recovery.getVisibility());
        assertNull(screen.status());
    }

    @Test public void recoveryFollowsCertificateErrorsAndMainFrame5xxOnly() {
        // A failed subresource and a main-frame 404 both leave recovery hidden; only the 503 below
        // shows it.
        client.onReceivedError(screen.web, Screen.request(HOME + "/logo.png", false, false), null);
        client.onReceivedHttpError(screen.web, Screen.request(HOME + "/x", true, false), response(404));
        assertEquals(View.GONE, screen.recovery.getVisibility());
        client.onReceivedHttpError(screen.web, Screen.request(HOME, true, false), response(503));
        assertTrue(screen.status().startsWith(screen.string(R.string.err_server)));
        // Recovery index 1 loads HOME and hides the row again.
        screen.click(screen.recovery, 1);
        assertEquals(HOME, screen.web.getUrl());
        assertEquals(View.GONE, screen.recovery.getVisibility());
        boolean[] cancelled = {false};
        // The handler only records cancel(); the error argument is null. The client must cancel
        // the load and show err_certificate.
        client.onReceivedSslError(screen.web, new SslErrorHandler() {
            @Override public void cancel() { cancelled[0] = true; }
        }, null);
        assertTrue(cancelled[0]);
        assertEquals(View.VISIBLE, screen.recovery.getVisibility());
        assertTrue(screen.status().startsWith(screen.string(R.string.err_certificate)));
    }

    @Test public void photoChooserAsksForCameraAndHandsThePhotoBack() throws Exception {
        // FileProvider keeps its roots for the process, and each test has a cache folder of its own.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        List<Uri[]> answers = new ArrayList<>();
        // Capture enabled with image-only types makes the activity ask for CAMERA before it starts
        // anything.
        screen.chrome().onShowFileChooser(screen.web, answers::add, params(true, "image/*"));
        assertEquals(Manifest.permission.CAMERA, screen.asked());
        screen.answerPermissions(true);
        // Granting starts IMAGE_CAPTURE with an EXTRA_OUTPUT content URI from the app's
        // FileProvider authority.
        IntentForResult camera = shadowOf(screen.activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("kz.atlasfleet.crm.photos", photo.getAuthority());
        // The activity has already created the target file under cache/capture; writing into it
        // gives the capture content before the result is delivered.
        File[] files = new File(screen.activity.getCacheDir(), "capture").listFiles();
        Files.write(files[0].toPath(), new byte[] {(byte) 0xff, (byte) 0xd8});
        // The camera result carries no data; the page is answered with the EXTRA_OUTPUT URI
        // itself.
        shadowOf(screen.activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[] {photo}, answers.get(0));
    }

    @Test public void pickedFilesComeBackAsAtMostTwentyContentUris() {
        List<Uri[]> answers = new ArrayList<>();
        screen.chrome().onShowFileChooser(screen.web, answers::add, params(false, "image/*", ".pdf"));
        IntentForResult picker = shadowOf(screen.activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        assertEquals("*/*", picker.intent.getType());
        ClipData picked = ClipData.newRawUri("", Uri.parse("file:///sdcard/a.pdf"));
        for (int i = 1; i <= 25; i++) picked.addItem(new ClipData.Item(Uri.parse("content://docs/" + i)));
        Intent result = new Intent();
        result.setClipData(picked);
        shadowOf(screen.activity).receiveResult(picker.intent, Activity.RESULT_OK, result);
        assertEquals(19, answers.get(0).length);
        assertEquals(Uri.parse("content://docs/1"), answers.get(0)[0]);
        // From a foreign page the chooser gives the page null instead of files.
        screen.web.loadUrl("https://other.example.org/");
        screen.chrome().onShowFileChooser(screen.web, answers::add, params(false, "*/*"));
        assertNull(answers.get(1));
    }

    @Test public void cameraStreamIsGrantedToTrustedPagesOnceCameraIsHeld() {
        // A camera-stream request from the app's own origin.
        Stream page = new Stream(Screen.ORIGIN);
        screen.chrome().onPermissionRequest(page);
        // It stays unanswered until the CAMERA permission is granted, then grants video capture
        // only.
        assertNull(page.granted);
        screen.answerPermissions(true);
        assertArrayEquals(new String[] {PermissionRequest.RESOURCE_VIDEO_CAPTURE}, page.granted);
        Stream foreign = new Stream("https://other.example.org");
        // A foreign origin is denied at once.
        screen.chrome().onPermissionRequest(foreign);
        assertTrue(foreign.denied);
    }

    @Test public void locationAsksConsentThenPermissionAndAnswersThePage() {
        List<Boolean> answers = new ArrayList<>();
        // The lambda records only the allow flag that the page receives.
        screen.chrome().onGeolocationPermissionsShowPrompt(Screen.ORIGIN, (origin, allow, retain) -> answers.add(allow));
        assertEquals(screen.string(R.string.gps_title), screen.dialog());
        screen.answer(BUTTON_POSITIVE);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, screen.asked());
        screen.answerPermissions(true);
        // The answer is checked after window focus returns, which happens when the permission
        // dialog closes.
        screen.controller.windowFocusChanged(true);
        assertEquals(Collections.singletonList(true), answers);
    }

    @Test public void locationIsRefusedOnDenyAndForUntrustedOrigins() {
        List<Boolean> answers = new ArrayList<>();
        // The foreign origin is refused with no dialog; the own origin is refused after a negative
        // answer, in that order.
        screen.chrome().onGeolocationPermissionsShowPrompt("https://other.example.org", (o, allow, r) -> answers.add(allow));
        screen.chrome().onGeolocationPermissionsShowPrompt(Screen.ORIGIN, (o, allow, r) -> answers.add(allow));
        screen.answer(BUTTON_NEGATIVE);
        assertEquals(Arrays.asList(false, false), answers);
    }

    @Test public void notificationPermissionThenBackgroundHintOnce() {
        // The first visit to HOME asks for POST_NOTIFICATIONS.
        client.doUpdateVisitedHistory(screen.web, HOME, false);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, screen.asked());
        screen.answerPermissions(true);
        // Granting leads to the background hint, whose positive button opens this app's details
        // page in system settings.
        assertEquals(screen.string(R.string.notice_background_title), screen.dialog());
        screen.answer(BUTTON_POSITIVE);
        Intent settings = screen.started();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:kz.atlasfleet.crm", settings.getDataString());
        // A later visit shows no dialog, because the hint appears once only.
        client.doUpdateVisitedHistory(screen.web, HOME + "/requests", false);
        assertNull(screen.dialog());
    }

    @Test public void leavingLoginClearsHistoryAndResubmissionIsDeclined() {
        // History is kept while on /login and cleared on the first visit after it.
        client.doUpdateVisitedHistory(screen.web, Screen.ORIGIN + "/login", false);
        assertFalse(shadowOf(screen.web).wasClearHistoryCalled());
        client.doUpdateVisitedHistory(screen.web, HOME, false);
        assertTrue(shadowOf(screen.web).wasClearHistoryCalled());
        List<Integer> sent = new ArrayList<>();
        // Records the what code of each message that the client sends.
        Handler page = new Handler(Looper.getMainLooper(), message -> sent.add(message.what));
        // Message 1 is the don't-resend reply and 2 the resend; idling the looper delivers
        // whichever was sent, and only 1 must arrive.
        client.onFormResubmission(screen.web, Message.obtain(page, 1), Message.obtain(page, 2));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList(1), sent);
        assertEquals(screen.string(R.string.err_resubmit), screen.status());
    }

    private static WebResourceResponse response(int status) {
        // A response with the given status, a placeholder reason phrase, no headers and no body.
        return new WebResourceResponse("text/html", "utf-8", status, "Status", Collections.emptyMap(), null);
    }

    private static FileChooserParams params(boolean capture, String... types) {
        // Only mode, accept types and capture carry values; the title, filename hint and
        // createIntent return null.
        return new FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
            @Override public String[] getAcceptTypes() { return types; }
            @Override public boolean isCaptureEnabled() { return capture; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
    }

    /** A page's request for the camera stream. */
    private static final class Stream extends PermissionRequest {
        private final String origin;
        /**
         * Set by grant(); stays null until the page is granted something.
         */
        String[] granted;
        /**
         * Set by deny().
         */
        boolean denied;

        Stream(String origin) { this.origin = origin; }
        @Override public Uri getOrigin() { return Uri.parse(origin); }
        @Override public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE}; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }
}
