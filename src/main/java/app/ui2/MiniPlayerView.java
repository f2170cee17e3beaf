/*
 * Builds a horizontal player bar holding a cover button that opens the playlist dialog, a title
 * and time column, and two control buttons, and keeps it in step with the music player.
 * MusicManager callbacks set the button icons and the paused flag, show or hide the bar per
 * current song, and start or stop a Handler that refreshes the time text once per second. The
 * paused flag decides what the second button does. Attaching to a window registers the callback
 * and replays the player's current state, and detaching unregisters it and stops the ticker.
 */
package app.ui2;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.download.DownloadManager;
import app.download.MediaType;
import app.download.MusicManager;
import app.ui.ScreenUtils;
import app.ui.ViewFactory;
import freevideo.video.downloader.videodownloaderforinstagram.R;
import lion.MediaUtils;

public class MiniPlayerView extends LinearLayout {
    private Context context;
    private ImageView coverImage;
    private TextView titleText;
    private TextView timeText;
    private ImageView nextButton;
    private ImageView playButton;

    private PlaylistDialog playlistDialog;
    private String duration = "00:00";
    private boolean paused = false;

    /**
     * The click listeners below are field initializers, which Java runs before this constructor
     * body, so they are already set when handed to ViewFactory.
     */
    public MiniPlayerView(Context context, PlaylistDialog playlistDialog) {
        super(context);
        this.context = context;
        this.playlistDialog = playlistDialog;

        setOrientation(HORIZONTAL);
        setBackgroundColor(0xFF15181B);
        setGravity(Gravity.CENTER_VERTICAL);

        coverImage = ViewFactory.createImageView(
                context,
                ScreenUtils.newLinearLayoutParamsWithMargins(
                        ScreenUtils.dpToPxInt(38),
                        ScreenUtils.dpToPxInt(36),
                        ScreenUtils.dpToPxInt(1),
                        ScreenUtils.dpToPxInt(6),
                        ScreenUtils.dpToPxInt(1),
                        ScreenUtils.dpToPxInt(6)
                ),
                ScreenUtils.createPressedStateDrawable(context, R.mipmap.icon_music_click, R.mipmap.icon_music_normal),
                listClickListener
        );
        addView(coverImage);

        // Weight 1 lets the title and time column take the width left over by the fixed-size image
        // and the two buttons.
        LinearLayout musicInfoContainer = ViewFactory.createLinearLayout(
                context,
                ScreenUtils.newWeightedLinearLayoutParamsWithMargins(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        1.0f,
                        0,0,
                        ScreenUtils.dpToPxInt(8),
                        0
                ),
                LinearLayout.VERTICAL,
                null);
        addView(musicInfoContainer);

        titleText = ViewFactory.createTextView(
                context,
                ScreenUtils.newLinearLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT),
                "", 0xFFA1A1A1, 14,
                null);
        // Long titles stay on one line and end with an ellipsis.
        titleText.setSingleLine();
        titleText.setEllipsize(TextUtils.TruncateAt.END);

        timeText = ViewFactory.createTextView(
                context,
                ScreenUtils.newLinearLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT),
                "", 0xFFA1A1A1, 12,
                null);

        musicInfoContainer.addView(titleText);
        musicInfoContainer.addView(timeText);

        // Both control buttons start with no image; onPlayStateChanged supplies their icons.
        playButton = ViewFactory.createImageView(
                context,
                ScreenUtils.newLinearLayoutParamsWithMargins(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ScreenUtils.dpToPxInt(12),
                        0,
                        ScreenUtils.dpToPxInt(12),
                        0
                ),
                null,
                rewindClickListener
        );
        addView(playButton);

        nextButton = ViewFactory.createImageView(
                context,
                ScreenUtils.newLinearLayoutParamsWithMargins(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        0,
                        0,
                        ScreenUtils.dpToPxInt(18),
                        0
                ),
                null,
                toggleClickListener
        );
        addView(nextButton);

        MusicManager.addListener(playerListener);
    }

    private OnClickListener listClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (playlistDialog == null) return;
            playlistDialog.show();
        }
    };

    private OnClickListener rewindClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // This button toggles play/pause, and it does nothing while getMusicManager()
            // returns null.
            MusicManager musicManager = DownloadManager.getMusicManager();
            if (musicManager == null) return;
            musicManager.togglePlayback();
        }
    };

    private OnClickListener toggleClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            MusicManager musicManager = DownloadManager.getMusicManager();
            if (musicManager == null) return;
            // With paused set (states 0 and 1) this button shows the stop icon and stops playback;
            // otherwise it shows the next icon and skips to the next song.
            if (paused) {
                musicManager.stopPlayback();
            }
            else {
                musicManager.playNext();
            }
        }
    };

    private MusicManager.MusicCallback playerListener = new MusicManager.MusicCallback() {
        @Override
        public void onPlayStateChanged(int state) {
            // States 0 and 1 get the same handling: the ticker is cancelled so the time text
            // freezes, and the icons switch to play and stop.
            if (state == 0 || state == 1) {
                timeHandler.removeMessages(1000);
                playButton.setImageDrawable(context.getResources().getDrawable(R.mipmap.icon_music_play));
                nextButton.setImageDrawable(context.getResources().getDrawable(R.mipmap.icon_music_stop));
                paused = true;
            }
            else if (state == 2) {
                // State 2 starts the per-second ticker and shows the pause and next icons; any
                // state other than 0, 1 or 2 leaves icons, flag and ticker unchanged.
                timeHandler.sendEmptyMessage(1000);
                playButton.setImageDrawable(context.getResources().getDrawable(R.mipmap.icon_music_pause));
                nextButton.setImageDrawable(context.getResources().getDrawable(R.mipmap.icon_music_next));
                paused = false;
            }
        }

        @Override
        public void onPlaylistChanged() {

        }

        @Override
        public void onSongChanged(MediaType.DownloadItem currentMusic) {
            // A null song hides the bar, and GONE also gives up its layout space.
            if (currentMusic == null) {
                setVisibility(GONE);
                return;
            }
            setVisibility(VISIBLE);

            String title = currentMusic.name;
            // The item's name is preferred, and title is the fallback when name is null or empty.
            if (title == null || title.isEmpty()) {
                title = currentMusic.title;
            }
            titleText.setText(title);

            // The total length is formatted once per song and kept in duration, which every tick
            // reuses.
            duration = MediaUtils.formatClock(DownloadManager.getMusicManager().getDuration());
            timeText.setText("00:00 - " + duration);
            // Removing pending ticks before sending keeps a single tick chain, so a song change
            // restarts the refresh instead of adding a second one.
            timeHandler.removeMessages(1000);
            timeHandler.sendEmptyMessage(1000);
        }
    };

    /**
     * Built with no Looper argument, so it handles messages on the thread that creates the view.
     * Each message 1000 rewrites the time text from the player's current position and reposts
     * itself one second later, looping until removeMessages(1000) is called.
     */
    private Handler timeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1000) {
                int current = DownloadManager.getMusicManager().getCurrentPosition();
                timeText.setText(MediaUtils.formatClock(current) + " - " + duration);

                timeHandler.sendEmptyMessageDelayed(1000, 1000);
            }
        }
    };

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Follows the player only while attached; onDetachedFromWindow lets go of it.
        MusicManager.addListener(playerListener);
        // Replaying the player's current state and song makes the bar correct at once instead of
        // waiting for the next change.
        MusicManager musicManager = DownloadManager.getMusicManager();
        if (musicManager != null) {
            playerListener.onPlayStateChanged(musicManager.getPlayState());
            playerListener.onSongChanged(musicManager.getCurrentMusic());
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Stops the ticker so it does not keep rescheduling while the view is detached, and stops
        // the player's callbacks from starting it again or holding this view.
        MusicManager.removeListener(playerListener);
        timeHandler.removeMessages(1000);
    }
}
