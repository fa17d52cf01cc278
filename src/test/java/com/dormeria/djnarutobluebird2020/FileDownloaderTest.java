/*
 * Tests how AudioCacheService downloads files over HTTP. A local server streams a fixed audio
 * body, answers with an HTML content type, or keeps streaming for seconds. Before each test the
 * cache's local broadcasts are recorded through Host, and a single service instance is created and
 * bound. Intents started later with startService are delivered by Host to that same instance, so
 * the bound reference sees their results. Each test starts a download, waits for a broadcast with
 * host.await, and polls item status or file existence with host.runUntil. The server is stopped
 * after each test.
 */
package com.dormeria.djnarutobluebird2020;

import static com.dormeria.djnarutobluebird2020.AudioCacheServiceTest.BROADCAST;
import static com.dormeria.djnarutobluebird2020.AudioCacheServiceTest.EXTRA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

/** Downloads through AudioCacheService and FileDownloader from a small HTTP server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * The body is 40,000 zero bytes, and it is only ever compared byte for byte with the
     * downloaded file.
     */
    private static final byte[] AUDIO = new byte[40_000];

    /**
     * JUnit builds a new instance for each test, so the Host constructor clears
     * LocalBroadcastManager before every test.
     */
    private final Host host = new Host();
    private HttpServer server;
    /**
     * Filled by the receiver that host.record registers; cases that reuse it clear it first.
     */
    private List<Intent> got;
    private AudioCacheService cache;

    @Before
    @SuppressWarnings("unchecked")
    public void start() throws IOException {
        // Port 0 lets the system pick a free port, which url() reads back from the server address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, AUDIO.length);
            exchange.getResponseBody().write(AUDIO);
            exchange.close();
        });
        // Length 0 sends a chunked response with no body, so only the text/html type can make the
        // download fail.
        server.createContext("/page.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, 0);
            exchange.close();
        });
        // Gives the cancel test a download that is still running when DOWNLOADING arrives.
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 0);
            // Bounded: it stops by itself after ten seconds, or when the client goes.
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 500; i++) {
                    out.write(new byte[1024]);
                    out.flush();
                    Thread.sleep(20);
                }
            } catch (IOException | InterruptedException gone) {
                // the download was cancelled
            }
        });
        // Contexts are registered before start, so no request can reach the server before its
        // handler exists.
        server.start();
        // Recording starts before the service is built, so broadcasts sent from its creation
        // onward are caught.
        got = host.record(BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "ERROR",
                BROADCAST + "DOWNLOADING");
        // host.service keeps the instance it creates, so intents that Host delivers later reach
        // this same object.
        cache = ((ServiceBinder<AudioCacheService>) host.service(AudioCacheService.class).onBind(new Intent())).getService();
    }

    @After
    public void stop() {
        // A delay of 0 closes the server without waiting for exchanges still open, such as a slow
        // stream.
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void downloadWritesTheFileThenAnswersAlreadyInCache() throws Exception {
        String song = url("/song.mp3");
        // This first download goes through a started intent, which host.await delivers to the
        // service while it waits.
        RuntimeEnvironment.getApplication().startService(new Intent("com.dormeria.djnarutobluebird2020.AudioCache.action.DOWNLOAD")
                .setClass(RuntimeEnvironment.getApplication(), AudioCacheService.class).putExtra(EXTRA + "FROM_URI", song));
        Intent downloaded = host.await(got, BROADCAST + "DOWNLOADED");
        assertEquals(cache.getItemPath(song), downloaded.getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(cache.getItemPath(song)).toPath()));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getItem(song).status);
        assertTrue(cache.isDownloaded(song));

        // Asking again for a cached URI still returns true, but the expected answer is
        // ALREADY_IN_CACHE and the status becomes READY.
        assertTrue(cache.downloadFile(song));
        assertEquals(cache.getItemPath(song), host.await(got, BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(CacheItem.CacheStatus.READY, cache.getItem(song).status);
        // No download started, so the service is not left in the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void unacceptableTypeOrHttpErrorEndsInError() throws Exception {
        // No context matches "/missing.mp3", so the server answers 404 and the HTTP error path is
        // covered.
        for (String path : new String[] {"/page.mp3", "/missing.mp3"}) {
            // Without clearing, await would find the ERROR from the previous path at once.
            got.clear();
            String uri = url(path);
            assertTrue(cache.downloadFile(uri));
            assertTrue(host.await(got, BROADCAST + "ERROR").getStringExtra(EXTRA + "FILE").length() > 0);
            // The status is polled rather than read once, because it may change after the ERROR
            // broadcast.
            host.runUntil(() -> cache.getItem(uri).status == CacheItem.CacheStatus.ERROR);
            assertFalse(cache.isDownloaded(uri));
            assertFalse(new File(cache.getItemPath(uri)).exists());
        }
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String slow = url("/slow.mp3");
        assertTrue(cache.downloadFile(slow));
        // Cancelling only after DOWNLOADING ensures that a transfer in progress is stopped, not
        // one still queued.
        host.await(got, BROADCAST + "DOWNLOADING");
        cache.cancelDownload(slow);
        host.runUntil(() -> cache.getItem(slow).status == CacheItem.CacheStatus.CANCELLED);
        assertFalse(cache.isDownloaded(slow));
        // The partial file may be deleted after the status changes, so its removal is polled
        // separately.
        host.runUntil(() -> !new File(cache.getItemPath(slow)).exists());
    }
}
