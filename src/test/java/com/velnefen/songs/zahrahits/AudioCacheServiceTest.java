/*
 * Tests AudioCacheService under Robolectric against a loopback HTTP server that serves fake audio,
 * HTML pages, 404 answers and a response that stalls halfway. Each test creates and binds a new
 * service and registers a local-broadcast receiver for the cache and downloader actions. Work is
 * then driven through onStartCommand or the binder methods. Robolectric only records service
 * starts, so runStarted replays each one through an IntentService controller and idles the main
 * looper to deliver the broadcasts. events() then reduces the received intents to action suffixes
 * for the assertions.
 */
package com.velnefen.songs.zahrahits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes joined with short names such as "DOWNLOAD" and "FROM_URI" to build the service's
     * actions and extras.
     */
    private static final String ACTION = "com.velnefen.songs.zahrahits.AudioCache.action.";
    private static final String EXTRA = "com.velnefen.songs.zahrahits.extra.";
    /**
     * Suffixes appended to the AudioCache broadcast prefix in bind; the receiver listens for all
     * of them.
     */
    private static final String[] BROADCASTS = {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR",
            "DELETED", "SAVED", "LOADED", "STATUS_CHANGE"};
    /**
     * The served bytes matter only as content and length: the download test compares the saved
     * file and the progress maximum against them.
     */
    private static final byte[] AUDIO = "ID3 not really audio".getBytes();
    /**
     * Shared by every test in the class; it is started once in startServer and stopped in
     * stopServer.
     */
    private static HttpServer server;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every intent the receiver got, in arrival order; tests clear it between phases to assert on
     * one phase at a time.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Snapshot of the download notification taken at the most recent PROGRESS broadcast.
     */
    private Notification progressNotification;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
            // Each PROGRESS broadcast replaces the snapshot, so the test reads the notification as
            // the last progress update left it.
            if (intent.getAction().endsWith("FileDownloader.broadcast.PROGRESS")) {
                // The service's receiver, registered first, has just updated the notification
                progressNotification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                        .getNotification(R.id.audio_download_notification);
            }
        }
    };
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    /**
     * Static because the static server handler waits on them, and one-shot: once counted down they
     * stay open, so only the first /slow request pauses.
     */
    private static final CountDownLatch slowStarted = new CountDownLatch(1);
    private static final CountDownLatch slowGoesOn = new CountDownLatch(1);

    /**
     * A local server: *.html answers text/html, /missing* 404, anything else audio; /slow* sends
     * half of it, then waits for slowGoesOn.
     */
    @BeforeClass
    public static void startServer() throws IOException {
        // Port 0 lets the system pick a free port; url() reads it back from the server address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.endsWith(".html") ? "<html></html>".getBytes() : AUDIO;
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // A /missing path still gets a body, so only the 404 status tells the client it
            // failed.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            // With the 20-byte AUDIO body, bytes 0 to 9 go out first, then the handler blocks,
            // then bytes 10 to 19 follow.
            if (path.startsWith("/slow")) {
                exchange.getResponseBody().write(body, 0, body.length / 2);
                // The flush pushes the first half to the client before the wait, so the downloader
                // is really mid-read when slowStarted opens.
                exchange.getResponseBody().flush();
                slowStarted.countDown();
                try {
                    slowGoesOn.await();
                } catch (InterruptedException e) {
                    // The interrupt flag is restored and the handler still writes the rest of the
                    // body.
                    Thread.currentThread().interrupt();
                }
                body = Arrays.copyOfRange(body, body.length / 2, body.length);
            }
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        // Zero seconds: the server stops at once, without waiting for open exchanges.
        server.stop(0);
    }

    @Before
    public void bind() {
        IntentFilter filter = new IntentFilter("com.velnefen.songs.zahrahits.FileDownloader.broadcast.PROGRESS");
        for (String name : BROADCASTS) {
            filter.addAction("com.velnefen.songs.zahrahits.AudioCache.broadcast." + name);
        }
        // A filter accepts an intent only if it holds every category the intent carries, so adding
        // DEFAULT lets broadcasts that carry it match too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The service is created but never started, so it lives only as long as the controller
        // keeps it.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // The service under test is whatever the binder hands back, as a bound client in the same
        // process would get it.
        service = ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
        // Registered after the service's onCreate, so any receiver the service registered there is
        // ahead of this one.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void unbind() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Drops starts left over by the test, so none of them is replayed in the next one.
        shadowOf(app).clearStartedServices();
    }

    private static String url(String name) {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/" + name;
    }

    /** Hands each recorded service start to that service, as Android would, and delivers the broadcasts. */
    private void runStarted() throws Exception {
        // Idles first so that work already posted to the main looper runs, including any of it
        // that starts a service.
        shadowOf(Looper.getMainLooper()).idle();
        // Each call takes the next recorded start off the queue, so starts made while handling one
        // intent are also run, after it.
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            // asSubclass throws if the started component is not an IntentService, which fails the
            // test.
            Class<? extends IntentService> type = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
            // handleIntent runs onHandleIntent on the test thread, so the work is finished before
            // the looper is idled.
            Robolectric.buildIntentService(type, intent).create().handleIntent().destroy();
            // Delivers the broadcasts that handler sent before the next start is replayed.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times, 10 ms apart, so about five seconds, idling the looper each time
        // so posted broadcasts arrive.
        for (int i = 0; (i < 500) && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** The AudioCache broadcasts received, status changes left out. */
    private List<String> events() {
        List<String> events = new ArrayList<>();
        for (Intent intent : received) {
            String action = intent.getAction();
            // Keeps e.g. "...AudioCache.broadcast.DOWNLOADED" as "DOWNLOADED"; STATUS_CHANGE and
            // the downloader's PROGRESS are dropped.
            if (action.contains("AudioCache.broadcast.") && !action.endsWith("STATUS_CHANGE")) {
                events.add(action.substring(action.lastIndexOf('.') + 1));
            }
        }
        return events;
    }

    private String downloaded(String name) throws Exception {
        // Fails the calling test early if the queueing is refused or the item is not cached after
        // the download ran.
        assertTrue(service.queueDownload(url(name)));
        runStarted();
        assertTrue(service.isCached(url(name)));
        return url(name);
    }

    @Test
    public void downloadsActionAndBinderRequests() throws Exception {
        String url = url("song.mp3");
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        service.onStartCommand(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", url)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay), 0, 1);
        runStarted();

        assertEquals(List.of("DOWNLOADING", "DOWNLOADED"), events());
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url).status);
        assertEquals(service.getCachePath() + service.getItemFileName(url), service.getItemPath(url));
        assertEquals(new String(AUDIO), new String(Files.readAllBytes(new File(service.getItemPath(url)).toPath())));
        // The last progress notification shows the item's file name, and its maximum is the body
        // length, 20.
        assertEquals(service.getItemFileName(url), progressNotification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(AUDIO.length, progressNotification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());

        received.clear();
        // A second request for a cached URL broadcasts only ALREADY_IN_CACHE, with no DOWNLOADING,
        // and foreground ends.
        assertTrue(service.queueDownload(url));
        runStarted();
        assertEquals(List.of("ALREADY_IN_CACHE"), events());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void reportsHtmlAnswersAndHttpErrors() throws Exception {
        for (String url : new String[] {url("page.html"), url("missing.mp3")}) {
            received.clear();
            assertTrue(service.download(url, false, false, null));
            runStarted();
            // Both an HTML answer and a 404 start a download that ends in ERROR, and no file is
            // kept.
            assertEquals(List.of("DOWNLOADING", "ERROR"), events());
            assertEquals(CacheItem.Status.ERROR, service.getItem(url).status);
            assertFalse(service.isCached(url));
            assertFalse(new File(service.getItemPath(url)).exists());
        }
    }

    @Test
    public void cancelsADownloadWhoseDownloaderIsDestroyed() throws Exception {
        String url = url("slow.mp3");
        assertTrue(service.queueDownload(url));
        // The start is taken by hand instead of by runStarted, so the downloader can run on its
        // own thread.
        Intent request = shadowOf(app).getNextStartedService();
        IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class, request).create();
        // onHandleIntent runs on a worker thread, which leaves the test thread free to destroy the
        // downloader mid-download.
        Thread worker = new Thread(() -> downloader.get().onHandleIntent(request));
        worker.start();
        // Returns once half the body has been sent, so the download is in progress when the
        // downloader is destroyed.
        slowStarted.await();
        downloader.destroy();
        // Releases the server so the pending read returns and the worker can see it was destroyed.
        slowGoesOn.countDown();
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(url).status);
        assertFalse(new File(service.getItemPath(url)).exists());
        // Neither the final file nor its ".part" file is left after cancelling.
        assertFalse(new File(service.getItemPath(url) + ".part").exists());
    }

    @Test
    public void deletesADownloadedItem() throws Exception {
        String url = downloaded("delete.mp3");
        String path = service.getItemPath(url);
        service.onStartCommand(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", url), 0, 2);
        // The delete is not replayed through runStarted, so the test polls until DELETED arrives.
        waitFor(() -> events().contains("DELETED"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(url));
        // A second delete of the same URL returns false.
        assertFalse(service.deleteItem(url));
    }

    @Test
    public void savesLoadsAndSwitchesCacheFiles() throws Exception {
        String url = downloaded("kept.mp3");
        service.onStartCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "cache1"), 0, 2);
        runStarted();
        assertTrue(events().contains("SAVED"));

        // A new instance in a new process: nothing registered, only the file
        controller.destroy();
        // Clearing the registered map for "cache1" makes the new instance read the saved file, as
        // a fresh process would.
        AudioCacheService.registerCacheMap("cache1", null);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        received.clear();
        // The true flag loads in the background, and the item added on the next line, before the
        // load runs, must still be there once LOADED arrives.
        service.switchCache("cache1", true);
        service.setItemStatus("added-while-loading", CacheItem.Status.QUEUED);
        runStarted();
        assertEquals(List.of("LOADED"), events());
        assertTrue(service.isCached(url));
        assertTrue(service.hasItem("added-while-loading"));

        service.onStartCommand(new Intent(ACTION + "LOAD_CACHE"), 0, 3);
        runStarted();
        // received was not cleared, so the reload adds a second LOADED.
        assertEquals(List.of("LOADED", "LOADED"), events());
        assertTrue(service.isCached(url));

        Intent saveIfChanged = new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        service.onStartCommand(saveIfChanged, 0, 4);
        runStarted();
        // The first save after the reload is done and broadcasts SAVED, the third event.
        assertEquals("SAVED", events().get(2));
        service.onStartCommand(saveIfChanged, 0, 5);
        // Nothing changed since that save, so an ONLY_IF_CHANGED save starts no service at all.
        assertNull(shadowOf(app).getNextStartedService());

        received.clear();
        // Switching to a cache with no saved file ends in a single ERROR.
        service.switchCache("no-such-cache", false);
        runStarted();
        assertEquals(List.of("ERROR"), events());
    }

    @Test
    public void recordsADownloadFinishedAfterASwitchInItsOwnCacheFile() throws Exception {
        service.switchCache("first", false);
        runStarted();
        String url = url("late.mp3");
        assertTrue(service.queueDownload(url));
        Intent download = shadowOf(app).getNextStartedService();
        // Switches away after the download was queued but before it runs.
        service.switchCache("second", false);
        // Drops the starts made by the second switch, so only the held download intent is run
        // next.
        shadowOf(app).clearStartedServices();
        received.clear();
        Robolectric.buildIntentService(FileDownloader.class, download).create().handleIntent().destroy();
        runStarted();

        assertEquals("DOWNLOADED", events().get(0));
        // The download still broadcasts DOWNLOADED but is not recorded in "second", the current
        // cache.
        assertFalse(service.hasItem(url));
        // Clears the registered map so the read comes from the "first" file on disk.
        AudioCacheService.registerCacheMap("first", null);
        assertTrue(AudioCacheMap.read(app, "first").isDownloaded(url));
    }

    @Test
    public void setsItemsThroughBinderAndAction() {
        String key = "http://example.invalid/item.mp3";
        service.setItemStatus(key, CacheItem.Status.QUEUED);
        service.setItemProgress(key, 40);
        service.setItemState(key, 50, CacheItem.Status.DOWNLOADING);
        service.setItemPinned(key, true);
        service.onStartCommand(new Intent(ACTION + "SET_ITEM").putExtra(EXTRA + "FILE", key)
                .putExtra(EXTRA + "STATUS", "CANCELLED"), 0, 1);
        // Delivers the three status broadcasts; the progress and pinned calls add none to
        // received.
        shadowOf(Looper.getMainLooper()).idle();

        List<String> statuses = new ArrayList<>();
        for (Intent intent : received) {
            assertEquals(key, intent.getStringExtra(EXTRA + "FILE"));
            statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
        }
        assertEquals(List.of("QUEUED", "DOWNLOADING", "CANCELLED"), statuses);
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(key).status);
        // Cancelling keeps the progress of 50 set before it.
        assertEquals(50, service.getItem(key).progress);
        assertTrue(service.isCached(key));
        // A cancelled item still counts as cached but has an empty path.
        assertEquals("", service.getItemPath(key));
        assertFalse(service.hasItem("http://example.invalid/other.mp3"));
        // An unknown key is not held, yet getItem still returns a READY item for it.
        assertEquals(CacheItem.Status.READY, service.getItem("http://example.invalid/other.mp3").status);
    }

    @Test
    public void dropsTheOldestItemPastTheBound() throws Exception {
        String url = downloaded("oldest.mp3");
        String path = service.getItemPath(url);
        // One downloaded item plus DEFAULT_CACHE_SIZE new ones puts the cache one item over its
        // bound.
        for (int i = 0; i < AudioCacheService.DEFAULT_CACHE_SIZE; i++) {
            service.setItemStatus("key" + i, CacheItem.Status.READY);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The oldest item, the downloaded one, is dropped and its file deleted, while the first of
        // the new ones stays.
        assertFalse(service.hasItem(url));
        assertTrue(service.hasItem("key0"));
        assertFalse(new File(path).exists());
        assertTrue(events().contains("DELETED"));
    }
}
