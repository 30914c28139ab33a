package com.elvenor.advlib.__remote__.framework;

import static com.elvenor.advlib.__remote__.framework.TestServer.BODY;
import static com.elvenor.advlib.__remote__.framework.TestServer.downloads;
import static org.junit.Assert.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DownloadManTest {

    @Rule
    public final TestServer server = new TestServer();

    /**
     * The latch opens on finish or on interrupt, so run returns for either outcome. Fields are
     * volatile because the callbacks arrive on another thread than the one asserting.
     */
    static class Recorder implements DownloadMan.DownloadProgressListener {
        final CountDownLatch done = new CountDownLatch(1);
        volatile int progress_calls = 0;
        volatile long total = 0;
        volatile boolean finished = false;

        public void onProgressChanged(String[] dl_detail, long downloaded_bytes, long total_bytes) {
            progress_calls++;
            total = total_bytes;
        }
        public void onDownloadFinished(String[] downloaded_info) { finished = true; done.countDown(); }
        public void onDownloadInterruptted(String[] downloaded_info) { done.countDown(); }
    }

    private Recorder run(DownloadMan dm) throws InterruptedException {
        Recorder rec = new Recorder();
        dm.setDownloadProgressListener(rec);
        dm.startDownload();
        assertTrue(rec.done.await(10, TimeUnit.SECONDS));
        // Status and file checks must follow the end of the download thread, not just the
        // callback, so the thread is joined too.
        dm.join(10000);
        return rec;
    }

    private static String md5(byte[] data) throws Exception {
        // Same hex form as the code under test, so hashes compare as plain strings.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }

    @Test
    public void downloadsIntoDownloadFolderReportingProgressThenFinished() throws Exception {
        DownloadMan dm = new DownloadMan("app.apk", server.url("/app.apk"));
        Recorder rec = run(dm);

        File file = new File(downloads(), "app.apk");
        assertTrue(rec.finished);
        assertTrue(rec.progress_calls >= 1);
        // total_bytes is the Content-Length the test server sends.
        assertEquals(BODY.length, rec.total);
        assertEquals(DownloadMan.DOWNMAN_FINISH, dm.getDownloadManStatus());
        assertEquals(file.getAbsolutePath(), dm.getCurrentDownloadPath());
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void sendsCustomUserAgentAndWritesToCustomPath() throws Exception {
        File custom = Files.createTempDirectory("custom").toFile();
        DownloadMan dm = new DownloadMan("app.apk", server.url("/app.apk"));
        dm.setCustomUserAgent("advlib-test");
        dm.setCustomDownloadPath(custom.getAbsolutePath());
        assertTrue(run(dm).finished);

        assertEquals("advlib-test", server.seen_agent);
        assertEquals(new File(custom, "app.apk").getAbsolutePath(), dm.getCurrentDownloadPath());
        assertArrayEquals(BODY, Files.readAllBytes(new File(custom, "app.apk").toPath()));
        // A custom path means the default Download folder gets nothing.
        assertFalse(new File(downloads(), "app.apk").exists());
    }

    @Test
    public void takenNameGivesNextFreeName() throws Exception {
        // The target name is chosen in the constructor, with no request made. Because app.apk and
        // app(1).apk both exist, the next free name is app(2).apk.
        new FileOutputStream(new File(downloads(), "app.apk")).close();
        new FileOutputStream(new File(downloads(), "app(1).apk")).close();

        DownloadMan dm = new DownloadMan("app.apk", server.url("/app.apk"));

        assertEquals(new File(downloads(), "app(2).apk").getAbsolutePath(), dm.getCurrentDownloadPath());
    }

    @Test
    public void targetMd5DecidesBetweenKeepingAndRenaming() throws Exception {
        // An existing file whose MD5 matches counts as done at once, and starting it fetches
        // nothing. A mismatch keeps that file and picks app(1).apk.
        Files.write(new File(downloads(), "app.apk").toPath(), BODY);

        DownloadMan same = new DownloadMan("app.apk", server.url("/app.apk"), md5(BODY));
        assertEquals(DownloadMan.DOWNMAN_FINISH, same.getDownloadManStatus());
        assertEquals(new File(downloads(), "app.apk").getAbsolutePath(), same.getCurrentDownloadPath());
        same.startDownload();
        same.join(10000);
        // Counts only hits on /app.apk.
        assertEquals(0, server.requests.get());

        DownloadMan other = new DownloadMan("app.apk", server.url("/app.apk"), md5(new byte[]{1}));
        assertEquals(DownloadMan.DOWNMAN_PENDING, other.getDownloadManStatus());
        assertEquals(new File(downloads(), "app(1).apk").getAbsolutePath(), other.getCurrentDownloadPath());
    }

    @Test
    public void failedAndAbortedDownloadsEndInterruptedWithFileDeleted() throws Exception {
        // The server answers 404 here. The download must end interrupted with its file removed.
        DownloadMan missing = new DownloadMan("missing.apk", server.url("/missing.apk"));
        missing.startDownload();
        missing.join(10000);
        assertEquals(DownloadMan.DOWNMAN_INTERRUPT, missing.getDownloadManStatus());
        assertFalse(new File(missing.getCurrentDownloadPath()).exists());

        DownloadMan slow = new DownloadMan("slow.apk", server.url("/slow"));
        Recorder rec = new Recorder();
        slow.setDownloadProgressListener(rec);
        slow.startDownload();
        // Abort while the server holds back the second half. Resume is released only afterwards,
        // so the transfer cannot finish first. The listener must then report an interrupt, not a
        // finish.
        assertTrue(server.sent_half.await(10, TimeUnit.SECONDS));
        slow.abort();
        server.resume.countDown();
        assertTrue(rec.done.await(10, TimeUnit.SECONDS));
        slow.join(10000);
        assertFalse(rec.finished);
        assertEquals(DownloadMan.DOWNMAN_INTERRUPT, slow.getDownloadManStatus());
        assertFalse(new File(slow.getCurrentDownloadPath()).exists());
    }
}
