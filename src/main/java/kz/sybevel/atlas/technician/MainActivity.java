/*
 * Hosts a single WebView restricted by OriginPolicy, wrapped in a native action row, a status line
 * and a connection-recovery panel. The WebViewClient checks every navigation and subresource
 * against the policy, sends device and outside links through confirmation dialogs, and swaps the
 * page for the recovery panel on main-frame failures. The WebChromeClient connects file choosing,
 * photo capture, camera streaming and geolocation to Android intents and runtime permissions. Each
 * pending web callback is parked in a field until onRequestPermissionsResult, onActivityResult or
 * a lifecycle callback answers it. PDFs are fetched on a worker thread with the session cookie and
 * written through the system document creator.
 */
package kz.sybevel.atlas.technician;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

public final class MainActivity extends Activity {
    /**
     * Request codes that onRequestPermissionsResult and onActivityResult dispatch on, so they must
     * stay distinct; PICK_FILE serves the document picker and the camera alike, and the result
     * handler tells them apart by whether data arrived.
     */
    private static final int PICK_FILE = 410, LOCATION = 411, SAVE_PDF = 412, CAPTURE_PERMISSION = 413;
    private static final int STREAM_PERMISSION = 414;
    private static final int NOTIFY_PERMISSION = 415;
    /**
     * Fetched once per activity instance; every navigation, permission, download and result
     * decision below consults this same policy.
     */
    private final OriginPolicy policy = Notices.policy();
    private WebView web;
    private View recovery;
    private TextView status;
    /**
     * Pending file-chooser callback from the page; every path answers it once, with URIs or null,
     * and clears it, including replacement by a newer chooser and onDestroy.
     */
    private ValueCallback<Uri[]> fileCallback;
    /**
     * Web camera-stream request waiting on the Android CAMERA permission; at most one is held, and
     * an older one is denied when a new one arrives.
     */
    private PermissionRequest cameraRequest;
    /**
     * Set together with geoOrigin when a geolocation prompt is accepted for handling; completeGeo
     * is the only place that answers and clears both.
     */
    private GeolocationPermissions.Callback geoCallback;
    private String geoOrigin;
    /**
     * Intents built in onShowFileChooser, parked while the CAMERA permission dialog is open and
     * consumed by the CAPTURE_PERMISSION branch together with pendingDirect.
     */
    private Intent pendingCamera, pendingPicker;
    /**
     * Current photo target; captureUri carries the read/write grant given to the camera app, which
     * releaseCameraGrant revokes before either field is reused.
     */
    private Uri captureUri;
    private File captureFile;
    /**
     * Every temp photo file made during this activity's life, kept so onDestroy can delete them;
     * once it holds 50, onShowFileChooser stops creating camera targets and offers only the
     * picker.
     */
    private final ArrayList<File> captureFiles = new ArrayList<>();
    /**
     * Bytes of a downloaded, verified PDF waiting for the SAVE_PDF result to name a destination.
     */
    private byte[] pendingPdf;
    /**
     * resumed is true between onResume and onPause; cameraAsking blocks overlapping
     * STREAM_PERMISSION dialogs; geoPermissionRoundTrip marks the location permission dialog in
     * flight so the pause it causes does not cancel geolocation; geoGrantPending marks an approval
     * waiting for window focus.
     */
    private boolean pendingDirect, resumed, cameraAsking, geoPermissionRoundTrip, geoGrantPending;
    /**
     * statusWanted remembers that a message should show once the keyboard closes;
     * geoNativeApproved lets later prompts skip the in-app dialog until the next pause or stop;
     * pdfBusy spans a whole PDF download from fetch to save result.
     */
    private boolean keyboardOpen, statusWanted, geoNativeApproved, pdfBusy;
    private AlertDialog geoPrompt;
    /**
     * Path of the last trusted history entry, used to spot leaving /login; it starts empty, so the
     * first entry never clears history.
     */
    private String lastPath = "";

    @SuppressWarnings("SetJavaScriptEnabled")
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.rgb(0x19, 0x1b, 0x20));
        LinearLayout actions = new LinearLayout(this); actions.setPadding(dp(4), dp(2), dp(4), dp(2));
        // Three equal-height buttons share the row by weight 1 : 1.3 : 1.2, so Home is the widest.
        actions.addView(button(R.string.btn_back, v -> back()), new LinearLayout.LayoutParams(0, dp(44), 1));
        actions.addView(button(R.string.btn_home, v -> navigate(policy.home())), new LinearLayout.LayoutParams(0, dp(44), 1.3f));
        actions.addView(button(R.string.btn_reload, v -> confirmReload()), new LinearLayout.LayoutParams(0, dp(44), 1.2f));
        root.addView(actions);
        // Pads the root by the system window insets so content stays inside the bars; status is
        // assigned further down, and this listener only runs once the view is attached by
        // setContentView.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            // From API 30 the IME inset is readable; while the keyboard is up the action row and
            // status line are hidden to give the page room.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                keyboardOpen = insets.isVisible(WindowInsets.Type.ime());
                actions.setVisibility(keyboardOpen ? View.GONE : View.VISIBLE);
                // The status line reappears only if a message is still wanted, so a message
                // cleared while typing stays cleared.
                status.setVisibility(keyboardOpen || !statusWanted ? View.GONE : View.VISIBLE);
            }
            // Consuming the insets stops them being applied again to the child views after the
            // root has padded itself.
            return insets.consumeSystemWindowInsets();
        });
        status = new TextView(this); status.setTextColor(Color.rgb(0xd5, 0xff, 0x62));
        status.setTextSize(13); status.setPadding(dp(12), dp(6), dp(12), dp(6));
        status.setVisibility(View.GONE); root.addView(status);
        LinearLayout panel = new LinearLayout(this); panel.setPadding(dp(16), dp(12), dp(16), dp(16));
        panel.setOrientation(LinearLayout.VERTICAL);
        TextView message = new TextView(this); message.setTextColor(Color.WHITE); message.setTextSize(15);
        message.setText(R.string.connection_recovery); panel.addView(message);
        // Each recovery button spans the panel width at 52dp high.
        LinearLayout.LayoutParams gap = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(52)); gap.topMargin = dp(12);
        panel.addView(primaryButton(R.string.recovery_home, v -> navigate(policy.home())), gap);
        gap = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(52)); gap.topMargin = dp(8);
        // Builds the offline address from the policy origin; navigate still refuses it if the
        // policy does not accept it.
        panel.addView(button(R.string.recovery_offline, v -> navigate(policy.origin() + "/m/offline")), gap);
        recovery = panel; recovery.setVisibility(View.GONE); root.addView(panel);

        web = new WebView(this); web.setBackgroundColor(Color.rgb(0x19, 0x1b, 0x20));
        WebSettings settings = web.getSettings();
        // JavaScript and DOM storage serve the web app; file access stays off while content access
        // stays on, since picked files and photos reach the page as content URIs.
        settings.setJavaScriptEnabled(true); settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false); settings.setAllowContentAccess(true);
        settings.setAllowFileAccessFromFileURLs(false); settings.setAllowUniversalAccessFromFileURLs(false);
        // Mixed content is always refused, and pages cannot open popups or extra windows, so every
        // page load goes through shouldOverrideUrlLoading in this one view.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false); settings.setGeolocationEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setSafeBrowsingEnabled(true);
        settings.setBuiltInZoomControls(true); settings.setDisplayZoomControls(false);
        // Appends an app marker to the platform user agent, so every WebView request carries it.
        settings.setUserAgentString(settings.getUserAgentString() + " AtlasCRM-Android/0.5.0-pilot (5)");
        // Third-party cookies are refused; only first-party cookies, such as the session read
        // later by checkNotices and downloadPdf, are kept.
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        WebView.setWebContentsDebuggingEnabled(false);
        web.setWebViewClient(new WebViewClient() {
            // Returning false lets the WebView load the URL; every other branch returns true, so
            // nothing that fails the policy loads in this view.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String target = request.getUrl().toString();
                if (policy.trusted(target)) return false;
                String device = OriginPolicy.deviceScheme(target);
                // A user gesture counts only for a main-frame tap that is not a redirect and comes
                // from a trusted page; a redirect to a device scheme is therefore swallowed
                // without opening anything.
                boolean gesture = request.isForMainFrame() && request.hasGesture()
                        && !request.isRedirect() && policy.trusted(view.getUrl());
                // When deviceScheme yields a scheme name, the link is consumed here; it is opened
                // on the device only with a qualifying gesture.
                if (device != null) {
                    if (gesture) openOnDevice(device, target);
                    return true;
                }
                // tel, mailto and geo links that deviceScheme did not accept end in a notice
                // rather than an intent.
                if (gesture && target.matches("(?i)(tel|mailto|geo):.*")) {
                    notice(getString(R.string.err_link));
                    return true;
                }
                // Outside links open only after a confirming dialog and only for a main-frame tap;
                // without a gesture they are dropped silently.
                if (request.isForMainFrame() && request.hasGesture() && policy.external(target)) external(target);
                return true;
            }

            @Override public WebResourceResponse shouldInterceptRequest(
                    WebView view, WebResourceRequest request) {
                // Called off the UI thread for every subresource; null lets trusted ones load, and
                // the rest get an empty 403 plain-text response instead of reaching the network.
                if (policy.trusted(request.getUrl().toString())) return null;
                return new WebResourceResponse("text/plain", "utf-8", 403, "Blocked",
                        Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
            }

            @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Certificate errors are always cancelled with no way to proceed, and the page is
                // replaced by the recovery panel.
                handler.cancel(); offline(getString(R.string.err_certificate));
            }

            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only main-frame failures switch to recovery; failed images or scripts leave the
                // page in place.
                if (request.isForMainFrame()) offline(getString(R.string.err_no_connection));
            }

            @Override public void onReceivedHttpError(
                    WebView view, WebResourceRequest request, WebResourceResponse response) {
                // Only main-frame 5xx responses trigger recovery; a blocked subresource gets 403
                // and a missing page 404, both below 500, so neither replaces the page.
                if (request.isForMainFrame() && response.getStatusCode() >= 500) {
                    offline(getString(R.string.err_server));
                }
            }

            @Override public void doUpdateVisitedHistory(WebView view, String url, boolean reload) {
                // Untrusted entries leave lastPath unchanged, so a brief foreign entry cannot
                // reset the login check.
                String path = policy.trusted(url) ? Uri.parse(url).getPath() : null;
                if (path == null) return;
                // Leaving the login page drops it from the back history.
                if ("/login".equals(lastPath) && !"/login".equals(path)) view.clearHistory();
                // Runs on every trusted history update, so each in-app navigation to /m pages
                // re-runs sessionPage.
                lastPath = path; sessionPage(path);
            }

            @Override public void onPageFinished(WebView view, String url) {
                // flush writes the cookies to persistent storage, so the session survives the
                // process being killed.
                if (policy.trusted(url)) CookieManager.getInstance().flush();
                // The status line is cleared only while recovery is hidden, so an offline message
                // is not erased by a later page finish.
                if (policy.trusted(url) && recovery.getVisibility() != View.VISIBLE) hideStatus();
            }

            @Override public void onFormResubmission(WebView view, Message dontResend, Message resend) {
                // Form resubmission is always declined: dontResend goes back to its target and the
                // user sees why.
                dontResend.sendToTarget(); failed(getString(R.string.err_resubmit));
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                    FileChooserParams params) {
                // Returning true takes ownership of the callback, so even the untrusted case must
                // answer it, here with null.
                if (!policy.trusted(view.getUrl())) { callback.onReceiveValue(null); return true; }
                // An earlier chooser still unanswered gets null first, so the page is never left
                // waiting on a dropped callback.
                if (fileCallback != null) fileCallback.onReceiveValue(null);
                fileCallback = callback;
                boolean imagesOnly = OriginPolicy.imagesOnly(params.getAcceptTypes());
                Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE).setType(imagesOnly ? "image/*" : "*/*");
                if (!imagesOnly) picker.putExtra(Intent.EXTRA_MIME_TYPES,
                        new String[] { "image/*", "application/pdf" });
                picker.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,
                        params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
                // Any failure below answers the callback with null and clears it; a missing app
                // stays silent, while a cache failure also shows the camera error.
                try {
                    // Revokes the previous photo's grant before a new target replaces captureUri.
                    releaseCameraGrant();
                    File folder = new File(getCacheDir(), "capture");
                    if (!folder.exists() && !folder.mkdir()) throw new IOException("photo cache unavailable");
                    // With 50 photo files already made this session, the camera is skipped and
                    // only the picker opens.
                    if (captureFiles.size() >= 50) { startActivityForResult(picker, PICK_FILE); return true; }
                    // Each chooser gets a new empty file under cache/capture, recorded for
                    // deletion in onDestroy.
                    captureFile = File.createTempFile("atlas-photo-", ".jpg", folder);
                    captureFiles.add(captureFile);
                    captureUri = FileProvider.getUriForFile(MainActivity.this,
                            "kz.atlasfleet.crm.photos", captureFile);
                    Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                            .putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
                    // The ClipData plus grant flags hand the camera app read and write access to
                    // the EXTRA_OUTPUT URI.
                    camera.setClipData(ClipData.newRawUri(getString(R.string.photo_chooser), captureUri));
                    camera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    // The camera starts at once, without a chooser, only when the page accepts
                    // images alone and asked for capture.
                    boolean direct = imagesOnly && params.isCaptureEnabled();
                    // Three paths: CAMERA held goes to launchCapture; image-only without it parks
                    // both intents and asks; any other request opens the plain picker with no
                    // camera.
                    if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        launchCapture(camera, picker, direct);
                    } else if (imagesOnly) {
                        pendingCamera = camera; pendingPicker = picker; pendingDirect = direct;
                        requestPermissions(new String[]{ Manifest.permission.CAMERA }, CAPTURE_PERMISSION);
                    } else {
                        startActivityForResult(picker, PICK_FILE);
                    }
                } catch (ActivityNotFoundException e) { fileCallback.onReceiveValue(null); fileCallback = null;
                } catch (IOException e) {
                    fileCallback.onReceiveValue(null); fileCallback = null;
                    failed(getString(R.string.err_camera));
                }
                return true;
            }

            @Override public void onPermissionRequest(PermissionRequest request) {
                String[] resources = request.getResources();
                // Only a request for exactly one resource, video capture, is considered; for
                // example video plus audio has length 2 and is denied.
                boolean camera = resources != null && resources.length == 1
                        && PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resources[0]);
                // The activity must be in the foreground and both the requesting origin and the
                // current page must pass the policy.
                if (!camera || !resumed || !policy.trusted(request.getOrigin().toString())
                        || !policy.trusted(web.getUrl())) { request.deny(); return; }
                if (cameraRequest != null) cameraRequest.deny();
                if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    cameraRequest = null;
                    request.grant(new String[]{ PermissionRequest.RESOURCE_VIDEO_CAPTURE });
                    return;
                }
                cameraRequest = request;
                // Only one system dialog is opened; a newer request that replaces the held one is
                // answered by that same dialog's result.
                if (!cameraAsking) {
                    cameraAsking = true;
                    requestPermissions(new String[]{ Manifest.permission.CAMERA }, STREAM_PERMISSION);
                }
            }

            @Override public void onPermissionRequestCanceled(PermissionRequest request) {
                // A cancelled request is forgotten so the permission result later neither grants
                // nor denies it.
                if (cameraRequest == request) cameraRequest = null;
            }

            @Override public void onGeolocationPermissionsShowPrompt(
                    String origin, GeolocationPermissions.Callback callback) {
                // Any earlier pending prompt is answered false and its dialog dismissed before
                // this one is taken on.
                cancelGeo();
                if (!policy.trusted(origin) || !policy.trusted(web.getUrl())) {
                    geoNativeApproved = false;
                    callback.invoke(origin, false, false); return;
                }
                geoOrigin = origin; geoCallback = callback;
                // Skips the in-app dialog when approval was given earlier in this foreground
                // stretch and the OS permission is still held.
                if (geoNativeApproved && hasGeoPermission()) {
                    approveGeoWhenFocused(); return;
                }
                // Deny or cancel answers false; Continue approves if fine or coarse location is
                // held, otherwise flags the round trip and asks the OS for both.
                geoPrompt = new AlertDialog.Builder(MainActivity.this)
                        .setTitle(R.string.gps_title).setMessage(R.string.gps_message)
                        .setNegativeButton(R.string.gps_deny, (d, w) -> cancelGeo())
                        .setOnCancelListener(d -> cancelGeo())
                        .setPositiveButton(R.string.gps_continue, (d, w) -> {
                    if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED
                            || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {
                        approveGeoWhenFocused();
                    } else {
                        geoPermissionRoundTrip = true;
                        requestPermissions(new String[]{
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION }, LOCATION);
                    }
                }).create();
                // The grant cannot complete while this dialog holds window focus; its dismissal
                // clears geoPrompt only if it is still this dialog and then retries
                // finishGeoIfReady.
                geoPrompt.setOnDismissListener(d -> {
                    if (geoPrompt == d) geoPrompt = null;
                    finishGeoIfReady();
                });
                geoPrompt.show();
            }

            @Override public void onGeolocationPermissionsHidePrompt() {
                cancelGeo();
            }
        });
        // Downloads from outside the policy are refused; app packages are recognised by MIME type
        // or path, and everything else is offered as a PDF.
        web.setDownloadListener((url, agent, disposition, type, bytes) -> {
            if (!policy.trusted(url)) { failed(getString(R.string.err_export_format)); return; }
            boolean appPackage = "application/vnd.android.package-archive".equals(type)
                    || OriginPolicy.isAppPackagePath(Uri.parse(url).getPath());
            if (appPackage) {
                // An app package opens only when the path matches and the URL has no query; for
                // example a matching path with ?v=2 appended is refused.
                if (OriginPolicy.isAppPackagePath(Uri.parse(url).getPath())
                        && Uri.parse(url).getQuery() == null) appPackage(url);
                else failed(getString(R.string.err_export_format));
                return;
            }
            // While one PDF is in progress, further download taps are ignored without a dialog.
            if (pdfBusy) return;
            new AlertDialog.Builder(this).setTitle(R.string.pdf_title)
                    .setMessage(R.string.pdf_message).setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.pdf_download, (d, w) -> downloadPdf(url)).show();
        });
        // Height 0 with weight 1 lets the WebView take all space left below the action row, status
        // line and panel.
        root.addView(web, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);

        // The launching intent's card is used only on a fresh start; when a saved state is
        // present, home is loaded instead.
        String start = state == null ? requestCard(getIntent()) : null;
        navigate(start == null ? policy.home() : start);
    }

    /**
     * Reads the request path extra and lets the policy turn it into a URL; a null result means no
     * card to open.
     */
    private String requestCard(Intent intent) {
        return intent == null ? null : policy.requestUrl(
                intent.getStringExtra(Notices.EXTRA_PATH));
    }

    /**
     * If the current page fails the policy, for example nothing has loaded yet, the card opens
     * directly; otherwise the user confirms before leaving the page.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String path = requestCard(intent);
        if (path == null) return;
        if (!policy.trusted(web.getUrl())) { navigate(path); return; }
        new AlertDialog.Builder(this).setTitle(R.string.notice_open_title)
                .setMessage(R.string.reload_message)
                .setNegativeButton(R.string.stay, null)
                .setPositiveButton(R.string.open, (dialog, which) -> navigate(path)).show();
    }

    /**
     * /login stops notices; /m and paths under /m/ start them, for example /m/orders passes while
     * /mx returns early.
     */
    private void sessionPage(String path) {
        if ("/login".equals(path)) { Notices.stop(this); return; }
        if (!"/m".equals(path) && !path.startsWith("/m/")) return;
        // A true result from Notices.start forces an immediate check instead of waiting for it to
        // be due.
        if (Notices.start(this)) checkNotices(true);
        askNotificationsOnce();
    }

    private void askNotificationsOnce() {
        // Skipped while any other permission flow or the location dialog is active, so system
        // dialogs never stack; the next /m page tries again.
        if (!resumed || cameraAsking || geoPermissionRoundTrip
                || pendingCamera != null || geoPrompt != null) return;
        // From API 33 notifications need a runtime permission, requested at most once as recorded
        // by Notices; while it is missing no hint is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            if (!Notices.permissionAsked(this)) {
                Notices.markPermissionAsked(this);
                requestPermissions(new String[]{ Manifest.permission.POST_NOTIFICATIONS },
                        NOTIFY_PERMISSION);
            }
            return;
        }
        backgroundHintOnce();
    }

    /**
     * The hint is marked shown before the dialog appears, so it is offered at most once even if
     * dismissed.
     */
    private void backgroundHintOnce() {
        if (Notices.backgroundHintShown(this) || isFinishing() || isDestroyed()) return;
        Notices.markBackgroundHintShown(this);
        new AlertDialog.Builder(this).setTitle(R.string.notice_background_title)
                .setMessage(R.string.notice_background_message)
                .setNegativeButton(R.string.later, null)
                .setPositiveButton(R.string.open_settings, (dialog, which) -> {
                    try {
                        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", getPackageName(), null)));
                    } catch (ActivityNotFoundException e) {
                        notice(getString(R.string.err_no_app));
                    }
                }).show();
    }

    private void checkNotices(boolean force) {
        // Runs only when notices are active and either forced or due; the check itself runs on a
        // worker thread.
        if (!Notices.active(this) || !(force || Notices.due(this))) return;
        String cookie;
        // The cookie is read on the calling thread; if reading it throws, the check is skipped
        // silently.
        try { cookie = Notices.sessionCookie(); } catch (RuntimeException e) { return; }
        Context app = getApplicationContext();
        // The worker gets the application context, so it does not hold this activity.
        new Thread(() -> Notices.check(app, cookie), "atlas-notices").start();
    }

    private Button button(int label, View.OnClickListener click) {
        Button button = new Button(this); button.setText(label); button.setTextSize(14);
        button.setAllCaps(false); button.setOnClickListener(click); button.setTextColor(Color.WHITE);
        button.setStateListAnimator(null);
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(Color.rgb(70, 74, 84)),
                new ColorDrawable(Color.rgb(0x19, 0x1b, 0x20)), null)); return button;
    }

    private Button primaryButton(int label, View.OnClickListener click) {
        Button button = button(label, click);
        button.setTextColor(Color.rgb(0x19, 0x1b, 0x20)); button.setTextSize(15);
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(Color.rgb(150, 112, 62)),
                new ColorDrawable(Color.rgb(185, 140, 82)), null)); return button;
    }

    /**
     * Converts dp to pixels with rounding, for example 44dp at density 2.75 gives 121px.
     */
    private int dp(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * The trust and busy checks repeat here because the dialog can be confirmed after another
     * download has started.
     */
    private void downloadPdf(String url) {
        if (!policy.trusted(url) || pdfBusy) return;
        pdfBusy = true;
        // The WebView cookie is read on the UI thread and sent by hand, since HttpURLConnection
        // has its own cookie handling apart from the WebView's store.
        final String cookie = CookieManager.getInstance().getCookie(policy.origin());
        new Thread(() -> {
            String current = url;
            try {
                byte[] bytes = null;
                // Allows the first request plus three redirects; a fourth redirect leaves bytes
                // null and ends in the redirect-limit error.
                for (int redirects = 0; redirects <= 3; redirects++) {
                    if (!policy.trusted(current)) throw new IOException("foreign redirect");
                    HttpURLConnection c = (HttpURLConnection) new URL(current).openConnection();
                    // Redirects are followed by hand so every hop is checked by the policy before
                    // it is requested.
                    c.setInstanceFollowRedirects(false);
                    c.setConnectTimeout(15000); c.setReadTimeout(20000);
                    c.setRequestProperty("Accept", "application/pdf");
                    if (cookie != null) c.setRequestProperty("Cookie", cookie);
                    // Each hop's connection is disconnected in the finally, whether it redirected,
                    // failed or succeeded.
                    try {
                        int status = c.getResponseCode();
                        if (status == 301 || status == 302 || status == 303
                                || status == 307 || status == 308) {
                            String next = c.getHeaderField("Location");
                            if (next == null) throw new IOException("missing redirect");
                            // A relative Location is resolved against the URL that returned it,
                            // for example /files/a.pdf against the current origin.
                            current = new URL(new URL(current), next).toString();
                            continue;
                        }
                        // Needs status 200 and a content type starting with application/pdf in any
                        // case, so Application/PDF; charset=binary passes.
                        if (status != 200 || c.getContentType() == null
                                || !c.getContentType().toLowerCase(Locale.ROOT)
                                        .startsWith("application/pdf")) {
                            throw new IOException("not a confirmed PDF");
                        }
                        try (InputStream input = c.getInputStream();
                                ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                            byte[] buffer = new byte[8192]; int read;
                            while ((read = input.read(buffer)) != -1) {
                                // Stops at 12 MiB, 12,582,912 bytes, checked before each chunk is
                                // written.
                                if (output.size() + read > 12 * 1024 * 1024) throw new IOException("PDF too large");
                                output.write(buffer, 0, read);
                            }
                            bytes = output.toByteArray();
                        }
                        // The body must begin with the five bytes %PDF- regardless of the declared
                        // content type.
                        if (bytes.length < 5 || bytes[0] != '%' || bytes[1] != 'P'
                                || bytes[2] != 'D' || bytes[3] != 'F' || bytes[4] != '-') {
                            throw new IOException("invalid PDF");
                        }
                        break;
                    } finally { c.disconnect(); }
                }
                if (bytes == null) throw new IOException("redirect limit");
                final byte[] ready = bytes;
                // The save dialog opens on the UI thread; pdfBusy stays true until
                // onActivityResult handles SAVE_PDF.
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    pendingPdf = ready;
                    Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                            .addCategory(Intent.CATEGORY_OPENABLE).setType("application/pdf");
                    create.putExtra(Intent.EXTRA_TITLE, "Atlas-document.pdf");
                    try { startActivityForResult(create, SAVE_PDF); }
                    catch (ActivityNotFoundException e) {
                        pendingPdf = null; pdfBusy = false; failed(getString(R.string.err_pdf_tool));
                    }
                });
            } catch (Exception e) {
                // Any failure, including the checks above, clears the busy flag so another
                // download can start.
                runOnUiThread(() -> { if (!isDestroyed()) { pdfBusy = false; pendingPdf = null; failed(getString(R.string.err_pdf)); } });
            }
        }, "atlas-pdf-read").start();
    }

    /**
     * URLs that fail the policy are ignored silently; otherwise the recovery panel and status are
     * cleared before loading.
     */
    private void navigate(String url) {
        if (policy.trusted(url)) {
            recovery.setVisibility(View.GONE); hideStatus(); web.setVisibility(View.VISIBLE); web.loadUrl(url);
        }
    }

    /**
     * Shows the message with the server line and hides the WebView until navigate or back restores
     * it.
     */
    private void offline(String message) {
        showStatus(message + "\n" + getString(R.string.server_status, policy.origin()));
        recovery.setVisibility(View.VISIBLE); web.setVisibility(View.GONE);
    }

    private void failed(String message) { notice(message); }
    private void notice(String message) { showStatus(message); }

    /**
     * statusWanted lets the insets listener bring the message back after the keyboard closes.
     */
    private void showStatus(String message) {
        status.setText(message);
        statusWanted = true;
        if (!keyboardOpen) status.setVisibility(View.VISIBLE);
    }

    private void hideStatus() {
        statusWanted = false; status.setVisibility(View.GONE);
    }

    private void confirmReload() {
        new AlertDialog.Builder(this).setTitle(R.string.reload_title)
                .setMessage(R.string.reload_message).setNegativeButton(R.string.stay, null)
                .setPositiveButton(R.string.btn_reload, (d, w) -> {
                    // Reloads through navigate, so the recovery panel is cleared; if the current
                    // URL fails the policy nothing happens.
                    String url = web.getUrl(); if (policy.trusted(url)) navigate(url);
                }).show();
    }

    private void external(String url) {
        new AlertDialog.Builder(this).setTitle(R.string.external_title)
                .setMessage(R.string.external_message).setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.open, (d, w) -> {
                    // Opening is left to whatever app handles ACTION_VIEW; without one a notice is
                    // shown.
                    try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
                    catch (ActivityNotFoundException e) { notice(getString(R.string.err_no_app)); }
                }).show();
    }

    private void appPackage(String url) {
        new AlertDialog.Builder(this).setTitle(R.string.apk_title)
                .setMessage(R.string.apk_message).setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.open, (d, w) -> {
                    // Same confirm-then-view flow as external links, with package-specific
                    // wording.
                    try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
                    catch (ActivityNotFoundException e) { notice(getString(R.string.err_no_app)); }
                }).show();
    }

    private void openOnDevice(String scheme, String url) {
        Uri uri = Uri.parse(url);
        // tel opens the dialer without placing a call; mailto is rebuilt from
        // OriginPolicy.mailAddress alone; any other device scheme goes to ACTION_VIEW.
        Intent intent = "tel".equals(scheme) ? new Intent(Intent.ACTION_DIAL, uri)
                : "mailto".equals(scheme)
                ? new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", OriginPolicy.mailAddress(url), null))
                : new Intent(Intent.ACTION_VIEW, uri);
        try { startActivity(intent); }
        catch (ActivityNotFoundException e) { notice(getString(R.string.err_no_app)); }
    }

    /**
     * Single exit for every geolocation prompt; a grant holds only if the activity is still
     * resumed, focused, and origin and page still pass the policy.
     */
    private void completeGeo(boolean grant) {
        GeolocationPermissions.Callback callback = geoCallback;
        String origin = geoOrigin;
        boolean allow = grant && resumed && policy.trusted(origin)
                && policy.trusted(web.getUrl()) && hasWindowFocus();
        // State is cleared before the callback runs, so anything it triggers sees no pending
        // prompt.
        geoCallback = null;
        geoOrigin = null;
        geoPermissionRoundTrip = false;
        geoGrantPending = false;
        if (callback != null) {
            // geoNativeApproved is updated only when a prompt was actually answered, and the
            // choice is never retained by the WebView.
            geoNativeApproved = allow;
            callback.invoke(origin, allow, false);
        }
        // geoPrompt is nulled before dismiss, so the dismiss listener finds no callback and does
        // nothing further.
        AlertDialog prompt = geoPrompt;
        geoPrompt = null;
        if (prompt != null) prompt.dismiss();
    }

    private boolean hasGeoPermission() {
        return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Approval is recorded and completed now if possible, otherwise on the next focus gain or
     * resume.
     */
    private void approveGeoWhenFocused() {
        geoGrantPending = true;
        finishGeoIfReady();
    }

    private void finishGeoIfReady() {
        // Completes with the permission state at that moment, so a permission revoked in between
        // yields false.
        if (geoCallback != null && geoGrantPending && resumed && hasWindowFocus()) {
            completeGeo(hasGeoPermission());
        }
    }

    @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        // Focus returns when the in-app dialog or the system permission dialog closes, which is
        // when a pending grant can finish.
        if (focused) finishGeoIfReady();
    }

    private void cancelGeo() {
        completeGeo(false);
    }

    /**
     * In direct mode the camera starts alone, falling back to the chooser if no camera app exists;
     * the chooser offers the picker with the camera as an extra entry.
     */
    private void launchCapture(Intent camera, Intent picker, boolean direct) {
        if (direct && camera != null) {
            try { startActivityForResult(camera, PICK_FILE); return; }
            catch (ActivityNotFoundException ignored) { }
        }
        Intent chooser = Intent.createChooser(picker, getString(R.string.photo_chooser));
        if (camera != null) {
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{ camera });
        }
        startActivityForResult(chooser, PICK_FILE);
    }

    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        // The first result alone decides for camera and notification codes; the location branch
        // checks all results itself.
        boolean granted = results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED;
        if (code == CAPTURE_PERMISSION) {
            // The parked intents are taken and cleared before any early return, so a stale pair is
            // never reused.
            Intent camera = pendingCamera, picker = pendingPicker; boolean direct = pendingDirect;
            pendingCamera = null; pendingPicker = null;
            if (fileCallback == null || picker == null) return;
            // A denial without rationale, as after a permanent refusal, shows a notice; otherwise
            // the picker opens silently without the camera.
            if (!granted && !shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                notice(getString(R.string.camera_denied));
            }
            try {
                if (granted) launchCapture(camera, picker, direct);
                else startActivityForResult(picker, PICK_FILE);
            } catch (ActivityNotFoundException e) {
                fileCallback.onReceiveValue(null); fileCallback = null;
            }
        }
        if (code == STREAM_PERMISSION) {
            // State is cleared first so a new web request can start another dialog afterwards.
            PermissionRequest request = cameraRequest; cameraRequest = null; cameraAsking = false;
            if (!granted && !shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                notice(getString(R.string.camera_denied));
            }
            if (request == null) return;
            // The current page is checked again since it may have changed while the dialog was
            // open.
            if (granted && policy.trusted(web.getUrl())) {
                request.grant(new String[]{ PermissionRequest.RESOURCE_VIDEO_CAPTURE });
            } else {
                request.deny();
            }
        }
        if (code == NOTIFY_PERMISSION && granted) backgroundHintOnce();
        if (code == LOCATION) {
            // Either fine or coarse location being granted is enough to approve.
            if (Arrays.stream(results).anyMatch(r -> r == PackageManager.PERMISSION_GRANTED)) {
                approveGeoWhenFocused();
            } else {
                cancelGeo();
            }
        }
    }

    @Override protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        // The PDF is written only to a content URI and only while bytes are still pending;
        // anything else just resets the download state.
        if (code == SAVE_PDF) {
            if (result == RESULT_OK && data != null && data.getData() != null
                    && "content".equals(data.getData().getScheme()) && pendingPdf != null) {
                Uri destination = data.getData(); byte[] bytes = pendingPdf;
                new Thread(() -> {
                    // Writes on a worker thread in "w" mode; the finally posts the reset so
                    // pdfBusy clears after success or failure.
                    try (OutputStream out = getContentResolver().openOutputStream(destination, "w")) {
                        if (out == null) throw new IOException("destination unavailable");
                        out.write(bytes); out.flush();
                        runOnUiThread(() -> showStatus(getString(R.string.pdf_saved)));
                    } catch (Exception e) { runOnUiThread(() -> failed(getString(R.string.err_pdf_save))); }
                    finally { runOnUiThread(() -> { pendingPdf = null; pdfBusy = false; }); }
                }, "atlas-pdf-save").start();
            } else { pendingPdf = null; pdfBusy = false; }
            return;
        }
        if (code != PICK_FILE || fileCallback == null) return;
        Uri[] values = null;
        // Results are accepted only while the current page passes the policy; otherwise the page
        // receives null.
        if (result == RESULT_OK && policy.trusted(web.getUrl())) {
            ArrayList<Uri> uris = new ArrayList<>();
            if (data != null && data.getClipData() != null) {
                // Multiple selections are capped at 20, so picking 25 files passes only the first
                // 20.
                int count = Math.min(20, data.getClipData().getItemCount());
                for (int i = 0; i < count; i++) uris.add(data.getClipData().getItemAt(i).getUri());
            } else if (data != null && data.getData() != null) {
                uris.add(data.getData());
            } else if (captureUri != null && captureFile != null && captureFile.length() > 0) {
                uris.add(captureUri);
            }
            // Non-content URIs are dropped; if nothing remains the page gets null, the same as a
            // cancel.
            uris.removeIf(uri -> !ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()));
            if (!uris.isEmpty()) values = uris.toArray(new Uri[0]);
        }
        fileCallback.onReceiveValue(values); fileCallback = null;
        // The grant is revoked after the page has its answer; the file remains on disk until
        // onDestroy.
        releaseCameraGrant();
    }

    /**
     * Revokes the camera app's access and forgets the current target; the file stays listed in
     * captureFiles.
     */
    private void releaseCameraGrant() {
        if (captureUri != null) revokeUriPermission(captureUri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        captureUri = null;
        captureFile = null;
    }

    private void back() {
        // Without history the user confirms exit instead of leaving directly.
        if (!web.canGoBack()) { confirmExit(); return; }
        recovery.setVisibility(View.GONE); hideStatus(); web.setVisibility(View.VISIBLE); web.goBack();
    }

    @Override public void onBackPressed() { back(); }

    private void confirmExit() {
        new AlertDialog.Builder(this).setTitle(R.string.exit_title)
                .setMessage(R.string.exit_message).setNegativeButton(R.string.stay, null)
                .setPositiveButton(R.string.close, (d, w) -> finish()).show();
    }

    @Override protected void onPause() {
        resumed = false;
        // The system location dialog pauses the activity, so during that round trip the pending
        // prompt survives; any other pause drops approval and answers false.
        if (!geoPermissionRoundTrip) {
            geoNativeApproved = false;
            cancelGeo();
        }
        web.onPause();
        super.onPause();
    }

    @Override protected void onResume() {
        super.onResume(); resumed = true;
        // finishGeoIfReady completes a grant that was waiting for the activity to resume; notices
        // are checked only when due.
        if (web != null) web.onResume();
        finishGeoIfReady();
        checkNotices(false);
    }

    @Override
    protected void onStop() {
        // Stopping always drops remembered approval and answers any pending prompt, whether or not
        // a round trip is in flight.
        geoNativeApproved = false;
        cancelGeo();
        super.onStop();
    }

    @Override protected void onDestroy() {
        // Answers every outstanding web callback, revokes the photo grant, deletes all temp photos
        // and destroys the WebView.
        cancelGeo();
        if (fileCallback != null) fileCallback.onReceiveValue(null);
        pendingPdf = null;
        releaseCameraGrant();
        for (File file : captureFiles) file.delete();
        if (web != null) { web.stopLoading(); web.destroy(); }
        super.onDestroy();
    }
}
