/*
 * Tests songs and pictures that the download engine has stored, through the AcyStorage panels, the
 * playlist dialog, the browser's mini player, the LookPicture viewer and the MusicManager's
 * playback rules. Songs are made by Downloads.finished from a local MediaServer, and each one is
 * registered with ShadowMediaPlayer as 60 s long so players can prepare it. Setup turns off both
 * first-use tips, resets the DownloadManager and empties the playlist left by earlier tests, and
 * close tears down the activities. Private fields are read by reflection where a control is
 * reached no other way.
 */
package app.apk.list;

import static app.Screens.bytes;
import static app.Screens.click;
import static app.Screens.confirmDelete;
import static app.Screens.field;
import static app.Screens.find;
import static app.Screens.findText;
import static app.Screens.idle;
import static app.Screens.latestDialog;
import static app.Screens.longPress;
import static app.Screens.tap;
import static app.Screens.texts;
import static app.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import app.Downloads;
import app.MediaServer;
import app.browser.GalleryView;
import app.browser.GifPagerView;
import app.config.AppConfig;
import app.download.DownloadManager;
import app.download.MediaType;
import app.download.MusicManager;
import app.prefs.AppSettings;
import app.ui2.MiniPlayerView;
import app.ui2.PlaylistDialog;
import freevideo.video.downloader.videodownloaderforinstagram.R;
import freevideo.video.downloader.videodownloaderforinstagram.primary.AcyMain;
import freevideo.video.downloader.videodownloaderforinstagram.primary.AcyStorage;
import freevideo.video.downloader.videodownloaderforinstagram.primary.LookPicture;

/** Songs and pictures that the engine has stored, in their panels, players and viewers. */
@RunWith(RobolectricTestRunner.class)
public class MusicPicturesTest {

    private Application app;
    private ActivityController<AcyMain> main;
    private ActivityController<AcyStorage> storage;
    private MediaServer server;
    private MusicManager music;

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Downloads.mountStorage(app);
        // True marks both first-use tips as already shown, so no tip dialog covers the panels that
        // a test taps.
        for (String tip : new String[]{"type_item", "type_play_list"}) AppSettings.getInstance().setBooleanPref(tip, true);
        main = Robolectric.buildActivity(AcyMain.class).setup();
        // The engine is reset after the activity exists, and the music manager is read from it
        // afterwards.
        DownloadManager.reset(app);
        music = DownloadManager.getMusicManager();
        // The database outlives each test of this class: songs of earlier tests leave the list.
        new java.util.ArrayList<>(music.getPlayList()).forEach(music::removeMusic);
        server = new MediaServer(0);
    }

    @After
    public void close() {
        server.stop();
        // storage stays null for tests that never open a panel or AcyStorage.
        if (storage != null) storage.pause().stop().destroy();
        main.pause().stop().destroy();
    }

    private MediaType.DownloadItem song(String name, long seed) throws Exception {
        // Each song holds 2000 random bytes from its own seed, so no two songs have the same
        // content.
        MediaType.DownloadItem song = Downloads.finished(server, 3000, "mp3", name, bytes(2000, seed));
        // Registers 60000 ms for the song's path, which the panel shows as 01:00.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.path), new ShadowMediaPlayer.MediaInfo(60000, 0));
        return song;
    }

    private View openPanel(int type) {
        // Each call builds a new AcyStorage and keeps it in storage, so close and later steps act
        // on the one shown last.
        storage = Robolectric.buildActivity(AcyStorage.class).setup();
        idle();
        View screen = storage.get().getWindow().getDecorView();
        GridView grid = find(screen, GridView.class);
        // The tile at type - 1 is clicked: type 2 gives index 1 (music), 3 pictures and 4 gifs.
        grid.getAdapter().getView(type - 1, null, grid).performClick();
        idle();
        return screen;
    }

    @Test
    public void musicPanelPlaysRenamesExportsAndDeletesThePlayingSong() throws Exception {
        MediaType.DownloadItem one = song("tune one", 1);
        MediaType.DownloadItem two = song("tune two", 2);
        View screen = openPanel(2);
        MusicListView panel = find(screen, MusicListView.class);

        tap(panel, "tune one");
        assertEquals(one.path, music.getCurrentMusic().path);
        // After a tap, play state 2 is expected; the row's duration reads 01:00 from the 60000 ms
        // set in song.
        assertEquals(2, music.getPlayState());
        assertTrue(texts(panel).stream().anyMatch(t -> t.contains("01:00")));

        longPress(panel, "tune two");
        // A long press opens the song's menu, and its rename item asks for a new file name.
        click(latestDialog(), app.getString(R.string.rename));
        find(latestDialog(), EditText.class).setText("renamed tune.mp3");
        click(latestDialog(), "OK");
        assertNotNull(findText(panel, "renamed tune.mp3"));

        longPress(panel, "renamed tune.mp3");
        // The check item starts selection, which brings up the export button read below by
        // reflection.
        click(latestDialog(), app.getString(R.string.check));
        ((View) field(panel, "exportButton")).performClick();
        click(latestDialog(), "OK");
        File exported = new File(Environment.getExternalStorageDirectory(), "Exported");
        // The export is written off the main thread, so the test waits for exactly one file in
        // Exported, named as renamed.
        waitFor(() -> exported.list() != null && exported.list().length == 1);
        assertEquals("renamed tune.mp3", exported.list()[0]);

        longPress(panel, "tune one");
        click(latestDialog(), app.getString(R.string.check));
        // Deleting the song that is playing has to stop it and leave the other song's file in
        // place.
        confirmDelete(panel);
        waitFor(() -> !new File(one.path).exists());
        assertNull(music.getCurrentMusic());
        assertTrue(new File(two.path).exists());
    }

    @Test
    public void playlistDialogPlaysSkipsPausesRemovesAndKeepsItsMode() throws Exception {
        MediaType.DownloadItem one = song("first song", 3);
        MediaType.DownloadItem two = song("second song", 4);
        // Playing both songs puts them on the playlist.
        music.playMusic(rowItem(2, one));
        music.playMusic(rowItem(2, two));
        // False makes the playlist tip due once, so its display can be checked below.
        AppSettings.getInstance().setBooleanPref("type_play_list", false);
        storage = Robolectric.buildActivity(AcyStorage.class).setup();
        StoreView store = find(storage.get().getWindow().getDecorView(), StoreView.class);
        ((ViewGroup) field(store, "titleBar")).getChildAt(2).performClick();
        // The title bar's third child opens the playlist as a PlaylistDialog.
        PlaylistDialog dialog = (PlaylistDialog) ShadowDialog.getLatestDialog();
        View list = dialog.getWindow().getDecorView();
        idle();
        assertTrue(texts(list).containsAll(java.util.Arrays.asList("first song", "second song")));

        // 600 ms of main-looper time lets the delayed tip show; dismissing it stores the tip as
        // seen.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        ShadowDialog.getLatestDialog().dismiss();
        idle();
        assertTrue(AppSettings.getInstance().getBooleanPref("type_play_list"));

        tap(list, "first song");
        assertEquals("first song", music.getCurrentMusic().title);
        Object panel = field(dialog, "panel");
        ((View) field(panel, "nextButton")).performClick();
        assertEquals("second song", music.getCurrentMusic().title);
        ((View) field(panel, "playPauseButton")).performClick();
        assertEquals(1, music.getPlayState());

        ((View) field(panel, "modeButton")).performClick();
        // Picking the random mode in the mode popup stores 1 as play_mode in the clmusic
        // preferences.
        tap(field(panel, "popupContent"), app.getString(R.string.mode_suiji));
        assertEquals(1, app.getSharedPreferences("clmusic", Context.MODE_PRIVATE).getInt("play_mode", 0));

        int songs = music.getPlayList().size();
        longPress(list, "first song");
        // Walks up to the row that is a direct child of the ListView, so the Remove tap searches
        // that one row.
        View row = findText(list, "first song");
        while (!(row.getParent() instanceof android.widget.ListView)) row = (View) row.getParent();
        tap(row, app.getString(R.string.remove));
        assertEquals(songs - 1, music.getPlayList().size());
        assertFalse(music.getPlayList().stream().anyMatch(s -> "first song".equals(s.title)));
    }

    @Test
    public void miniPlayerFollowsTheMusicAndOpensThePlaylist() throws Exception {
        MediaType.DownloadItem one = song("mini one", 5);
        MediaType.DownloadItem two = song("mini two", 6);
        BrowserLayout browser = BrowserLayout.instance;
        MiniPlayerView mini = field(browser, "bottomBar");
        // The mini player is the browser's bottomBar and stays GONE while nothing is playing.
        assertEquals(View.GONE, mini.getVisibility());

        music.playMusic(rowItem(2, one));
        music.playMusic(rowItem(2, two));
        idle();
        assertEquals(View.VISIBLE, mini.getVisibility());
        assertTrue(texts(mini).contains("mini two"));

        View play = mini.getChildAt(2);
        // Child 2 pauses (state 1); child 3 is expected to leave no current song and hide the
        // player again.
        play.performClick();
        assertEquals(1, music.getPlayState());
        View second = mini.getChildAt(3);
        second.performClick();
        assertNull(music.getCurrentMusic());
        idle();
        assertEquals(View.GONE, mini.getVisibility());

        music.playMusic(rowItem(2, one));
        idle();
        // Once a song plays again, child 3 moves away from mini one, and child 0 opens the
        // playlist dialog.
        mini.getChildAt(3).performClick();
        assertFalse("mini one".equals(music.getCurrentMusic().title));
        mini.getChildAt(0).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof PlaylistDialog);

        main.pause().stop().destroy();
        // The activity is rebuilt; mini still holds the destroyed activity's view and must not
        // pick up the new song.
        main = Robolectric.buildActivity(AcyMain.class).setup();
        music.playMusic(rowItem(2, one));
        idle();
        assertFalse(texts(mini).contains("mini one"));
    }

    @Test
    public void picturesAndGifsOpenTheirViewerAndDeleteSeveral() throws Exception {
        File user = new File(AppConfig.rootDir, "user");
        File pictures = new File(user, "picture");
        File gifs = new File(user, "gif");
        pictures.mkdirs();
        gifs.mkdirs();
        // Files go straight into user/picture and user/gif, and the reset below rescans them into
        // categories.
        for (String name : new String[]{"a.jpg", "b.jpg", "c.jpg"}) Files.write(new File(pictures, name).toPath(), bytes(500, name.hashCode()));
        Files.write(new File(gifs, "d.gif").toPath(), bytes(500, 9));
        DownloadManager.reset(app);
        // The rescan runs in the background, so the test waits until categories exist.
        waitFor(() -> DownloadManager.getStorage().getCategories() != null);

        View screen = openPanel(3);
        GalleryGridView gallery = find(screen, GalleryGridView.class);
        GridView grid = find(gallery, GridView.class);
        idle();
        Thread.sleep(1300); // the panels take one tap in 1.2 s
        shadowOf(app).clearNextStartedActivities();
        // The second picture tile opens LookPicture at index 1, carrying all three names.
        grid.getChildAt(1).performClick();
        Intent open = shadowOf(storage.get()).getNextStartedActivity();
        assertEquals(LookPicture.class.getName(), open.getComponent().getClassName());
        assertEquals("picture", open.getStringExtra("type"));
        assertEquals(1, open.getIntExtra("index", -1));
        assertEquals(3, open.getStringArrayExtra("names").length);

        // A long press on the first tile starts selection and a click adds the third, so deleting
        // leaves one picture of three.
        grid.getChildAt(0).performLongClick();
        idle();
        grid.getChildAt(2).performClick();
        confirmDelete(gallery);
        waitFor(() -> pictures.list().length == 1);

        storage.pause().stop().destroy();
        screen = openPanel(4);
        GifGalleryView gifPanel = find(screen, GifGalleryView.class);
        idle();
        Thread.sleep(1300); // the panels take one tap in 1.2 s
        GridView gifGrid = find(gifPanel, GridView.class);
        // The gif panel sends the gif's absolute path in the paths extra instead of names.
        gifGrid.getChildAt(0).performClick();
        open = shadowOf(storage.get()).getNextStartedActivity();
        assertEquals("gif", open.getStringExtra("type"));
        assertEquals(new File(gifs, "d.gif").getAbsolutePath(), open.getStringArrayExtra("paths")[0]);
    }

    @Test
    public void pictureViewerOpensAtThePictureAndGifViewerShowsTheGifs() throws Exception {
        File dir = new File(app.getCacheDir(), "pics");
        dir.mkdirs();
        String[] names = {new File(dir, "p1.jpg").getAbsolutePath(), new File(dir, "p2.jpg").getAbsolutePath()};
        for (String name : names) Files.write(new File(name).toPath(), bytes(300, name.length()));
        // Opening at index 1 of two names must show the viewer at that picture, checked through
        // its private fields.
        Intent picture = new Intent(app, LookPicture.class).putExtra("type", "picture").putExtra("index", 1).putExtra("names", names);
        ActivityController<LookPicture> viewer = Robolectric.buildActivity(LookPicture.class, picture).setup();
        GalleryView gallery = find(viewer.get().getWindow().getDecorView(), GalleryView.class);
        assertEquals(2, (int) field(gallery, "itemCount"));
        assertEquals(1, (int) field(gallery, "currentIndex"));

        // The gif type reads its list from the paths extra and shows a GifPagerView.
        Intent gif = new Intent(app, LookPicture.class).putExtra("type", "gif").putExtra("paths", names);
        ActivityController<LookPicture> gifViewer = Robolectric.buildActivity(LookPicture.class, gif).setup();
        assertNotNull(find(gifViewer.get().getWindow().getDecorView(), GifPagerView.class));
    }

    @Test
    public void nextAtTheEndWrapsInOrderAndShuffleReachesEverySongFirst() throws Exception {
        MediaType.DownloadItem a = song("n1", 11), b = song("n2", 12), c = song("n3", 13);
        for (MediaType.DownloadItem s : new MediaType.DownloadItem[]{a, b, c}) music.playMusic(rowItem(2, s));
        String last = music.getPlayList().get(music.getPlayList().size() - 1).path;
        // Playing the last song and then next wraps around to the first song in the list.
        music.playMusic(music.getPlayList().get(music.getPlayList().size() - 1));
        music.playNext();
        assertEquals(music.getPlayList().get(0).path, music.getCurrentMusic().path);

        music.setPlayMode(1);
        assertEquals(1, app.getSharedPreferences("clmusic", Context.MODE_PRIVATE).getInt("play_mode", 0));
        Set<String> firstOfPass = new HashSet<>();
        // Each pass leaves and re-enters shuffle mode before playNext and records which song came
        // first; it stops once the last-added song has come first, or after 100 passes.
        for (int pass = 0; pass < 100 && !firstOfPass.contains(last); pass++) {
            music.setPlayMode(0);
            music.setPlayMode(1);
            music.playNext();
            firstOfPass.add(music.getCurrentMusic().path);
            Thread.sleep(2);
        }
        assertTrue(firstOfPass.contains(last));

        int songs = music.getPlayList().size();
        // Removing the current song stops playback (state 0) and shortens the list by one.
        music.removeMusic(music.getCurrentMusic());
        assertNull(music.getCurrentMusic());
        assertEquals(0, music.getPlayState());
        assertEquals(songs - 1, music.getPlayList().size());
    }

    @Test
    public void skippingPastSongsWhoseFilesAreAllGoneStopsAfterOneRound() throws Exception {
        MediaType.DownloadItem a = song("g1", 21), b = song("g2", 22);
        for (MediaType.DownloadItem s : new MediaType.DownloadItem[]{a, b}) music.playMusic(rowItem(2, s));
        // Moved away and back, so that later tests find every stored song where its row says.
        for (MediaType.DownloadItem s : music.getPlayList()) new File(s.path).renameTo(new File(s.path + ".away"));
        try {
            // With every file moved away, playNext is expected to end stopped (state 0) after one
            // round.
            music.playNext();
            assertEquals(0, music.getPlayState());
        } finally {
            // Runs in finally so the files are back even if an assertion fails.
            for (MediaType.DownloadItem s : music.getPlayList()) new File(s.path + ".away").renameTo(new File(s.path));
        }
    }

    /** The stored row of a finished download, as the storage panels hand it to the player. */
    private MediaType.DownloadItem rowItem(int type, MediaType.DownloadItem task) {
        // Picks the category at type - 1 and the row with the task's path; get() throws if the
        // scan has not stored that row.
        return DownloadManager.getStorage().getCategories().get(type - 1).items.stream()
                .filter(item -> item.path.equals(task.path)).findFirst().get();
    }
}
