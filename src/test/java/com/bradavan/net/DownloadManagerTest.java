/*
 * Exercises DownloadManager's Volley text and file downloads and DownloadTask's streamed download
 * against a LocalHttpServer that is started before and closed after each test. Every call reports
 * through one shared callback that stores the last success or error in fields. Each test waits
 * with LocalHttpServer.await until the expected field is set. The tests also check the server's
 * request log, the bytes written to the cache folder, that Volley's dispatcher threads go away and
 * that DownloadTask's wake lock is released.
 */
package com.bradavan.net;

import android.content.Context;

import com.android.volley.NetworkDispatcher;
import com.bradavan.testing.LocalHttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    private LocalHttpServer server;
    private Context context;
    private DownloadResponseInfo success;
    private Exception error;

    /**
     * Stores the outcome for the await conditions; progress reports are ignored.
     */
    private final IDownloadManagerCallback callback = new IDownloadManagerCallback() {
        @Override public void onSuccess(DownloadResponseInfo info) { success = info; }
        @Override public void onError(Exception exception) { error = exception; }
        @Override public void onProgress(int progress) { }
    };

    @Before
    public void setUp() throws Exception {
        server = new LocalHttpServer();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void textDownloadWithoutHeadersReturnsContentAndPostsParameters() throws Exception {
        server.on("/text", "hello");
        HashMap<String, String> post = new HashMap<>();
        post.put("a", "x y");
        // The post map makes the request a POST; the server log shows the body as a=x+y&, with the
        // space encoded as + and a trailing &.
        new DownloadManager(context).download_volley(new DownloadRequestInfo(new URL(server.url("/text")), post,
                DownloadRequestInfo.DownloadFileMode.GetTextFileContent), callback);

        assertTrue(LocalHttpServer.await(() -> success != null || error != null));
        assertTrue(success.isSuccess());
        assertEquals("hello", success.getDownloadFileTextContent());
        assertEquals("POST /text a=x+y&", server.requests.get(0));
    }

    @Test
    public void fileDownloadWritesTheBytes() throws Exception {
        // 250 lies outside the signed byte range, so the comparison also checks that high bytes
        // are written unchanged.
        byte[] bytes = {0, 1, 2, (byte) 250, 9};
        server.on("/file.bin", 200, bytes);
        File target = new File(context.getCacheDir(), "file.bin");
        new DownloadManager(context).download_volley_file(new DownloadRequestInfo(new URL(server.url("/file.bin")), null,
                DownloadRequestInfo.DownloadFileMode.WriteTempFile, target.getPath()), callback);

        assertTrue(LocalHttpServer.await(() -> success != null || error != null));
        assertTrue(success.isSuccess());
        assertArrayEquals(bytes, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void fileDownloadInTextModeAndServerErrorsAreReported() throws Exception {
        server.on("/file.bin", "data");
        new DownloadManager(context).download_volley_file(new DownloadRequestInfo(new URL(server.url("/file.bin")), null,
                DownloadRequestInfo.DownloadFileMode.GetTextFileContent), callback);
        assertTrue(LocalHttpServer.await(() -> success != null));
        // A file download in text mode is reported through onSuccess carrying an inner exception,
        // not through onError.
        assertEquals("File Download Must Have DownloadFileMode.WriteTempFile", success.getInnerException().getMessage());

        // The server has no /missing route, so this text download ends in onError.
        new DownloadManager(context).download_volley(new DownloadRequestInfo(new URL(server.url("/missing")), null,
                DownloadRequestInfo.DownloadFileMode.GetTextFileContent), callback);
        assertTrue(LocalHttpServer.await(() -> error != null));
    }

    @Test
    public void downloadTaskStreamsToTheFile() throws Exception {
        // 10 000 characters, enough to check that the streamed file is written in full.
        server.on("/big", "0123456789".repeat(1000));
        File target = new File(context.getCacheDir(), "big.txt");
        new DownloadTask(context, target.getPath(), new DownloadRequestInfo(new URL(server.url("/big")), null,
                DownloadRequestInfo.DownloadFileMode.WriteTempFile), callback).execute();

        assertTrue(LocalHttpServer.await(() -> success != null));
        assertNotNull(success);
        assertEquals("0123456789".repeat(1000), new String(Files.readAllBytes(target.toPath())));
    }

    @Test
    public void downloadWithoutAPathGoesToTheCacheFolderAndItsQueueStops() throws Exception {
        server.on("/text", "hello");
        // Dispatcher threads are counted before the download so that the later wait can show the
        // request queue's threads have ended.
        long dispatchers = volleyThreads();
        // No file path is given, so the content is written to a cache file whose name starts with
        // download_.
        new DownloadManager(context).download_volley(new DownloadRequestInfo(new URL(server.url("/text")), null,
                DownloadRequestInfo.DownloadFileMode.WriteTempFile), callback);

        assertTrue(LocalHttpServer.await(() -> success != null || error != null));
        assertTrue(success.isSuccess());
        File[] written = context.getCacheDir().listFiles((dir, name) -> name.startsWith("download_"));
        assertEquals("hello", new String(Files.readAllBytes(written[0].toPath())));
        assertTrue(LocalHttpServer.await(() -> volleyThreads() <= dispatchers));
    }

    private static long volleyThreads() {
        // Counts live Volley NetworkDispatcher threads across the whole JVM.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    @Test
    public void downloadTaskReportsAServerErrorAsErrorOnlyAndACancelReleasesTheWakeLock() throws Exception {
        File target = new File(context.getCacheDir(), "missing.txt");
        new DownloadTask(context, target.getPath(), new DownloadRequestInfo(new URL(server.url("/missing")), null,
                DownloadRequestInfo.DownloadFileMode.WriteTempFile), callback).execute();
        // Waits until the latest wake lock is released; by then the 404 must have reached only
        // onError, with success still null.
        assertTrue(LocalHttpServer.await(() -> !ShadowPowerManager.getLatestWakeLock().isHeld()));
        assertNull(success);
        assertEquals("Server returned HTTP 404 Not Found", error.getMessage());

        server.on("/big", "0123456789".repeat(1000));
        DownloadTask task = new DownloadTask(context, target.getPath(), new DownloadRequestInfo(new URL(server.url("/big")), null,
                DownloadRequestInfo.DownloadFileMode.WriteTempFile), callback);
        task.execute();
        // Cancelling right after execute must still let the task release its wake lock.
        task.cancel(false);
        assertTrue(LocalHttpServer.await(() -> !ShadowPowerManager.getLatestWakeLock().isHeld()));
    }
}
