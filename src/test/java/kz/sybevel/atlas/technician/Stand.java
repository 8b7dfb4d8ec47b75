package kz.sybevel.atlas.technician;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.CookieManager;
import com.sun.net.httpserver.HttpServer;
import crm.StandCrm;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;
import org.junit.rules.ExternalResource;

/** Runs the stand-in CRM of stubs/ on the stand origin, on a copy of stubs/data, with its session cookie set. */
final class Stand extends ExternalResource {
    static final String ORIGIN = BuildConfig.ATLAS_STAND_ORIGIN;
    Path data;
    private HttpServer server;

    @Override protected void before() throws IOException {
        data = Files.createTempDirectory("stand");
        Path from = Paths.get("stubs/data");
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, data.resolve(from.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        server = StandCrm.start(Integer.parseInt(ORIGIN.substring(ORIGIN.lastIndexOf(':') + 1)), data);
        CookieManager.getInstance().setCookie(ORIGIN, "atlas_session=demo");
    }

    @Override protected void after() {
        server.stop(0);
    }

    /** Appends lines to one of the stand's data files. */
    void add(String file, String... lines) throws IOException {
        Files.write(data.resolve(file), (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /** Runs the main looper until a worker thread's work shows, for ten seconds at most. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
