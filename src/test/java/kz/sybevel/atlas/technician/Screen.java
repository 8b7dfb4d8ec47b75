/*
 * Test helper that launches MainActivity through Robolectric, optionally with an intent, and holds
 * its controller, activity and main views. The constructor finds the views by position in the
 * content root: action row, status line, recovery row, then WebView. Moving them in MainActivity's
 * layout therefore breaks every test that uses this class. Other helpers read the shown dialog,
 * the status text, started intents and permission requests from shadows. The answer, click and
 * answerPermissions helpers act and then idle the main looper, so posted work has run when they
 * return.
 */
package kz.sybevel.atlas.technician;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** MainActivity as its launcher entry starts it, with the views that it builds. */
final class Screen {
    /** The origin that the build targets: the stand's in a stand build. */
    static final String ORIGIN = Notices.policy().origin();
    /**
     * Kept so tests can drive the lifecycle: pause/resume, newIntent and windowFocusChanged.
     */
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final ViewGroup actions, recovery;
    final TextView status;
    final WebView web;

    Screen(Intent intent) {
        // setup() takes the activity through create, start and resume, so the views and clients
        // exist before the constructor reads them.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        // The first child of the content frame is MainActivity's root layout, and its children are
        // read by index 0 to 3.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        actions = (ViewGroup) root.getChildAt(0);
        status = (TextView) root.getChildAt(1);
        recovery = (ViewGroup) root.getChildAt(2);
        web = (WebView) root.getChildAt(3);
    }

    Screen() {
        // Passes a null intent for the plain launcher start.
        this(null);
    }

    WebViewClient client() {
        return shadowOf(web).getWebViewClient();
    }

    WebChromeClient chrome() {
        return shadowOf(web).getWebChromeClient();
    }

    /** The status line's text while it shows, else null. */
    String status() {
        // Returns null while the line is hidden, so assertNull(status()) means it has been
        // cleared.
        return status.getVisibility() == View.VISIBLE ? status.getText().toString() : null;
    }

    String string(int id) {
        return activity.getString(id);
    }

    /** The shown dialog's title. */
    String dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog may already be dismissed, so only a dialog that is still showing
        // counts; otherwise the result is null.
        return dialog != null && dialog.isShowing() ? shadowOf(dialog).getTitle().toString() : null;
    }

    void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Runs whatever the button handler posted, such as starting an activity or asking for a
        // permission.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void click(ViewGroup group, int index) {
        group.getChildAt(index).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first permission that the last request asked for. */
    String asked() {
        // Only the first entry is read, which covers requests for a single permission.
        return shadowOf(activity).getLastRequestedPermission().requestedPermissions[0];
    }

    /** Answers the last permission request as the user would, granting or denying all that it asks. */
    void answerPermissions(boolean granted) {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Granting updates the app's permission state before the results are delivered, so later
        // permission checks agree with the answer; a denial revokes nothing.
        if (granted) shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
        int[] results = new int[asked.requestedPermissions.length];
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Delivers one result per requested permission with the original request code, as the
        // system does.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        shadowOf(Looper.getMainLooper()).idle();
    }

    Intent started() {
        // Consumes the next started intent; repeated calls move through the queue.
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * A request that is never a redirect, uses GET and has no headers; the URL, main-frame flag
     * and gesture flag come from the arguments.
     */
    static WebResourceRequest request(String url, boolean mainFrame, boolean gesture) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return gesture; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
