/*
 * Tests how MainActivity handles downloads that pages start. Each test calls the shadow WebView's
 * download listener directly, as the WebView would, and the Stand rule supplies the files,
 * redirects and origin behind those URLs. A PDF asks for confirmation, opens a create-document
 * request and copies the fetched bytes into the document the test hands back. An app package asks,
 * then passes its link to a viewer. Results that arrive later are polled with Stand.await, and the
 * private helpers answer the system dialogs through Robolectric shadows.
 */
package kz.sybevel.atlas.technician;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Downloads from trusted pages: app packages and PDFs fetched from the stand-in CRM. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    /**
     * MIME type given to the download listener for app-package links.
     */
    private static final String APK = "application/vnd.android.package-archive";
    /**
     * JUnit runs this rule around every test; its data folder holds the expected PDF bytes, and
     * add() places extra files and stand.properties settings before a download.
     */
    @Rule public Stand stand = new Stand();
    private Screen screen;

    /**
     * Builds a new activity for each test, so dialog, status and started-activity state start
     * fresh.
     */
    @Before public void launch() {
        screen = new Screen();
    }

    /**
     * Trace: confirm the PDF dialog, expect ACTION_CREATE_DOCUMENT titled Atlas-document.pdf,
     * answer with an in-memory stream, then wait for pdf_saved before comparing bytes.
     */
    @Test public void pdfIsFetchedWithTheSessionAndWrittenToTheChosenDocument() throws Exception {
        download("/downloads/act.pdf", "application/pdf");
        assertEquals(screen.string(R.string.pdf_title), screen.dialog());
        screen.answer(BUTTON_POSITIVE);
        IntentForResult save = saveDialog();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.intent.getAction());
        assertEquals("Atlas-document.pdf", save.intent.getStringExtra(Intent.EXTRA_TITLE));
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        save(save, saved);
        // The byte comparison below is only meaningful once the status line reports pdf_saved, so
        // the test waits for that first.
        Stand.await(() -> screen.string(R.string.pdf_saved).equals(screen.status()));
        // The saved stream must match files/act.pdf in the rule's data folder byte for byte.
        assertArrayEquals(Files.readAllBytes(stand.data.resolve("files/act.pdf")), saved.toByteArray());
    }

    @Test public void appPackageLinksAskThenOpenUnlessTheyCarryAQuery() {
        download("/downloads/atlas-0.5.1.apk", APK);
        assertEquals(screen.string(R.string.apk_title), screen.dialog());
        screen.answer(BUTTON_POSITIVE);
        Intent view = screen.started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Stand.ORIGIN + "/downloads/atlas-0.5.1.apk", view.getDataString());
        // The same path with a query string is refused outright: the status shows
        // err_export_format and the test expects no further step.
        download("/downloads/atlas-0.5.1.apk?v=2", APK);
        assertEquals(screen.string(R.string.err_export_format), screen.status());
    }

    /**
     * Four PDF attempts end in err_pdf; a fifth within the redirect limit reaches the save dialog
     * but fails on writing.
     */
    @Test public void onlyAConfirmedPdfWithinThreeTrustedRedirectsIsSaved() throws Exception {
        // A .pdf path whose content is plain text, so the content check refuses it.
        stand.add("files/note.pdf", "not a PDF");
        // /r1 needs four hops (r1→r2→r3→r4→/files/act.pdf), one more than allowed; /away leaves
        // for another host.
        stand.add("stand.properties", "redirect./r1=/r2", "redirect./r2=/r3", "redirect./r3=/r4",
                "redirect./r4=/files/act.pdf", "redirect./away=https://other.example.org/act.pdf");
        // Cases in order: content that is not a PDF, a missing file, too many redirects and a
        // redirect to a foreign host.
        for (String path : new String[] {"/files/note.pdf", "/files/gone.pdf", "/r1", "/away"}) {
            // Action index 1 is Home, in the row order back, home, reload.
            screen.click(screen.actions, 1);
            download(path, "application/pdf");
            screen.answer(BUTTON_POSITIVE);
            Stand.await(() -> screen.string(R.string.err_pdf).equals(screen.status()));
        }
        // /r2 reaches the file in exactly three hops (r2→r3, r3→r4, r4→/files/act.pdf), so it is
        // accepted.
        download("/r2", "application/pdf");
        screen.answer(BUTTON_POSITIVE);
        // Every write throws, so the save fails and the status must show err_pdf_save.
        save(saveDialog(), new OutputStream() {
            @Override public void write(int b) throws IOException {
                throw new IOException("the document is gone");
            }
        });
        Stand.await(() -> screen.string(R.string.err_pdf_save).equals(screen.status()));
    }

    /**
     * Arguments are URL, user agent, content disposition, MIME type and length; the length is
     * given as 0.
     */
    private void download(String path, String type) {
        shadowOf(screen.web).getDownloadListener().onDownloadStart(Stand.ORIGIN + path, "agent", "attachment", type, 0);
    }

    private IntentForResult saveDialog() throws InterruptedException {
        // Peeks without consuming, so the request is still there for
        // getNextStartedActivityForResult to return.
        Stand.await(() -> shadowOf(screen.activity).peekNextStartedActivityForResult() != null);
        return shadowOf(screen.activity).getNextStartedActivityForResult();
    }

    /** Answers the save dialog with a document that writes to the given stream. */
    private void save(IntentForResult save, OutputStream document) {
        Uri uri = Uri.parse("content://documents/act.pdf");
        // The shadow content resolver routes writes to this URI into the given stream.
        shadowOf(screen.activity.getContentResolver()).registerOutputStream(uri, document);
        // Delivers RESULT_OK with the URI as data, as a document picker does.
        shadowOf(screen.activity).receiveResult(save.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }
}
