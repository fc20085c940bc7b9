/*
 * Drives AudioService through its start-command actions while ShadowMediaPlayer reports every data
 * source as 5000 ms long and records each one. A three-track playlist (bundled asset, remote,
 * asset) is handed over through the binder. Each action intent is then sent, and the main looper
 * is idled so local broadcasts are collected in order. Assertions read the state, track index and
 * position extras of those broadcasts, the service getters and the notification. Further tests
 * cover playback from the download cache, loading a playlist on demand through a PendingIntent,
 * and SetRingtoneService copying a bundled track.
 */
package com.zalnodor.murottalalquran.quranmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Prefix of AudioService's broadcast actions; extras() adds the short action name to it.
     */
    private static final String B = "com.zalnodor.murottalalquran.quranmp3.broadcast.";
    /**
     * Prefix of the extra keys the service reads and broadcasts.
     */
    private static final String X = "com.zalnodor.murottalalquran.quranmp3.extra.";
    private static final String REMOTE = "http://localhost:8780/audio/tone440.wav";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    /**
     * Every DataSource ShadowMediaPlayer was asked about, in order, which shows whether a track
     * was streamed or read from a local file.
     */
    private final List<DataSource> played = new ArrayList<>();
    private Playlist playlist;
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            played.add(ds);
            // 5000 ms duration and no preparation delay, so Preparing turns into Playing within
            // one idle.
            return new ShadowMediaPlayer.MediaInfo(5000, 0);
        });
        // Names a bundled asset's descriptor by its offset (the default reads FileDescriptor.fd by reflection)
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The section's bundled track, a remote track and the bundled track again under another title
        playlist = new Playlist.PlaylistExpander("Podcast11948/podcast_playlist_0", "Murottal 11948")
                .addTracks(new String[] { "track.wav", REMOTE, "track.wav" }, new String[] { "A", "B", "C" },
                        new String[] { "", "", "" }, new String[] { "asset", "remote", "asset" })
                .build();
        // Collects the five AudioService broadcasts plus SetRingtoneService's success and error
        // actions into received.
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] { "STATE_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR" }) {
            filter.addAction(B + name);
        }
        filter.addAction("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);

        // As the screens do: bind, hand over the playlist, then send the service its intents
        Intent bind = new Intent("com.zalnodor.murottalalquran.quranmp3.audio.action.START", null, app, AudioService.class);
        controller = Robolectric.buildService(AudioService.class, bind).create();
        service = (AudioService) ((ServiceBinder<?>) controller.get().onBind(bind)).serviceReference.get();
        service.setPlaylist(playlist);
        // Matches the PLAYER_TYPE extra that send() puts on every intent and that the Playing
        // broadcast is checked for.
        service.playerType = 2;
    }

    /**
     * Callers pass -1 for actions that do not pick a track; idling afterwards runs the player
     * callbacks and delivers the broadcasts.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        intent.putExtra(X + "TRACK_INDEX", trackIndex);
        intent.putExtra(X + "PLAYER_TYPE", 2);
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Values go through String.valueOf, so int extras compare as strings and a missing extra shows
     * as "null".
     */
    private List<String> extras(String action, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : received) {
            if ((B + action).equals(intent.getAction())) {
                values.add(String.valueOf(intent.getExtras().get(X + extra)));
            }
        }
        return values;
    }

    private void playToEnd() {
        // 5100 ms is just past the 5000 ms duration, so each call lets exactly one track reach its
        // end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
    }

    @Test
    public void playOfAnAssetItemBroadcastsPlayingAndShowsTheNowPlayingNotification() {
        send(service.getPlayAction(), 0);

        // Only the states of this one play are present, since received starts empty in each test.
        assertEquals(List.of("Preparing", "Playing"), extras("STATE_CHANGED", "STATE"));
        Intent playing = received.get(received.size() - 1);
        assertEquals(2, playing.getIntExtra(X + "PLAYER_TYPE", 0));
        assertEquals("A", ((AudioItem) playing.getParcelableExtra(X + "CURRENT_ITEM")).title);
        assertEquals(AudioService.PlaybackState.Playing, playlist.state);
        assertEquals(5000, service.getDuration());
        // The asset track is played from a local file, not streamed.
        assertTrue(service.isPlayingLocalFile());
        assertEquals("A", service.getNowPlayingText());

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("A", shadowOf(notification).getContentTitle().toString());
        // The service stays in the foreground while playing.
        assertFalse(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void pauseKeepsTheNotificationAndStopRemovesIt() {
        // Index 1 is the remote track, so it streams.
        send(service.getPlayAction(), 1);
        assertTrue(service.isStreaming());
        send(service.getPauseAction(), -1);

        assertTrue(service.isPaused());
        // Pausing broadcasts POSITION_CHANGED once, naming the remote file that was paused.
        assertEquals(List.of(REMOTE), extras("POSITION_CHANGED", "FILE"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(service).isForegroundStopped());
        // Pause leaves the foreground but keeps the notification posted; only stop removes it.
        assertEquals(1, shadowOf(nm).size());

        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());

        send(service.getStopAction(), -1);
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing", "Stopped"), extras("STATE_CHANGED", "STATE"));
        assertEquals(0, shadowOf(nm).size());
        // After stop the position is -1 and the now-playing text falls back to the no_track
        // string.
        assertEquals(-1, service.getPosition());
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
    }

    @Test
    public void nextAndPreviousMoveTheIndexAndBroadcastTrackChanged() {
        send(service.getPlayAction(), 0);
        send(service.getNextAction(), -1);
        assertEquals(1, service.currentIndex);
        // The service index and the playlist's current index move together.
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("B", service.getCurrentItem().title);

        send(service.getPrevAction(), -1);
        // Play, next and previous each broadcast TRACK_CHANGED with the new index.
        assertEquals(List.of("0", "1", "0"), extras("TRACK_CHANGED", "TRACK_INDEX"));
        assertTrue(service.isPlaying());

        // Before the first track only ALL_TRACKS wraps round
        send(service.getPrevAction(), -1);
        // With the default repeat mode, previous on the first track stays at 0.
        assertEquals(0, service.currentIndex);
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPrevAction(), -1);
        // With ALL_TRACKS, previous from 0 wraps to the last index, 2.
        assertEquals(2, service.currentIndex);
    }

    @Test
    public void endOfTrackFollowsTheRepeatMode() {
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 1);
        playToEnd();
        assertEquals(1, service.currentIndex);
        assertTrue(service.isPlaying());
        // ONE_TRACK restarts track 1 without a new TRACK_CHANGED; only the play itself broadcast
        // one.
        assertEquals(List.of("1"), extras("TRACK_CHANGED", "TRACK_INDEX"));
        // The finished track's resume position goes back to 0
        assertEquals(List.of("0"), extras("POSITION_CHANGED", "SEEK_POSITION"));

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        playToEnd();
        assertEquals(0, service.currentIndex);
        assertTrue(service.isPlaying());
        // With ALL_TRACKS, the end of track 2 wraps to 0.
        assertEquals(List.of("1", "2", "0"), extras("TRACK_CHANGED", "TRACK_INDEX"));
        List<String> positions = extras("POSITION_CHANGED", "SEEK_POSITION");
        assertEquals("0", positions.get(positions.size() - 1));

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With OFF the three ends go 0 to 1, 1 to 2, then track 2 ends and playback stops, leaving
        // the index at 2.
        playToEnd();
        playToEnd();
        playToEnd();
        assertEquals(2, service.currentIndex);
        assertTrue(service.isStopped());
    }

    @Test
    public void aDownloadedRemoteItemPlaysFromTheCacheOnlyWhenCachingIsOn() throws Exception {
        // A separate, unbound cache service; its static map for audio_cache.dat is marked as
        // holding REMOTE in an empty local file.
        AudioCacheService cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        cacheService.switchFile("audio_cache.dat");
        AudioCacheMap cache = AudioCacheService.findCache("audio_cache.dat");
        cache.setFileName(REMOTE, cache.createFileName(REMOTE));
        cache.setCached(REMOTE, true);
        File file = new File(cacheService.getFilePath(REMOTE));
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();

        send(service.getPlayAction(), 1);
        // Although the item is cached, it still streams while caching is off.
        assertTrue(service.isStreaming());

        // Turns caching on; the stop and new play make the service pick the source again.
        service.setActive(true);
        send(service.getStopAction(), -1);
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlayingLocalFile());
        // The first play used the remote address and the second used the cached file's path.
        assertEquals(List.of(DataSource.toDataSource(REMOTE), DataSource.toDataSource(file.getPath())), played);
    }

    @Test
    public void playOfAnotherPlaylistLoadsItFirstThenPlays() {
        // No playlist is loaded, so the play intent must carry the playlist id and an intent that
        // loads it.
        service.setPlaylist(null);
        Intent load = new Intent("LOAD", null, app, SetRingtoneService.class);
        Intent intent = new Intent(service.getPlayAction(), null, app, AudioService.class);
        intent.putExtra(X + "TRACK_INDEX", 2);
        intent.putExtra(X + "PLAYLIST_ID", playlist.id);
        intent.putExtra(X + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0, load, 0));
        controller.withIntent(intent).startCommand(0, 1);
        // Instead of playing, the service sends the load intent, here a LOAD start of
        // SetRingtoneService, and stays stopped.
        assertEquals("LOAD", shadowOf(app).getNextStartedService().getAction());
        assertTrue(service.isStopped());

        // Hands the loaded playlist back; the pending play then uses it and starts track index 2,
        // titled "C".
        AudioService.onPlaylistLoaded(playlist);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(playlist, service.getPlaylist());
        assertEquals("C", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    @Test
    public void setRingtoneServiceCopiesAnAssetAndMakesItTheRingtone() throws Exception {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.AUDIO_ITEM", playlist.getItem(0));
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.RINGTONE_TYPE", 1);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("com.zalnodor.murottalalquran.quranmp3.SetRingtoneService.RINGTONE_SET", received.get(0).getAction());
        // Only the ringtone default is set; the alarm default stays null.
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        try (InputStream in = app.getContentResolver().openInputStream(ringtone)) {
            // The copy is read back through the content resolver and must hold the whole bundled
            // track.
            assertEquals(8044, in.readAllBytes().length);
        }
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
