package com.elvenor.advlib.__remote__.framework;

import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Serves BODY on 127.0.0.1 at /app.apk, and at /slow half of it until resume; other paths answer 404. */
public class TestServer extends ExternalResource {

    /**
     * At 300000 bytes the body takes many 4096-byte reads and several progress calls. The i * 31
     * pattern makes lost or reordered chunks change the content.
     */
    public static final byte[] BODY = new byte[300000];
    static { for (int i = 0; i < BODY.length; i++) BODY[i] = (byte) (i * 31); }

    /** The device's Download folder, which Robolectric's external storage lacks. */
    public static File downloads() {
        // mkdirs returns false when the folder already exists, which is fine here.
        File dir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
        dir.mkdirs();
        return dir;
    }

    private HttpServer server;
    public volatile String seen_agent;
    public final AtomicInteger requests = new AtomicInteger();
    public final CountDownLatch sent_half = new CountDownLatch(1);
    public final CountDownLatch resume = new CountDownLatch(1);

    @Override
    protected void before() throws IOException {
        downloads();
        // Port 0 takes a free port. url() reads back the one actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool keeps a /slow handler blocked on resume from holding up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/app.apk", ex -> {
            requests.incrementAndGet();
            seen_agent = ex.getRequestHeaders().getFirst("User-Agent");
            ex.sendResponseHeaders(200, BODY.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(BODY); }
        });
        server.createContext("/slow", ex -> {
            ex.sendResponseHeaders(200, BODY.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(BODY, 0, BODY.length / 2);
                // Flushed so the client really has the first half when sent_half opens.
                out.flush();
                sent_half.countDown();
                // Bounded wait, so a test that never resumes cannot hold the handler forever.
                // Write errors after a client abort are ignored.
                resume.await(10, TimeUnit.SECONDS);
                out.write(BODY, BODY.length / 2, BODY.length - BODY.length / 2);
            } catch (InterruptedException | IOException ignored) {
            }
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    protected void after() {
        // Releases any waiting /slow handler before the server stops.
        resume.countDown();
        server.stop(0);
    }
}
