/*
 * Shows the music playlist as a full-screen translucent dialog. Its single content view, the inner
 * panel, slides up on show and slides down before the dialog really closes. When the panel is
 * attached it reads the playlist, current song, play mode and play state from the download
 * manager's music manager. It then keeps its list and control bar current through a callback
 * registered with MusicManager until it is detached. Rows are recycled item views bound by an
 * adapter: a click plays that row's song, and a long press toggles a dialog-wide edit flag that
 * shows a remove button on every row. Settings decide whether an ad is placed above or below the
 * panel content.
 */
package app.ui2;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import freevideo.video.downloader.videodownloaderforinstagram.R;

import java.util.ArrayList;

import lion.CLActivity;
import lion.MediaUtils;

import app.config.AppConfig;
import app.download.DownloadManager;
import app.download.MediaType;
import app.download.MusicManager;
import app.prefs.AppSettings;
import app.ui.Callback;
import app.ui.PopupDialog2;
import app.ui.ScreenUtils;
import app.ui.ViewFactory;

/**
 * Dismissing happens in two stages. The public dismiss only starts the hide animation, and
 * dismissListener calls the framework dismiss when that animation ends, so the window stays up for
 * the 200 ms slide.
 */
public class PlaylistDialog extends Dialog {
    private CLActivity activity;
    private PlayerPanelView panel;
    /**
     * Stops the hide animation from being started again while it is already running; each show
     * resets it.
     */
    private boolean dismissed = false;

    public PlaylistDialog(CLActivity activity) {
        // The full-screen translucent theme has no title bar, so the panel covers the whole screen
        // over the activity.
        super(activity, android.R.style.Theme_Translucent_NoTitleBar);
        this.activity = activity;
        // The panel is built here, before onCreate, because it owns the adapter and fields that
        // the dialog-level listeners reach through panel.
        this.panel = new PlayerPanelView(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The translucent no-title theme lets content draw under the status bar, so this top
        // padding keeps the title bar below it.
        int statusBarHeight = ScreenUtils.getStatusBarHeight(getWindow());
        panel.setPadding(0, statusBarHeight, 0, 0);
        setContentView(panel);
    }

    @Override
    public void show() {
        // super.show runs first so the window exists and the panel is attached before the slide-in
        // starts.
        super.show();
        dismissed = false;
        panel.slideIn();
    }

    @Override
    public void dismiss() {
        if (dismissed) {
            return;
        }
        dismissed = true;
        // The real close happens in dismissListener once hideAnimation ends; a second dismiss
        // before then returns at the flag check.
        panel.slideOut();
    }

    @Override
    public void onBackPressed() {
        // Sends back presses through the animated dismiss instead of closing the window at once.
        dismiss();
    }

    /**
     * Vertical stack from top to bottom: an optional banner, the title bar with the mode button, a
     * list area that takes the remaining height, the now-playing bar, a down-arrow footer and an
     * optional ad container.
     */
    private class PlayerPanelView extends LinearLayout {
        private TranslateAnimation showAnimation;
        private TranslateAnimation hideAnimation;
        private ImageView modeButton;
        private PopupWindow modePopup;
        private LinearLayout popupContent;
        private ListView songListView;
        private SongListAdapter adapter;
        private LinearLayout infoBar;
        private TextView titleView;
        private TextView timeView;
        private ImageView playPauseButton;
        private ImageView nextButton;
        private MediaType.DownloadItem currentSong;

        public PlayerPanelView(Context context) {
            super(context);
            // Taps that reach the panel itself, rather than being consumed by a clickable child,
            // dismiss the dialog; topBar and contentFrame are made clickable so that taps on them
            // don't close it.
            setClickable(true);
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });
            // With splitting off, all pointers of a multi-touch gesture go to one child instead of
            // being split across the list and buttons.
            setMotionEventSplittingEnabled(false);
            setOrientation(LinearLayout.VERTICAL);
            setGravity(Gravity.CENTER_HORIZONTAL);
            setBackgroundColor(context.getResources().getColor(R.color.bg_main));
            // Settings choose the ad slot: 0 puts a banner first in the stack, 1 adds an ad
            // container at the end, and any other value adds no ad.
            int msc = AppSettings.getInstance().getMusicAdsPos();
            // Ad position 0: banner above the list
            if (msc == 0) {
                int run = AppSettings.getInstance().getRunCount();
                // An ad appears only once the run count reaches the threshold, and a threshold of
                // 0 turns it off. With a threshold of 3, a run count of 2 shows nothing and a run
                // count of 3 or more shows the ad.
                if (AppSettings.getInstance().getPosMusicState() != 0 &&
                        run >= AppSettings.getInstance().getPosMusicState()) {
                    // -1 and -2 in these layout params are MATCH_PARENT and WRAP_CONTENT. A null
                    // ad view adds nothing, but the 8 dp gradient strip under it is still added.
                    AdView bannerAd = AppConfig.createAdView(activity, ScreenUtils.newLinearLayoutParams(-1, -2), null);
                    if (bannerAd != null) {
                        addView(bannerAd);
                    }
                    TextView textView = ViewFactory.createGradientTextView(activity, new AbsListView.LayoutParams(-1, ScreenUtils.dpToPxInt(8)), new int[]{-14329991, -12684142, -5848883});
                    addView(textView);
                }
            }
            FrameLayout topBar = new FrameLayout(context);
            topBar.setClickable(true);
            topBar.setLayoutParams(ScreenUtils.newLinearLayoutParams(-1, -2));
            topBar.setPadding(0, ScreenUtils.dpToPxInt(4), 0, 0);
            addView(topBar);
            TextView titleText = ViewFactory.createTextView(activity, ScreenUtils.newFrameLayoutParamsWithMargins(-2, -2, Gravity.CENTER,
                    0, ScreenUtils.dpToPxInt(8), 0, ScreenUtils.dpToPxInt(8)), activity.getResources().getString(R.string.music_player_list),
                    activity.getResources().getColor(R.color.font_txt_color), 18, null);
            topBar.addView(titleText);
            View divider = ViewFactory.createPaddedTextView(context, ScreenUtils.newLinearLayoutParams(-1, 1), 0xFF313131);
            addView(divider);
            modeButton = ViewFactory.createImageView(activity, ScreenUtils.newFrameLayoutParamsWithMargins(-2, -2, Gravity.RIGHT | Gravity.CENTER_VERTICAL,
                    0, 0, ScreenUtils.dpToPxInt(16), 0), null, modeClickListener);
            topBar.addView(modeButton);
            FrameLayout contentFrame = new FrameLayout(context);
            // Weight 1 with wrap height makes this frame take all the height the other rows leave,
            // which keeps the info bar and footer at the bottom.
            contentFrame.setLayoutParams(ScreenUtils.newWeightedLinearLayoutParams(-1, -2, 1));
            contentFrame.setClickable(true);
            addView(contentFrame);
            ImageView emptyImage = new ImageView(context);
            emptyImage.setLayoutParams(ScreenUtils.newFrameLayoutParams(-2, -2, Gravity.CENTER));
            emptyImage.setBackgroundResource(R.mipmap.no_data);
            contentFrame.addView(emptyImage);
            songListView = new ListView(context);
            songListView.setLayoutParams(ScreenUtils.newWeightedLinearLayoutParams(-1, -1, 1));
            songListView.setCacheColorHint(0);
            songListView.setDivider(new ColorDrawable(activity.getResources().getColor(R.color.colorDivide)));
            songListView.setDividerHeight(1);
            // A transparent selector and a zero cache color hint leave press feedback to each
            // row's own pressed-state background.
            songListView.setSelector(new ColorDrawable(0));
            songListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
            // Whenever the adapter count is 0, the list shows the no-data image instead of itself;
            // a null playlist counts as 0.
            songListView.setEmptyView(emptyImage);
            adapter = new SongListAdapter();
            songListView.setAdapter(adapter);
            contentFrame.addView(songListView);
            View divider2 = ViewFactory.createPaddedTextView(context, ScreenUtils.newLinearLayoutParams(-1, 1), activity.getResources().getColor(R.color.colorDivide));
            addView(divider2);
            infoBar = ViewFactory.createLinearLayout(activity, ScreenUtils.newLayoutParams(-1, -2),
                    LinearLayout.HORIZONTAL, null);
            // onSongChanged hides or shows this bar depending on whether a song is current.
            infoBar.setBackgroundColor(0xFF15181B);
            infoBar.setGravity(Gravity.CENTER_VERTICAL);
            addView(infoBar);
            LinearLayout songInfo = ViewFactory.createLinearLayout(activity, ScreenUtils.newWeightedLinearLayoutParamsWithMargins(-2, -2, 1,
                    ScreenUtils.dpToPxInt(12), ScreenUtils.dpToPxInt(8), ScreenUtils.dpToPxInt(8), ScreenUtils.dpToPxInt(8)),
                    LinearLayout.VERTICAL, null);
            infoBar.addView(songInfo);
            titleView = ViewFactory.createTextView(activity, ScreenUtils.newLinearLayoutParams(-1, -2),
                    "", activity.getResources().getColor(R.color.colorPrimary2), 14, null);
            titleView.setSingleLine();
            titleView.setEllipsize(TextUtils.TruncateAt.END);
            timeView = ViewFactory.createTextView(activity, ScreenUtils.newLinearLayoutParams(-1, -2),
                    "", activity.getResources().getColor(R.color.colorPrimary2), 12, null);
            songInfo.addView(titleView);
            songInfo.addView(timeView);
            playPauseButton = ViewFactory.createImageView(activity, ScreenUtils.newLinearLayoutParamsWithMargins(-2, -2,
                    ScreenUtils.dpToPxInt(16), 0, ScreenUtils.dpToPxInt(16), 0), null, playPauseClickListener);
            infoBar.addView(playPauseButton);
            // This button is wired to stopClickListener, and its icon and action switch between
            // next and stop with the play state.
            nextButton = ViewFactory.createImageView(activity, ScreenUtils.newLinearLayoutParamsWithMargins(-2, -2, 0, 0,
                    ScreenUtils.dpToPxInt(22), 0), null, stopClickListener);
            infoBar.addView(nextButton);
            View anotherDivider = ViewFactory.createPaddedTextView(context, ScreenUtils.newLinearLayoutParams(-1, 1), 0xFF313131);
            addView(anotherDivider);
            FrameLayout footer = new FrameLayout(context);
            footer.setLayoutParams(ScreenUtils.newLayoutParams(-2, ScreenUtils.dpToPxInt(40)));
            ImageView arrowDown = ViewFactory.createImageView(activity, ScreenUtils.newFrameLayoutParams(-2, -2, Gravity.CENTER),
                    context.getResources().getDrawable(R.mipmap.down_arrow), null);
            footer.addView(arrowDown);
            addView(footer);
            // Both animations move only along Y, in units of the panel's own height. Show goes
            // from 1 (one full height below) to 0, and hide goes from 0 to 1.
            showAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
            showAnimation.setDuration(200);
            hideAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
            hideAnimation.setDuration(200);
            // Only the hide animation carries the listener, so the dialog closes when the
            // slide-down finishes.
            hideAnimation.setAnimationListener(dismissListener);
            // Ad position 1: native ad below the player controls
            if (msc == 1) {
                int run = AppSettings.getInstance().getRunCount();
                if (AppSettings.getInstance().getPosMusicState() != 0 &&
                        run >= AppSettings.getInstance().getPosMusicState()) {
                    LinearLayout adContainer = new LinearLayout(activity);
                    adContainer.setOrientation(LinearLayout.VERTICAL);
                    adContainer.setLayoutParams(ScreenUtils.newLinearLayoutParams(-1, -2));
                    addView(adContainer);
                    int type = AppSettings.getInstance().getBannerType();
                    // The ad gets the slot value and the banner type from settings; AppConfig
                    // decides what it renders.
                    AppConfig.showAd(activity, adContainer, msc, type, null);
                }
            }
        }

        private void slideOut() {
            startAnimation(hideAnimation);
        }

        private void slideIn() {
            startAnimation(showAnimation);
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            AppConfig.preloadInterstitial(activity, null);
            // State is read again on each attach, so reopening the dialog reflects changes made
            // while it was closed.
            currentSong = DownloadManager.getMusicManager().getCurrentMusic();
            adapter.songs = DownloadManager.getMusicManager().getPlayList();
            adapter.notifyDataSetChanged();
            // Registration here is paired with removal in onDetachedFromWindow; without that
            // pairing the manager would keep calling into a detached panel.
            MusicManager.addListener(playerListener);
            // Play mode 0 is sequential, anything else random
            if (DownloadManager.getMusicManager().getPlayMode() == 0) {
                // These icons must match the ones that sequentialClickListener and
                // randomClickListener set for modes 0 and 1.
                modeButton.setBackground(activity.getResources().getDrawable(R.mipmap.icon_music_sx));
            } else {
                modeButton.setBackground(activity.getResources().getDrawable(R.mipmap.icon_music_sj));
            }
            // Calling the callback directly with the current state sets the buttons, title and
            // time text at once, instead of waiting for the next change event.
            playerListener.onPlayStateChanged(DownloadManager.getMusicManager().getPlayState());
            playerListener.onSongChanged(DownloadManager.getMusicManager().getCurrentMusic());
            // Show the playlist hint once, when the list is not empty
            if (adapter.songs != null && adapter.songs.size() != 0 && !AppSettings.getInstance().getBooleanPref("type_play_list")) {
                // The 500 ms delay lets the slide-in run before the hint appears. The Handler is
                // bound to the calling thread's looper, which here is the UI thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        LinearLayout dialogLayout = new LinearLayout(activity);
                        dialogLayout.setOrientation(LinearLayout.VERTICAL);
                        dialogLayout.setGravity(Gravity.RIGHT);
                        // Eight values give the x and y radii of the four corners, 32 px each,
                        // with no inner cut-out.
                        float[] radii = {32, 32, 32, 32, 32, 32, 32, 32};
                        RoundRectShape roundRectShape = new RoundRectShape(radii, null, null);
                        ShapeDrawable shapeDrawable = new ShapeDrawable(roundRectShape);
                        shapeDrawable.getPaint().setColor(activity.getResources().getColor(R.color.colorPrimary2));
                        shapeDrawable.getPaint().setStyle(Paint.Style.FILL);
                        shapeDrawable.setPadding(ScreenUtils.dpToPxInt(12), ScreenUtils.dpToPxInt(12),
                                ScreenUtils.dpToPxInt(12), ScreenUtils.dpToPxInt(12));
                        TextView tipText = ViewFactory.createTextView(activity, ScreenUtils.newLinearLayoutParams(-2, -2),
                                activity.getResources().getString(R.string.tip_check_music), Color.WHITE, 14, null);
                        tipText.setBackground(shapeDrawable);
                        dialogLayout.addView(tipText);
                        PopupDialog2.show(dialogLayout, ScreenUtils.newFrameLayoutParams(-2, -2, Gravity.CENTER), new Callback() {
                            @Override
                            public void call() {
                                AppSettings.getInstance().setBooleanPref("type_play_list", true);
                            }
                        }).show();
                    }
                }, 500);
            }
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            // Stops player callbacks and the one-second tick, so nothing keeps updating views of a
            // closed panel.
            MusicManager.removeListener(playerListener);
            progressHandler.removeMessages(1000);
            // Edit mode is shared by the whole dialog, so clearing it here means the next opening
            // starts without remove buttons.
            editMode = false;
            ScreenUtils.logInfo("on detached window");
        }

        private View.OnClickListener playPauseClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MusicManager player = DownloadManager.getMusicManager();
                // With no player the button does nothing.
                if (player == null) {
                    return;
                }
                player.togglePlayback();
            }
        };

        /**
         * onSongChanged caches the total-length text here, so each tick formats only the current
         * position.
         */
        private String durationText = "00:00";
        // Message 1000 refreshes the position text once per second
        private Handler progressHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Each handled 1000 message schedules the next one, so a single send starts a loop
                // that runs until removeMessages(1000) is called.
                if (msg.what == 1000) {
                    timeView.setText(MediaUtils.formatClock(DownloadManager.getMusicManager().getCurrentPosition()) + " - "+ durationText);
                    progressHandler.sendEmptyMessageDelayed(1000, 1000);
                }
            }
        };
        /**
         * Mirrors the last play state received: true for states 0 and 1, false for state 2.
         * stopClickListener reads it to choose between stop and next.
         */
        private boolean paused = false;

        private View.OnClickListener modeClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The popup is built on the first tap and kept; later taps only show it again.
                if (modePopup == null) {
                    popupContent = ViewFactory.createLinearLayout(activity, null, LinearLayout.VERTICAL, null);
                    LinearLayout sequentialMode = ViewFactory.createLinearLayout(activity, ScreenUtils.newLayoutParams(-1, ScreenUtils.dpToPxInt(50)),
                            LinearLayout.HORIZONTAL, sequentialClickListener);
                    sequentialMode.setGravity(Gravity.CENTER_VERTICAL);
                    sequentialMode.setBackground(ScreenUtils.createPressedStateDrawableFromDrawables(new ColorDrawable(Color.TRANSPARENT),
                            new ColorDrawable(activity.getResources().getColor(R.color.bg_main))));
                    ImageView sxIcon = ViewFactory.createImageView(activity, ScreenUtils.newLinearLayoutParamsWithMargins(-2, -2,
                            ScreenUtils.dpToPxInt(8), 0, ScreenUtils.dpToPxInt(16), 0), activity.getResources().getDrawable(R.mipmap.icon_music_sx), null);
                    sequentialMode.addView(sxIcon);
                    TextView sxLabel = ViewFactory.createTextView(activity, ScreenUtils.newLinearLayoutParamsWithMargins(-2, -2, 0, 0, 0, 0),
                            activity.getResources().getString(R.string.mode_shunxu), activity.getResources().getColor(R.color.font_txt_color), 15, null);
                    sequentialMode.addView(sxLabel);
                    popupContent.addView(sequentialMode);
                    View sep1 = ViewFactory.createPaddedTextView(activity, ScreenUtils.newLayoutParams(-1, 1), 0xFF313131);
                    popupContent.addView(sep1);
                    LinearLayout randomMode = ViewFactory.createLinearLayout(activity, ScreenUtils.newLayoutParams(-1, ScreenUtils.dpToPxInt(50)),
                            LinearLayout.HORIZONTAL, randomClickListener);
                    randomMode.setGravity(Gravity.CENTER_VERTICAL);
                    randomMode.setBackground(ScreenUtils.createPressedStateDrawableFromDrawables(new ColorDrawable(Color.TRANSPARENT),
                            new ColorDrawable(activity.getResources().getColor(R.color.bg_main))));
                    ImageView sjIcon = ViewFactory.createImageView(activity, ScreenUtils.newLinearLayoutParamsWithMargins(-2, -2,
                            ScreenUtils.dpToPxInt(8), 0, ScreenUtils.dpToPxInt(16), 0), activity.getResources().getDrawable(R.mipmap.icon_music_sj), null);
                    randomMode.addView(sjIcon);
                    TextView sjLabel = ViewFactory.createTextView(activity, ScreenUtils.newLinearLayoutParamsWithMargins(-2, -2, 0, 0, 0, 0),
                            activity.getResources().getString(R.string.mode_suiji), activity.getResources().getColor(R.color.font_txt_color), 15, null);
                    randomMode.addView(sjLabel);
                    popupContent.addView(randomMode);
                    // The last argument makes the popup focusable at 156 by 100 dp. With outside
                    // touch enabled and a background set, a tap outside the popup closes it.
                    modePopup = new PopupWindow(popupContent, ScreenUtils.dpToPxInt(156), ScreenUtils.dpToPxInt(100), true);
                    modePopup.setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(R.color.divider)));
                    modePopup.setOutsideTouchable(true);
                    modePopup.setTouchable(true);
                }
                // Anchors the popup below the mode button, shifted 80 dp left so it sits under
                // that right-edge button.
                modePopup.showAsDropDown(modeButton, -ScreenUtils.dpToPxInt(80), 0);
            }
        };

        private View.OnClickListener sequentialClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (modePopup != null && modePopup.isShowing()) {
                    modePopup.dismiss();
                }
                // Mode 0 is the value that onAttachedToWindow maps to the sequential icon; random
                // mode uses 1.
                DownloadManager.getMusicManager().setPlayMode(0);
                modeButton.setBackground(activity.getResources().getDrawable(R.mipmap.icon_music_sx));
            }
        };

        private View.OnClickListener randomClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (modePopup != null && modePopup.isShowing()) {
                    modePopup.dismiss();
                }
                DownloadManager.getMusicManager().setPlayMode(1);
                modeButton.setBackground(activity.getResources().getDrawable(R.mipmap.icon_music_sj));
            }
        };

        private View.OnClickListener stopClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MusicManager player = DownloadManager.getMusicManager();
                if (player == null) {
                    return;
                }
                // When playback is not running, the button shows the stop icon and stops; while
                // playing, it shows next and skips ahead.
                if (paused) {
                    player.stopPlayback();
                } else {
                    player.playNext();
                }
            }
        };

        private MusicManager.MusicCallback playerListener = new MusicManager.MusicCallback() {
            @Override
            public void onPlaylistChanged() {
                // Both the list and the current song are fetched again, since a changed list may
                // also change which song is current.
                currentSong = DownloadManager.getMusicManager().getCurrentMusic();
                adapter.songs = DownloadManager.getMusicManager().getPlayList();
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onSongChanged(MediaType.DownloadItem song) {
                // The row highlight uses the manager's current song rather than the argument;
                // refreshing the rows moves the playing icon.
                currentSong = DownloadManager.getMusicManager().getCurrentMusic();
                adapter.notifyDataSetChanged();
                // When there is no current song, the whole now-playing bar is hidden.
                if (song == null) {
                    infoBar.setVisibility(View.GONE);
                    return;
                }
                infoBar.setVisibility(View.VISIBLE);
                String title = song.name;
                // Falls back to title when name is null or empty, whereas rows in bind fall back
                // only on null.
                if (title == null || title.isEmpty()) {
                    title = song.title;
                }
                titleView.setText(title);
                durationText = MediaUtils.formatClock(DownloadManager.getMusicManager().getDuration());
                timeView.setText("00:00 - " + durationText);
                // Clearing pending 1000 messages before sending one keeps a single tick loop after
                // a song change.
                progressHandler.removeMessages(1000);
                progressHandler.sendEmptyMessage(1000);
            }

            @Override
            public void onPlayStateChanged(int state) {
                // State 2 shows the pause icon, states 0 and 1 the play icon
                if (state == 2) {
                    progressHandler.sendEmptyMessage(1000);
                    playPauseButton.setImageDrawable(activity.getResources().getDrawable(R.mipmap.icon_music_pause));
                    nextButton.setImageDrawable(activity.getResources().getDrawable(R.mipmap.icon_music_next));
                    paused = false;
                } else if (state == 0 || state == 1) {
                    // States 0 and 1 stop the tick; any state value other than 0, 1 or 2 changes
                    // nothing here.
                    progressHandler.removeMessages(1000);
                    playPauseButton.setImageDrawable(activity.getResources().getDrawable(R.mipmap.icon_music_play));
                    nextButton.setImageDrawable(activity.getResources().getDrawable(R.mipmap.icon_music_stop));
                    paused = true;
                }
            }
        };
    };

    /**
     * Only hideAnimation carries this listener. When the animation ends, it closes the dialog
     * through Dialog's own dismiss, bypassing the overridden one and its flag.
     */
    private Animation.AnimationListener dismissListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            PlaylistDialog.super.dismiss();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    private class SongListAdapter extends BaseAdapter {
        /**
         * The panel replaces this list reference as a whole, and it may be null, which getCount
         * treats as an empty list.
         */
        public ArrayList<MediaType.DownloadItem> songs;

        @Override
        public int getCount() {
            if (songs == null) {
                return 0;
            }
            return songs.size();
        }

        @Override
        public Object getItem(int index) {
            // Each row's SongItemView keeps its own song, and the click listeners read that song
            // instead of asking the adapter by position.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int index, View convertView, ViewGroup parent) {
            // Recycled rows are reused as they are and bound again, so bind has to reset every
            // field it changes.
            if (convertView == null) {
                convertView = new SongItemView(activity);
            }
            ((SongItemView)convertView).bind(songs.get(index));
            return convertView;
        }
    }

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Only row clicks play; the song stored in the row is passed to the manager.
            if (view instanceof SongItemView) {
                SongItemView itemView = (SongItemView)view;
                DownloadManager.getMusicManager().playMusic(itemView.song);
            }
        }
    };

    private View.OnClickListener removeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The remove button's tag is its own row, set in bind; that tag is how the click
            // reaches the row's song.
            if (view.getTag() instanceof SongItemView) {
                SongItemView itemView = (SongItemView)view.getTag();
                DownloadManager.getMusicManager().removeMusic(itemView.song);
            }
        }
    };

    private boolean editMode = false;

    /**
     * A long press on any row or remove button flips edit mode for all rows. Notifying the adapter
     * binds the visible rows again, so their remove buttons appear or vanish together.
     */
    private View.OnLongClickListener toggleEditListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            editMode = !editMode;
            panel.adapter.notifyDataSetChanged();
            return true;
        }
    };

    private class SongItemView extends FrameLayout {
        private MediaType.DownloadItem song;
        private ImageView iconView;
        private TextView titleView;
        private TextView formatView;
        private TextView durationView;
        private TextView sizeView;
        private Button removeButton;

        public SongItemView(Context context) {
            super(context);
            setBackground(ScreenUtils.createPressedStateDrawableFromDrawables(new ColorDrawable(Color.TRANSPARENT),
                    new ColorDrawable(activity.getResources().getColor(R.color.colorPrimary2))));
            setClickable(true);
            setLongClickable(true);
            setOnClickListener(itemClickListener);
            setOnLongClickListener(toggleEditListener);
            LinearLayout container = new LinearLayout(context);
            // removeButton is added to the frame after this container, so it draws on top at the
            // right edge, at full row height.
            container.setLayoutParams(ScreenUtils.newFrameLayoutParams(-1, -1, Gravity.FILL));
            container.setOrientation(LinearLayout.HORIZONTAL);
            container.setGravity(Gravity.CENTER_VERTICAL);
            addView(container);
            iconView = ViewFactory.createImageView(activity,
                    ScreenUtils.newLinearLayoutParamsWithMargins(ScreenUtils.dpToPxInt(30), ScreenUtils.dpToPxInt(26),
                            ScreenUtils.dpToPxInt(8), 0, ScreenUtils.dpToPxInt(8), 0),
                    null, null);
            container.addView(iconView);
            LinearLayout infoLayout = ViewFactory.createLinearLayout(activity,
                    ScreenUtils.newWeightedLinearLayoutParamsWithMargins(-2, -2, 1, 0, ScreenUtils.dpToPxInt(6),
                            0, ScreenUtils.dpToPxInt(6)), LinearLayout.VERTICAL, null);
            container.addView(infoLayout);
            titleView = ViewFactory.createTextView(activity, ScreenUtils.wrapContentLayoutParams(),
                    "", activity.getResources().getColor(R.color.font_txt_color), 15, null);
            titleView.setSingleLine();
            titleView.setEllipsize(TextUtils.TruncateAt.END);
            infoLayout.addView(titleView);
            LinearLayout durationLayout = ViewFactory.createLinearLayout(activity,
                    ScreenUtils.newLinearLayoutParamsWithMargins(-1, -2, 0, ScreenUtils.dpToPxInt(4),
                            ScreenUtils.dpToPxInt(8), 0), LinearLayout.HORIZONTAL, null);
            infoLayout.addView(durationLayout);
            formatView = ViewFactory.createTextView(activity, ScreenUtils.newLayoutParams(ScreenUtils.dpToPxInt(60), -2),
                    "", context.getResources().getColor(R.color.font_txt_color), 14, null);
            durationLayout.addView(formatView);
            durationView = ViewFactory.createTextView(activity, ScreenUtils.newWeightedLinearLayoutParams(-2, -2, 1),
                    "", context.getResources().getColor(R.color.font_txt_color), 14, null);
            durationLayout.addView(durationView);
            sizeView = ViewFactory.createTextView(activity, ScreenUtils.newLinearLayoutParams(-2, -2),
                    "", context.getResources().getColor(R.color.font_txt_color), 14, null);
            durationLayout.addView(sizeView);
            removeButton = new Button(context);
            removeButton.setLayoutParams(ScreenUtils.newFrameLayoutParamsWithMargins(-2, -1,
                    Gravity.RIGHT, 0, ScreenUtils.dpToPxInt(2),
                    0, ScreenUtils.dpToPxInt(2)));
            removeButton.setPadding(ScreenUtils.dpToPxInt(8), 0, ScreenUtils.dpToPxInt(8), 0);
            removeButton.setGravity(Gravity.CENTER);
            removeButton.setText(activity.getResources().getString(R.string.remove));
            removeButton.setTextColor(Color.WHITE);
            removeButton.setBackgroundColor(Color.RED);
            removeButton.setTextSize(13);
            removeButton.setLongClickable(true);
            // A long press on the remove button also toggles edit mode, so edit mode can be turned
            // off from the button too.
            removeButton.setOnLongClickListener(toggleEditListener);
            removeButton.setOnClickListener(removeClickListener);
            addView(removeButton);
        }

        /**
         * Fills a row from item and the shared dialog state: the playing icon, title, format
         * label, size, duration and remove-button visibility.
         */
        public void bind(MediaType.DownloadItem item) {
            song = item;
            // Cleared first because the view may be recycled from a row that showed the playing
            // icon.
            iconView.setImageDrawable(null);
            // Rows are matched to the current song by identMd5, not by object identity.
            if (panel.currentSong != null && panel.currentSong.identMd5.equals(item.identMd5)) {
                iconView.setImageDrawable(activity.getResources().getDrawable(R.mipmap.icon_music_playing));
            }
            titleView.setText(song.name ==null ? song.title : song.name);
            // Minor type codes of the audio formats
            switch (song.typeMinor) {
                case 3001:
                    formatView.setText("MP3");
                    break;
                case 3003:
                    formatView.setText("OGG");
                    break;
                case 3005:
                    formatView.setText("FLAC");
                    break;
                case 3004:
                    formatView.setText("WAV");
                    break;
                case 3002:
                    formatView.setText("M4A");
                    break;
                // Any other type code, including non-audio ones, shows "???".
                default:
                    formatView.setText("???");
                    break;
            }
            // The middle text gets the file size formatted from length, and the right-hand text
            // gets the duration string as stored.
            durationView.setText(MediaUtils.formatFileSize(song.length));
            sizeView.setText(song.duration);
            // The button is hidden first and shown only in edit mode, so a recycled row never
            // keeps a visible button from an earlier state.
            removeButton.setVisibility(View.GONE);
            removeButton.setTag(this);
            if (editMode) {
                removeButton.setVisibility(View.VISIBLE);
            }
        }
    }
}
