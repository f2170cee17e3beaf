/*
 * Keeps one music playlist loaded from DownloadDatabase and plays its entries one at a time
 * through a single MediaPlayer. It also keeps a static list of MusicCallback listeners that is
 * told when the playlist, the current song or the play state changes. playMusic, playNext and the
 * completion listener all pick a value for currentId and then call togglePlayback, which opens the
 * file when idle and otherwise switches between pause and play. The play mode is read from
 * SharedPreferences "clmusic" at construction and written back by setPlayMode. Shuffle mode draws
 * ids from shuffleHistory without repeats until it runs out, then refills it from the playlist.
 */
package app.download;

import android.content.Context;
import android.media.MediaPlayer;

import freevideo.video.downloader.videodownloaderforinstagram.R;

import app.ui.ScreenUtils;
import app.ui.EventBus;
import app.ui.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

public class MusicManager {

    /**
     * Every callback is made while holding the MusicManager.class lock, so a listener that blocks
     * holds up every other caller of that lock.
     */
    public interface MusicCallback {
        void onPlaylistChanged();
        void onSongChanged(MediaType.DownloadItem song);
        void onPlayStateChanged(int state);
    }

    /**
     * Static, so every MusicManager instance shares the same listeners; every read and write of it
     * is guarded by the MusicManager.class lock.
     */
    private static ArrayList<MusicCallback> listeners = new ArrayList<>();

    /**
     * The contains check keeps a callback from being registered twice, so each callback gets at
     * most one notification per event.
     */
    public static void addListener(MusicCallback callback) {
        synchronized (MusicManager.class) {
            if (!listeners.contains(callback)) {
                listeners.add(callback);
            }
        }
    }

    public static void removeListener(MusicCallback callback) {
        synchronized (MusicManager.class) {
            listeners.remove(callback);
        }
    }

    private Context context;
    private MediaPlayer player;
    private ArrayList<MediaType.DownloadItem> playList;

    /**
     * Handles event id 40001, with data[0] as the item's identMd5 and data[1] as its new name.
     * Only the matching in-memory entry is renamed; nothing is written to the database here. Does
     * nothing when the playlist is null or no entry matches.
     */
    private EventBus.EventHandler groupUpdateListener = new EventBus.EventHandler() {
        @Override public void onEvent(int id, Object ...data) {
            if (id == 40001) {
                if (playList == null) return;
                String ident = (String)data[0];
                String name = (String)data[1];
                ScreenUtils.logInfo("rename ident:" + ident + "  name:" + name);

                int pos = -1;
                for (int i = 0; i < playList.size(); i++) {
                    if (playList.get(i).identMd5.equals(ident)) {
                        pos = i;
                        break;
                    }
                }
                if (pos == -1) return;
                playList.get(pos).name = name;

                // Each listener is told the playlist changed, and also gets onSongChanged with the
                // renamed item when the song now playing is the one that was renamed.
                synchronized (MusicManager.class) {
                    for (int i = 0; i < listeners.size(); i++) {
                        listeners.get(i).onPlaylistChanged();
                        MediaType.DownloadItem song = getCurrentMusic();
                        if (song != null && song.identMd5.equals(ident)) {
                            listeners.get(i).onSongChanged(playList.get(pos));
                        }
                    }
                }
            }
        }
    };

    /**
     * The id of the selected song, or -1 when none is selected; getCurrentMusic and togglePlayback
     * both look up the song by this id.
     */
    private int currentId = -1;
    /**
     * Holds one of the STATE_ constants: idle (0) means there is no player, while pause (1) and
     * playing (2) mean player is non-null.
     */
    private int playState;
    /**
     * Ids not yet played in the current shuffle round. playMusic, removeMusic, setPlayMode and
     * stopPlayback all clear it, so the next shuffle pick starts a fresh round.
     */
    private ArrayList<Integer> shuffleHistory = new ArrayList<>();
    /**
     * Counts attempts to skip past files that no longer exist on disk, so that togglePlayback and
     * playNext do not keep calling each other forever.
     */
    private int missingSkips = 0;

    private int playMode = MODE_NORMAL;
    private static final int MODE_NORMAL = 0;
    private static final int MODE_SHUFFLE = 1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PLAYING_MUSIC = 2;
    private static final int STATE_PAUSE_MUSIC = 1;

    /**
     * Loads the playlist and the saved play mode, then subscribes the rename handler on the
     * EventBus.
     */
    protected MusicManager(Context c) {
        context = c;
        playList = DownloadDatabase.getInstance().listMusicPlaylist();
        ScreenUtils.logInfo("music play list size:" + playList.size());
        playMode = context.getSharedPreferences("clmusic", Context.MODE_PRIVATE).getInt("play_mode", MODE_NORMAL);
        EventBus.getInstance().register("group_update_name", groupUpdateListener, 40001);
    }

    /**
     * Marks the song as in the playlist in the database, then replaces playList with a new list
     * read from the database, so the position and order of entries come from the database, not
     * from the order of calls.
     */
    public void addMusic(MediaType.DownloadItem song) {
        ScreenUtils.logInfo("add music ID:" + song.id + " " + song.path);
        DownloadDatabase.getInstance().setMusicPlaylist(song.id, true);
        playList = DownloadDatabase.getInstance().listMusicPlaylist();

        synchronized (MusicManager.class) {
            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i).onPlaylistChanged();
            }
        }
    }

    /**
     * Reloads the playlist from the database and notifies listeners; currentId and the player are
     * left as they are.
     */
    public void refresh() {
        playList = DownloadDatabase.getInstance().listMusicPlaylist();
        synchronized (MusicManager.class) {
            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i).onPlaylistChanged();
            }
        }
        ScreenUtils.logInfo("on music manager force update");
    }

    /**
     * Returns 0 when no player exists, for example while idle or after completion.
     */
    public int getDuration() {
        if (player == null) return 0;
        return player.getDuration();
    }

    /**
     * Searches the list by id, so it returns null when currentId is -1 and also when the selected
     * id has been removed from the playlist.
     */
    public MediaType.DownloadItem getCurrentMusic() {
        if (currentId == -1) return null;
        MediaType.DownloadItem ret = null;
        for (int i = 0; i < playList.size(); i++) {
            MediaType.DownloadItem s = playList.get(i);
            if (s.id == currentId) {
                ret = s;
                break;
            }
        }
        return ret;
    }

    public int getCurrentPosition() {
        if (player == null) return 0;
        return player.getCurrentPosition();
    }

    public int getPlayState() {
        return playState;
    }

    /**
     * Returns the live list, not a copy; addMusic and refresh replace it, so callers should call
     * this again after onPlaylistChanged.
     */
    public ArrayList<MediaType.DownloadItem> getPlayList() {
        return playList;
    }

    public int getPlayMode() {
        return playMode;
    }

    /**
     * Picking the song that is already current toggles between pause and play instead of
     * restarting it.
     */
    public void playMusic(MediaType.DownloadItem song) {
        if (song == null) return;
        if (currentId != -1 && currentId == song.id) {
            togglePlayback();
            return;
        }

        // When no entry has a matching id by the last index, the song is added through addMusic,
        // which reloads playList from the database.
        if (playList == null || playList.isEmpty()) {
            addMusic(song);
        } else {
            for (int i = 0; i < playList.size(); i++) {
                if (playList.get(i).id == song.id) {
                    break;
                }
                if (i == (playList.size() - 1)) {
                    addMusic(song);
                }
            }
        }

        currentId = song.id;
        shuffleHistory.clear();
        // Any active player is stopped and released first, so that togglePlayback sees the idle
        // state and opens the new song rather than pausing the old one.
        if (playState == STATE_PAUSE_MUSIC || playState == STATE_PLAYING_MUSIC) {
            playState = STATE_IDLE;
            player.stop();
            player.release();
            player = null;
            synchronized (MusicManager.class) {
                for (int i = 0; i < listeners.size(); i++) {
                    listeners.get(i).onPlayStateChanged(playState);
                }
            }
        }
        ScreenUtils.logInfo("goto play music:" + currentId + " " + song.path);
        togglePlayback();
    }

    /**
     * Moves on from the current song. It does nothing when no song is selected, and it stops any
     * active player before it chooses the next id.
     */
    public void playNext() {
        int pos = -1;
        if (currentId == -1) return;
        if (playState == STATE_PAUSE_MUSIC || playState == STATE_PLAYING_MUSIC) {
            playState = STATE_IDLE;
            player.stop();
            player.release();
            player = null;
            synchronized (MusicManager.class) {
                for (int i = 0; i < listeners.size(); i++) {
                    listeners.get(i).onPlayStateChanged(playState);
                }
            }
        }

        // currentId is reset first so that, if no next song is found, nothing stays selected and
        // togglePlayback is not called.
        int oldId = currentId;
        currentId = -1;
        if (playMode == MODE_NORMAL) {
            for (int i = 0; i < playList.size(); i++) {
                MediaType.DownloadItem s = playList.get(i);
                if (s.id == oldId) {
                    pos = i;
                    break;
                }
            }
            if (pos != -1) { // found in list, next
                // Wraps round to the start of the list: with ids [5, 8, 9] and id 9 current, pos
                // is 2, pos + 1 = 3 is past the last index 2, so id 5 comes next.
                if ((pos + 1) <= (playList.size() - 1) ) {
                    currentId = playList.get(pos + 1).id;
                } else if (playList.size() > 0) { // last , loop，start first
                    currentId = playList.get(0).id;
                }

            } else { // not found, maybe deleted, start first
                // The old id is no longer in the list, so playback starts again from the first
                // entry.
                if (playList.size() > 0) {
                    currentId = playList.get(0).id;
                }
            }

            if (currentId != -1) {
                togglePlayback();
            }
        } else if (playMode == MODE_SHUFFLE) {
            // Starts a new shuffle round from every id in the playlist; each id then comes up once
            // before the round ends.
            if (shuffleHistory.size() == 0) {
                for (int i = 0; i < playList.size(); i++) {// cache
                    shuffleHistory.add(playList.get(i).id);
                }
            }
            // The playlist is empty, so there is nothing to shuffle and currentId stays -1.
            if (shuffleHistory.size() == 0) return;

            // With one id left it is taken directly. If the playlist has since become empty,
            // currentId stays -1 and the lookup below finds no match.
            if (shuffleHistory.size() == 1) {
                if (playList.size() > 0) {
                    currentId = shuffleHistory.remove(0);
                }
            } else {
                // Picks and removes a random remaining id. With three ids left, nextInt(3) gives
                // 0, 1 or 2, and the next draw has two left.
                Random r = new Random(System.currentTimeMillis());
                int posRandom = r.nextInt(shuffleHistory.size());
                currentId = shuffleHistory.remove(posRandom);
            }

            // A drawn id may have been removed from the playlist since the round began; in that
            // case nothing plays and currentId still holds the stale id.
            for (int i = 0; i < playList.size(); i++) {// play only if still in the list
                if (playList.get(i).id == currentId) {
                    pos = i;
                    break;
                }
            }
            if (pos != -1) {
                togglePlayback();
            }
        }
    }

    /**
     * Acts as a state machine keyed on playState: idle opens and starts the current song, pause
     * resumes it and playing pauses it.
     */
    public void togglePlayback() {
        if (currentId == -1) return;
        if (playState == STATE_IDLE) {

            try {
                MediaType.DownloadItem song = getCurrentMusic();
                File existFile = new File(song.path);
                // A missing file shows a toast, and when the list has more than one entry it moves
                // on to the next song through playNext; missingSkips is set back to 0 once that
                // call returns.
                if (!existFile.exists()) {
                    ToastUtil.show(context, context.getResources().getString(R.string.tip_file_not_exists2), true);
                    if (playList.size() > 1 && ++missingSkips < playList.size()) {
                        playNext();
                    }
                    missingSkips = 0;
                    return;
                }

                // A new MediaPlayer is made for every song; prepare() is synchronous, so this call
                // blocks until the file is ready to play.
                player = new MediaPlayer();
                player.setOnCompletionListener(completionListener);
                player.setOnErrorListener(errorListener);
                ScreenUtils.logInfo("start music:" + song.id + " " + song.path);
                player.setDataSource(song.path);
                player.prepare();
                player.start();
                playState = STATE_PLAYING_MUSIC;
                synchronized (MusicManager.class) {
                    for (int i = 0; i < listeners.size(); i++) {
                        listeners.get(i).onSongChanged(song);
                        listeners.get(i).onPlayStateChanged(playState);
                    }
                }
            } catch (Exception e) {
                ScreenUtils.logError("start error:" + e.toString(), e);
                // The player is released only if the state is still idle, meaning the failure came
                // before playback started; a null song also ends up here through the exception.
                if (player != null && playState == STATE_IDLE) {
                    player.release();
                    player = null;
                }
            }

        } else if (playState == STATE_PAUSE_MUSIC) {
            // Resumes the existing paused player; no new data source is set.
            playState = STATE_PLAYING_MUSIC;
            player.start();
            ScreenUtils.logInfo("in start");
            synchronized (MusicManager.class) {
                for (int i = 0; i < listeners.size(); i++) {
                    listeners.get(i).onPlayStateChanged(playState);
                }
            }
        } else if (playState == STATE_PLAYING_MUSIC) {
            // Pauses without releasing, so the position is kept for the next resume.
            playState = STATE_PAUSE_MUSIC;
            player.pause();
            ScreenUtils.logInfo("in pause");
            synchronized (MusicManager.class) {
                for (int i = 0; i < listeners.size(); i++) {
                    listeners.get(i).onPlayStateChanged(playState);
                }
            }
        }
    }

    /**
     * Takes the song out of both the in-memory list and the database. If the song is current and a
     * player exists, playback stops and listeners get a null song.
     */
    public void removeMusic(MediaType.DownloadItem song) {
        if (song == null) return;
        int pos = -1;
        synchronized (MusicManager.class) {
            if (currentId != -1 && currentId == song.id) {
                currentId = -1;
                if (player != null) {
                    playState = STATE_IDLE;
                    player.stop();
                    player.release();
                    player = null;
                    for (int i = 0; i < listeners.size(); i++) {
                        listeners.get(i).onPlayStateChanged(playState);
                        listeners.get(i).onSongChanged(null);
                    }
                }
            }
            // The shuffle round is dropped so a removed id cannot be drawn later.
            shuffleHistory.clear();
            for (int i = 0; i < playList.size(); i++) {// find
                if (playList.get(i).id == song.id) {
                    pos = i;
                    break;
                }
            }
            if (pos != -1) {
                playList.remove(pos);
            }
            DownloadDatabase.getInstance().setMusicPlaylist(song.id, false);
            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i).onPlaylistChanged();
            }
        }
    }

    /**
     * Values other than MODE_NORMAL and MODE_SHUFFLE, and the mode already in use, are ignored.
     * Otherwise the mode is saved to the same preference that the constructor reads, and the
     * shuffle round is reset.
     */
    public void setPlayMode(int newMode) {
        if (newMode != MODE_NORMAL && newMode != MODE_SHUFFLE) return;
        if (playMode == newMode) return;
        context.getSharedPreferences("clmusic", Context.MODE_PRIVATE).edit().putInt("play_mode", newMode).apply();
        playMode = newMode;
        shuffleHistory.clear();
    }

    /**
     * Clears the selection even when idle, but only notifies listeners when a player was actually
     * stopped.
     */
    public void stopPlayback() {
        currentId = -1;
        shuffleHistory.clear();
        if (playState == STATE_PAUSE_MUSIC || playState == STATE_PLAYING_MUSIC) {
            playState = STATE_IDLE;
            player.stop();
            player.release();
            player = null;
            synchronized (MusicManager.class) {
                for (int i = 0; i < listeners.size(); i++) {
                    listeners.get(i).onPlayStateChanged(playState);
                    listeners.get(i).onSongChanged(null);
                }
            }
        }
    }

    /**
     * Runs when a song ends: it releases the player, reports the idle state, then picks the next
     * id with the same normal and shuffle rules as playNext and starts it.
     */
    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override public void onCompletion(MediaPlayer mp) {
            mp.release();
            player = null;
            playState = STATE_IDLE;
            int oldId = currentId;
            currentId = -1;
            synchronized (MusicManager.class) {
                for (int i = 0; i < listeners.size(); i++) {
                    listeners.get(i).onPlayStateChanged(playState);
                }
            }
            // Nothing was selected, so there is nothing to move on from.
            if (oldId == -1) return;

            int pos = -1;
            if (playMode == MODE_NORMAL) {
                for (int i = 0; i < playList.size(); i++) {
                    MediaType.DownloadItem s = playList.get(i);
                    if (s.id == oldId) {
                        pos = i;
                        break;
                    }
                }
                if (pos != -1) { // found in list, next
                    if ((pos + 1) <= (playList.size() - 1) ) {
                        currentId = playList.get(pos + 1).id;
                    } else if (playList.size() > 0) { // last , loop，start first
                        currentId = playList.get(0).id;
                    }

                } else { // not found, maybe deleted, start first
                    if (playList.size() > 0) {
                        currentId = playList.get(0).id;
                    }
                }

                if (currentId != -1) {
                    togglePlayback();
                }
            } else if (playMode == MODE_SHUFFLE) {
                if (shuffleHistory.size() == 0) {
                    for (int i = 0; i < playList.size(); i++) {// cache
                        shuffleHistory.add(playList.get(i).id);
                    }
                }
                if (shuffleHistory.size() == 0) return;

                if (shuffleHistory.size() == 1) {
                    if (playList.size() > 0) {
                        currentId = shuffleHistory.remove(0);
                    }
                } else {
                    Random r = new Random(System.currentTimeMillis());
                    int posRandom = r.nextInt(shuffleHistory.size());
                    currentId = shuffleHistory.remove(posRandom);
                }

                for (int i = 0; i < playList.size(); i++) {// play only if still in the list
                    if (playList.get(i).id == currentId) {
                        pos = i;
                        break;
                    }
                }
                if (pos != -1) {
                    togglePlayback();
                }
            }
        }
    };

    /**
     * Releases the failed player and clears the field only if it is still the current one, so a
     * newer player is not dropped.
     */
    private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override public boolean onError(MediaPlayer mp, int what, int extra) {
            ScreenUtils.logInfo("music mediaplay error:" + what);
            mp.release();
            if (player == mp) player = null;
            playState = STATE_IDLE;
            synchronized (MusicManager.class) {
                for (int i = 0; i < listeners.size(); i++) {
                    listeners.get(i).onPlayStateChanged(playState);
                }
            }
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener, and playback does not move on by itself.
            return true;
        }
    };

}
