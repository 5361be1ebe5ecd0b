/*
 * Runs real HTTP downloads against a local server. It checks how AudioCacheService queues them,
 * how each FileDownloader run fetches one url into the cache folder and reports it, and what ends
 * up in the saved cache file. The server serves the same 100 KiB body under /audio/, the same
 * bytes typed as HTML at /page.html, a truncated body at /broken.mp3, and 404 for any other path.
 * Each download is sent as a DOWNLOAD start command. Tests then run the started FileDownloader,
 * AudioCacheLoader, AudioCacheSaver or AudioCacheUpdater services one by one and compare file
 * contents, item state, notifications, foreground state and broadcasts.
 */
package com.branenia.justianbieberoffline;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Downloads through AudioCacheService and FileDownloader from an HTTP server on the loopback
 * address.
 */
public class DownloadTest extends AndroidHostTest {
    /**
     * 102400 bytes whose values repeat from 0 to 255. A file with any missing, extra or shifted
     * bytes therefore fails assertArrayEquals.
     */
    private final byte[] audio = new byte[100 * 1024];
    /**
     * Counts requests under /audio/, so a test can prove that a cached url was not fetched again.
     */
    private final AtomicInteger audioRequests = new AtomicInteger();
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void startServerAndService() throws IOException {
        for (int i = 0; i < audio.length; i++) audio[i] = (byte) i;
        // Port 0 lets the system pick a free port, and url() reads the chosen port back. A backlog
        // of 0 leaves the queue length to the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/audio/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                audioRequests.incrementAndGet();
                respond(exchange, 200, "audio/mpeg", audio.length);
            }
        });
        server.createContext("/page.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                respond(exchange, 200, "text/html; charset=utf-8", audio.length);
            }
        });
        server.createContext("/broken.mp3", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // promises all of the audio, sends a tenth and hangs up
                respond(exchange, 200, "audio/mpeg", audio.length / 10);
            }
        });
        // The server answers with the context whose path prefix matches longest. So "/" only
        // handles paths not matched above, such as /missing.mp3, and answers them with 404 and no
        // body (-1).
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        });
        server.start();
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    /**
     * Always announces the full body length but writes only the first bytes of the body. When
     * bytes is smaller, the exchange closes early and the client gets a 200 with a truncated body.
     */
    private void respond(HttpExchange exchange, int status, String contentType, int bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, audio.length);
        OutputStream body = exchange.getResponseBody();
        try {
            body.write(audio, 0, bytes);
        } finally {
            exchange.close();
        }
    }

    @After
    public void stopServerAndService() {
        controller.destroy();
        server.stop(0);
    }

    private String url(String path) {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort() + path;
    }

    private void download(String url, PendingIntent autoplayIntent) {
        // OVERWRITE is always false, so a url whose file is already cached is not fetched again.
        // AUTOPLAY is set only when a pending intent is given.
        Intent intent = new Intent("com.branenia.justianbieberoffline.AudioCache.action.DOWNLOAD")
                .putExtra("com.branenia.justianbieberoffline.extra.FROM_URI", url)
                .putExtra("com.branenia.justianbieberoffline.extra.OVERWRITE", false)
                .putExtra("com.branenia.justianbieberoffline.extra.AUTOPLAY", autoplayIntent != null)
                .putExtra("com.branenia.justianbieberoffline.extra.AUTOPLAY_INTENT", autoplayIntent);
        controller.withIntent(intent).startCommand(0, 1);
    }

    @Test
    public void downloadsEachUrlIntoTheCacheFolderThenSavesTheNamedCache() throws IOException {
        listen("com.branenia.justianbieberoffline.AudioCache.broadcast.DOWNLOADING", "com.branenia.justianbieberoffline.AudioCache.broadcast.DOWNLOADED");
        // Selecting "downloads" and running its loader first makes it the cache that the finished
        // downloads are saved to.
        service.selectCache("downloads", false);
        runNextStartedService(AudioCacheLoader.class);
        PendingIntent play = PendingIntent.getActivity(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        download(url("/audio/one.mp3"), play);
        download(url("/audio/two.mp3"), null);

        // The first run fetches only one.mp3. The notification shows its name and a full bar of
        // 102400 out of 102400, and its autoplay intent opens the "play" activity. The service
        // stays in the foreground because two.mp3 is still queued.
        runNextStartedService(FileDownloader.class);
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
        assertEquals("one.mp3", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(audio.length, notification.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(audio.length, notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals("play", shadowOf(app).getNextStartedActivity().getAction());
        assertFalse(shadowOf(service).isForegroundStopped());

        // The second run fetches two.mp3. Both files must match the served bytes, and both items
        // must be DOWNLOADED and kept.
        runNextStartedService(FileDownloader.class);
        for (String name : new String[]{"one.mp3", "two.mp3"}) {
            String url = url("/audio/" + name);
            assertEquals(name, service.getItemName(url));
            assertArrayEquals(audio, Files.readAllBytes(new File(service.getItemPath(url)).toPath()));
            assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url).status);
            assertTrue(service.getItem(url).kept);
        }
        assertEquals(Arrays.asList(
                "com.branenia.justianbieberoffline.AudioCache.broadcast.DOWNLOADING",
                "com.branenia.justianbieberoffline.AudioCache.broadcast.DOWNLOADED",
                "com.branenia.justianbieberoffline.AudioCache.broadcast.DOWNLOADING",
                "com.branenia.justianbieberoffline.AudioCache.broadcast.DOWNLOADED"), receivedActions());
        // getNextStartedActivity already returned "play" above. So null here shows that two.mp3,
        // queued without an autoplay intent, opened nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
        // With the queue empty, the service leaves the foreground and removes its notification.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).getNotificationShouldRemoved());

        // The last download leads to a saver run, and the saved "downloads" file lists two.mp3 as
        // cached.
        runNextStartedService(AudioCacheSaver.class);
        assertTrue(AudioCacheLoader.read(app, "downloads").isCached(url("/audio/two.mp3")));
    }

    @Test
    public void aCachedUrlWhoseFileExistsIsNotFetchedAgain() {
        listen("com.branenia.justianbieberoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
        String url = url("/audio/one.mp3");
        download(url, null);
        runNextStartedService(FileDownloader.class);

        // Asked again with OVERWRITE false while the file exists, so no downloader starts and the
        // request count stays at 1. The item is set to READY, and ALREADY_IN_CACHE carries its
        // path.
        download(url, null);
        idle();

        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(1, audioRequests.get());
        assertEquals(CacheItem.Status.READY, service.getItem(url).status);
        assertEquals(1, broadcasts.size());
        assertEquals(service.getItemPath(url), broadcasts.get(0).getStringExtra("com.branenia.justianbieberoffline.extra.TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aPageAnHttpErrorOrABrokenConnectionEndsInError() {
        listen("com.branenia.justianbieberoffline.AudioCache.broadcast.ERROR");
        // An HTML page, a 404 and a body cut off partway must each leave the item in ERROR, with
        // neither the file nor its ".part" file left behind.
        String[] urls = {url("/page.html"), url("/missing.mp3"), url("/broken.mp3")};
        for (String url : urls) {
            download(url, null);
            runNextStartedService(FileDownloader.class);
            assertEquals(url, CacheItem.Status.ERROR, service.getItem(url).status);
            assertFalse(url, new File(service.getItemPath(url)).exists());
            assertFalse(url, new File(service.getItemPath(url) + ".part").exists());
        }
        // One ERROR broadcast per url. With nothing left to fetch, the service is out of the
        // foreground.
        assertEquals(3, broadcasts.size());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void withoutANetworkNothingIsDownloaded() {
        // With a null active network, startDownload returns false and starts no downloader.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.startDownload(url("/audio/one.mp3"), false, false, null));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aDownloadForACacheThatIsNoLongerCurrentIsRecordedInThatCache() throws IOException {
        listen("com.branenia.justianbieberoffline.AudioCache.broadcast.DOWNLOADED");
        String url = url("/audio/one.mp3");
        // "first" is current when the download is queued, and "second" becomes current before the
        // downloader runs.
        service.selectCache("first", false);
        runNextStartedService(AudioCacheLoader.class);
        download(url, null);
        service.selectCache("second", false);

        // The downloader, the loader for "second" and then the updater run in that order.
        // Afterwards the "first" file holds the finished download as kept, while the current map
        // has no item for the url.
        runNextStartedService(FileDownloader.class);
        runNextStartedService(AudioCacheLoader.class);
        runNextStartedService(AudioCacheUpdater.class);

        AudioCacheMap first = AudioCacheLoader.read(app, "first");
        assertEquals(CacheItem.Status.DOWNLOADED, first.getItem(url).status);
        assertTrue(first.getItem(url).kept);
        assertArrayEquals(audio, Files.readAllBytes(new File(first.getPath(url)).toPath()));
        assertFalse(service.hasItem(url));
        // A single DOWNLOADED broadcast names the url, even though the cache it went to is no
        // longer current.
        assertEquals(1, broadcasts.size());
        assertEquals(url, broadcasts.get(0).getStringExtra("com.branenia.justianbieberoffline.extra.FROM_URI"));
    }
}
