/*
 * Tests AudioCacheService under Robolectric. Each test starts and binds a fresh service on a cache
 * file and sends it action intents through the controller. It then runs by hand the helper
 * IntentServices the service started (FileDownloader, AudioCacheSaver, AudioCacheLoader,
 * AudioCacheUpdater) and idles the main looper so their local broadcasts reach the service. The
 * checks read item status, file paths, the foreground notification and the error and deleted
 * broadcasts collected by a receiver. Cache maps registered by file name are static and outlive a
 * test, so both file names are dropped after each one.
 */
package com.zalnodor.murottalalquran.quranmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.zalnodor.murottalalquran.quranmp3.CacheItem.CacheStatus;
import com.zalnodor.murottalalquran.quranmp3.stubs.PodcastHost;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Fetched from the host that PodcastHost.start() brings up in setup; the download test expects
     * more than 8000 bytes from it.
     */
    private static final String TONE = "http://localhost:8780/audio/tone440.wav";
    /**
     * The cache file every new service is switched onto, and also the app file that
     * AudioCacheSaver writes and AudioCacheUpdater updates.
     */
    private static final String CACHE_FILE = "audio_cache.dat";
    /**
     * A second cache file, used to switch the service away while a download for CACHE_FILE is
     * still pending.
     */
    private static final String SECTION_FILE = "Podcast11948_cache.dat";

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    /**
     * Filled in delivery order by the receiver registered in setup, so tests read the last entry
     * for the newest error or deleted broadcast.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void startService() throws Exception {
        // The host must be up before any test queues a download, or the first fetch fails instead
        // of reaching the 404 or the tone file.
        PodcastHost.start();
        // Any code that checks the external storage state finds it mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Work handed to an AsyncTask then runs inline on the calling thread, so it is finished
        // before the call that started it returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_ERROR);
        filter.addAction(AudioCacheService.BROADCAST_DELETED);
        // With the category listed, broadcasts that carry CATEGORY_DEFAULT still match; an intent
        // category missing from the filter fails the match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        service = bindNewService();
    }

    @After
    public void dropRegisteredMaps() {
        // Null drops the static map for each name, so the next test's service does not reuse this
        // test's entries.
        AudioCacheService.registerCache(CACHE_FILE, null);
        AudioCacheService.registerCache(SECTION_FILE, null);
    }

    /** A fresh instance, reached through its binder, on the screens' cache file. */
    @SuppressWarnings("unchecked")
    private AudioCacheService bindNewService() {
        // ACTION_START is sent with startId 1; later commands use 2 and 3 so each start stays
        // distinct.
        controller = Robolectric.buildService(AudioCacheService.class,
                new Intent(AudioCacheService.ACTION_START)).create().startCommand(0, 1);
        // The binder hands back the running instance through serviceReference, so tests call its
        // methods directly instead of going through intents.
        AudioCacheService bound = ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent()))
                .serviceReference.get();
        // Every status, path and index check below reads the map of whichever file was switched to
        // last.
        bound.switchFile(CACHE_FILE);
        return bound;
    }

    /**
     * Drains Robolectric's queue of started services in order and discards intents for other
     * classes, so a skipped intent is gone for later calls; throws if the queue runs out first.
     */
    private Intent nextStarted(Class<?> serviceClass) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(serviceClass.getName())) {
                return intent;
            }
        }
        throw new AssertionError(serviceClass.getSimpleName() + " was not started");
    }

    /** Runs the next started intent of a helper service, then delivers its broadcasts. */
    private void runNext(Class<? extends android.app.IntentService> serviceClass) {
        // handleIntent runs onHandleIntent synchronously on the test thread; idling the main
        // looper then delivers the LocalBroadcastManager broadcasts it posted.
        Robolectric.buildIntentService(serviceClass, nextStarted(serviceClass)).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The service only queues the item and starts FileDownloader here; nothing is fetched until
     * runNext runs that intent.
     */
    private void download(String uri) {
        controller.withIntent(new Intent(AudioCacheService.ACTION_DOWNLOAD)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, uri)).startCommand(0, 2);
    }

    private static IntentFilter progressFilter() {
        // The progress action FileDownloader broadcasts; it needs the same category so progress
        // intents match.
        IntentFilter filter = new IntentFilter("com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    @Test
    public void downloadEndsInTheCacheWithItsNotification() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = new ArrayList<>();
        // Registered after the service's receiver, so it sees what the service posted for this progress.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Captures the notification as it stands at each progress broadcast, so the last
                // entry is what was shown for the final chunk.
                shown.add(shadowOf(nm).getNotification(R.id.audio_download_notification));
            }
        }, progressFilter());

        download(TONE);
        // Still QUEUED because FileDownloader has not run yet, while the service is already in the
        // foreground under the download notification id.
        assertEquals(CacheStatus.QUEUED, service.getStatus(TONE));
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
        runNext(FileDownloader.class);

        File file = new File(service.getFilePath(TONE));
        assertTrue(file.getPath().startsWith(service.getCacheDirectory()));
        // More than 8000 bytes shows a real body was written, not an empty or partial file.
        assertTrue(file.length() > 8000);
        assertEquals(CacheStatus.DOWNLOADED, service.getStatus(TONE));
        assertTrue(service.isFileCached(TONE));
        Notification progress = shown.get(shown.size() - 1);
        assertNotNull(progress);
        assertEquals(file.getName(), progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The final progress value equals the file length, so progress is counted in bytes.
        assertEquals((int) file.length(), progress.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals("Downloading…", progress.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // With no download left, the service leaves the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelledDownloadFetchesNothing() {
        download(TONE);
        service.cancelDownload(TONE);
        // Both intents go to FileDownloader and come out in start order: the request first, then
        // the cancel.
        Intent request = nextStarted(FileDownloader.class);
        Intent cancel = nextStarted(FileDownloader.class);

        // The cancel is noted when it arrives, ahead of the queued download.
        Robolectric.buildIntentService(FileDownloader.class, cancel).create().get().onStartCommand(cancel, 0, 1);
        // The request runs only after the cancel was handled, so it must find the cancel and write
        // nothing.
        Robolectric.buildIntentService(FileDownloader.class, request).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(CacheStatus.CANCELLED, service.getStatus(TONE));
        assertFalse(new File(service.getFilePath(TONE)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheDownloadedFile() {
        download(TONE);
        runNext(FileDownloader.class);
        File file = new File(service.getFilePath(TONE));
        assertTrue(file.exists());

        controller.withIntent(new Intent(AudioCacheService.ACTION_DELETE)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, TONE)).startCommand(0, 3);
        // Idling delivers BROADCAST_DELETED to the receiver from setup.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(file.exists());
        assertFalse(service.isFileCached(TONE));
        // READY, not NONE: after the delete the item is still known to the map but no longer
        // cached.
        assertEquals(CacheStatus.READY, service.getStatus(TONE));
        Intent deleted = broadcasts.get(broadcasts.size() - 1);
        assertEquals(AudioCacheService.BROADCAST_DELETED, deleted.getAction());
        assertEquals(TONE, deleted.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
    }

    @Test
    public void failedDownloadReportsItsUriAndMessage() {
        String missing = "http://localhost:8780/audio/missing.wav";
        download(missing);
        runNext(FileDownloader.class);

        assertEquals(CacheStatus.ERROR, service.getStatus(missing));
        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertEquals(missing, error.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        // The message is built from the server's status line for the missing file.
        assertEquals("Server answered 404 Not Found",
                error.getStringExtra("com.zalnodor.murottalalquran.quranmp3.extra.ERROR_MESSAGE"));
    }

    @Test
    public void failedDownloadAfterASwitchLeavesTheForeground() {
        String missing = "http://localhost:8780/audio/missing.wav";
        download(missing);
        // The switch makes SECTION_FILE current while the failing download still belongs to
        // CACHE_FILE.
        service.switchFile(SECTION_FILE);
        runNext(FileDownloader.class);

        // Even though the failure belongs to a file that is no longer current, the download is
        // cleared and the foreground is left.
        assertFalse(service.isDownloading(missing));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void savedPositionSurvivesSaveAndLoadOfTheCacheFile() {
        // The value stored with setCacheSize is the one read back through getCacheIndex after the
        // reload.
        service.setCacheSize(TONE, 12345);
        // ACTION_SAVE_CACHE starts AudioCacheSaver, which writes CACHE_FILE into the app's files
        // directory.
        controller.withIntent(new Intent(AudioCacheService.ACTION_SAVE_CACHE)).startCommand(0, 2);
        runNext(AudioCacheSaver.class);
        assertTrue(app.getFileStreamPath(CACHE_FILE).exists());

        // A new process: no map in memory, the new instance loads the stored file.
        controller.destroy();
        AudioCacheService.registerCache(CACHE_FILE, null);
        // Clears the intents left over from the first instance, so nextStarted finds the loader
        // started by the restarted one.
        shadowOf(app).clearStartedServices();
        AudioCacheService restarted = bindNewService();
        // Until the loader runs, the new map does not know TONE and reports -1.
        assertEquals(-1, restarted.getCacheIndex(TONE));
        runNext(AudioCacheLoader.class);

        assertEquals(12345, restarted.getCacheIndex(TONE));
    }

    @Test
    public void downloadFinishedAfterASwitchIsWrittenIntoItsOwnFile() throws Exception {
        download(TONE);
        service.switchFile(SECTION_FILE);
        runNext(FileDownloader.class);
        // NONE because the current map is SECTION_FILE, which never knew TONE.
        assertEquals(CacheStatus.NONE, service.getStatus(TONE));

        // The finished download is written into the map of the file it was queued on, not into the
        // current one.
        runNext(AudioCacheUpdater.class);
        // Read back from disk to prove the entry was stored, not just held in memory.
        AudioCacheMap stored = AudioCacheMap.readFrom(app.getFileStreamPath(CACHE_FILE));
        assertTrue(stored.isCached(TONE));
        assertTrue(new File(stored.getFilePath(TONE)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
