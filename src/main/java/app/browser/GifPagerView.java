package app.browser;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.ui.ScreenUtils;

import java.util.ArrayList;

/**
 * Full-size pager of GIF files. Each page decodes its file on its own thread and shows a pulsing
 * circle until the movie is ready.
 */
public class GifPagerView extends FrameLayout {
    private ArrayList<String> gifPaths;
    private Context context;
    private ViewPager pager;
    private GifPagerAdapter adapter;
    private int currentIndex = -1;

    public GifPagerView(Context context) {
        super(context);
        this.context = context;
        pager = new ViewPager(this.context);
        pager.setLayoutParams(ScreenUtils.newFrameLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.FILL));
        pager.addOnPageChangeListener(pageListener);
        adapter = new GifPagerAdapter();
        pager.setAdapter(adapter);
        addView(pager);
    }

    public void setGifs(ArrayList<String> gifPaths, int selectedIndex) {
        this.gifPaths = gifPaths;
        this.currentIndex = selectedIndex;
        // currentIndex ends in 0..size-1, or -1 for null paths. For example, 5 paths with
        // selectedIndex 9 give currentIndex 4.
        if (gifPaths == null) {
            currentIndex = -1;
        } else if (selectedIndex < 0) {
            currentIndex = 0;
        } else if (selectedIndex > gifPaths.size() - 1) {
            currentIndex = this.gifPaths.size() - 1;
        }
        // The pager must see the new count before setCurrentItem runs.
        adapter.notifyDataSetChanged();
        if (selectedIndex != -1) {
            pager.setCurrentItem(selectedIndex);
        }
        ScreenUtils.logInfo("set gifs size:" + (gifPaths == null ? 0 : gifPaths.size()));
    }

    private ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int state) {
            ScreenUtils.logInfo("on page scroll state changed:" + state);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            ScreenUtils.logInfo("on page selected:" + position);
        }
    };


    /**
     * Pages are created on demand and removed when the pager drops them. The GifView is its own
     * key, so identity decides isViewFromObject.
     */
    private class GifPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            if (gifPaths == null) {
                return 0;
            }
            return gifPaths.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // gifPaths is non-null here, because getCount returns 0 for null and no item is then
            // instantiated.
            GifView gifView = new GifView(context, gifPaths.get(position));
            container.addView(gifView);
            return gifView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position,
                                Object object) {
            container.removeView((View) object);
        }
    }

    private class GifView extends View {
        private volatile Movie movie;
        private long startTime = 0;
        private boolean stopped = false;
        private boolean detached = false;
        private boolean decoding = false;
        private final String path;
        private Paint paint;

        public GifView(Context context, final String path) {
            super(context);
            setLayerType(LAYER_TYPE_SOFTWARE, null);
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            this.path = path;
            if (movie == null && !stopped) {
                startDecode();
            }
        }

        private synchronized void startDecode() {
            decoding = true;
            // Decode off the UI thread; drop the result if the view was detached meanwhile
            new Thread() {
                public void run() {
                    Movie decoded = Movie.decodeFile(path);
                    synchronized (GifView.this) {
                        decoding = false;
                        if (detached == false) {
                            movie = decoded;
                            postInvalidate();
                        } else {
                            movie = null;
                        }
                    }
                }
            }.start();
        }

        /**
         * radius swings between minRadius and just over maxRadius in 0.5 px steps. With maxRadius
         * 30 px it runs 15 to 30.5, so the drawn circle runs 30 to 45.5.
         */
        private float maxRadius = ScreenUtils.dpToPx(10.0f);
        private float minRadius = maxRadius / 2;
        private float radius = minRadius;
        private float radiusStep = 0.5f;


        private void drawPulse(Canvas canvas) {
            if (radius > maxRadius) {
                radiusStep = -0.5f;
            } else if (radius <= minRadius) {
                radiusStep = 0.5f;
            }
            radius += radiusStep;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2);
            paint.setColor(Color.RED);
            canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, minRadius + radius, paint);
            // Redrawing every frame keeps the pulse moving until a movie is available.
            this.invalidate();
        }

        @Override
        public void draw(Canvas canvas) {
            if (movie != null) {
                // The smaller ratio fits the whole frame. For a 1080x1920 view and a 540x270 GIF
                // the scale is 2, taken around the view centre so the centred frame stays centred.
                final float scaleWidth = (float) getWidth() / (float) movie.width();
                final float scaleHeight = (float) getHeight() / (float) movie.height();
                final float f = scaleWidth < scaleHeight ? scaleWidth : scaleHeight;
                canvas.save();
                canvas.scale(f, f, getWidth() / 2, getHeight() / 2);
                final long now = SystemClock.uptimeMillis();
                if (startTime == 0) {
                    startTime = now;
                }
                int duration = movie.duration();
                // A zero duration would make the modulo below divide by zero.
                if (duration == 0) {
                    duration = 1000;
                }
                // For example, 2500 ms after start with a 1000 ms duration shows the frame at 500
                // ms.
                final int relTime = (int) ((now - startTime) % duration);
                movie.setTime(relTime);
                movie.draw(canvas, (getWidth() - movie.width()) / 2, (getHeight() - movie.height()) / 2);
                canvas.restore();
                // Constant redraws drive playback for as long as the movie is set.
                this.invalidate();
            } else {
                drawPulse(canvas);
            }
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            synchronized (this) {
                detached = false;
                if (movie == null && !decoding && !stopped) {
                    startDecode();
                }
            }
            ScreenUtils.logInfo("on attache to window");
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            ScreenUtils.logInfo("on detached from window");
            synchronized (this) {
                detached = true;
                // Releasing the movie here makes a decode still running discard its result.
                movie = null;
            }
        }
    }

}
