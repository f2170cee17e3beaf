/*
 * Shows a full-screen dialog with no title that holds a four-page swipe guide in a ViewPager, with
 * four dots marking the current page. onCreate keeps the host activity and onCreateView inflates
 * the frame and finds the pager and dots. onViewCreated then attaches the page listener and
 * adapter, so it relies on those views already being found. The adapter builds each page from one
 * shared item layout, sets its text and arrow navigation, and decodes its picture from assets into
 * a bitmap field that onDestroyView recycles. Arrow and page taps move the pager by index, and the
 * over button on the last page dismisses the dialog.
 */
package app.browser;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.io.InputStream;

import app.ui.ScreenUtils;
import freevideo.video.downloader.videodownloaderforinstagram.R;

public class GuideDialogFragment extends SafeDialogFragment {

    /**
     * Kept from onCreate and used to inflate pages, open assets and read the screen size, so pages
     * must be built after onCreate.
     */
    private Activity activity;
    private FrameLayout rootLayout;

    /**
     * One decoded asset image per page. Each is decoded only while its field is null, and
     * onDestroyView recycles and clears it.
     */
    private Bitmap bitmapOne;
    private Bitmap bitmapTwo;
    private Bitmap bitmapThree;
    private Bitmap bitmapFour;

    private ViewPager pager;
    /**
     * Indicator dots: pageChangeListener paints the dot for the selected page blue and the rest
     * gray.
     */
    private View pointOne ;
    private View pointTwo ;
    private View pointThree ;
    private View pointFour ;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the window settings made in onCreateDialog are what let it
        // fill the screen.
        rootLayout = (FrameLayout) inflater.inflate(R.layout.layout_guide_use, null);
        pager = (ViewPager) rootLayout.findViewById(R.id.viewpager);

        pointOne = rootLayout.findViewById(R.id.guide_point_one);
        pointTwo = rootLayout.findViewById(R.id.guide_point_two);
        pointThree = rootLayout.findViewById(R.id.guide_point_three);
        pointFour = rootLayout.findViewById(R.id.guide_point_Four)
        ;
        return rootLayout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Recycling frees each bitmap's pixel memory once its views are gone. Nulling the field
        // makes a later page build decode the asset again instead of reusing a recycled bitmap.
        if (bitmapOne != null && !bitmapOne.isRecycled()) {
            bitmapOne.recycle();
            bitmapOne = null;
        }
        if (bitmapTwo != null && !bitmapTwo.isRecycled()) {
            bitmapTwo.recycle();
            bitmapTwo = null;
        }
        if (bitmapThree != null && !bitmapThree.isRecycled()) {
            bitmapThree.recycle();
            bitmapThree = null;
        }
        if (bitmapFour != null && !bitmapFour.isRecycled()) {
            bitmapFour.recycle();
            bitmapFour = null;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // With four pages, a limit of 4 keeps every created page attached, so each page view and
        // its bitmap are built once for this pager.
        pager.setOffscreenPageLimit(4);
        pager.addOnPageChangeListener(pageChangeListener);
        GuidePagerAdapter adapter = new GuidePagerAdapter();
        pager.setAdapter(adapter);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature must run before the window's content is set, which is why it is done here
        // while the dialog is being created.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Clearing the background and decor padding, then setting MATCH_PARENT size with FILL
        // gravity, lets the guide layout cover the whole window edge to edge.
        dialog.getWindow().setBackgroundDrawable(null);
        dialog.getWindow().getDecorView().setBackground(null);
        dialog.getWindow().getDecorView().setPadding(0, 0, 0, 0);
        dialog.getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().getAttributes().height = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().getAttributes().gravity = Gravity.FILL;
        return dialog;
    }


    /**
     * Resets all four dots to gray, then marks the selected one blue. Any position from 3 up falls
     * to the last dot, and with four pages that is only index 3.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            pointOne.setBackgroundResource(R.drawable.gray_point);
            pointTwo.setBackgroundResource(R.drawable.gray_point);
            pointThree.setBackgroundResource(R.drawable.gray_point);
            pointFour.setBackgroundResource(R.drawable.gray_point);
            if (position == 0) {
                pointOne.setBackgroundResource(R.drawable.blue_point);
            } else if (position == 1) {
                pointTwo.setBackgroundResource(R.drawable.blue_point);
            } else if (position == 2) {
                pointThree.setBackgroundResource(R.drawable.blue_point);
            } else {
                pointFour.setBackgroundResource(R.drawable.blue_point);
            }
        }
    };

    private class GuidePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // Fixed page count; instantiateItem builds a view for each of positions 0 to 3.
            return 4;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // instantiateItem returns the page view itself as its key object, so comparing
            // identity matches a page to its view.
            return arg0 == arg1;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Picks the page builder by position. The view is added to the container before it is
            // returned, as PagerAdapter expects.
            View view = null;
            if (position == 0) {
                view = createPageOne();
            } else if (position == 1) {
                view = createPageTwo();
            } else if (position == 2) {
                view = createPageThree();
            } else if (position == 3) {
                view = createPageFour();
            }
            container.addView(view);
            return view;
        }
    }

    /**
     * Last page: shows the over button and hides the right arrow. The left arrow goes back to
     * index 2 and the over button dismisses the dialog. Unlike the other pages, the page body has
     * no click listener.
     */
    private View createPageFour() {
        FrameLayout fourView = (FrameLayout) LayoutInflater.from(activity).inflate(R.layout.layout_guide_use_item, null);
        ImageView guideImage = (ImageView) fourView.findViewById(R.id.guide_image);
        TextView guideText = (TextView) fourView.findViewById(R.id.guide_text);
        ImageView leftArrow = (ImageView) fourView.findViewById(R.id.guide_arrow_left);
        ImageView rightArrow = (ImageView) fourView.findViewById(R.id.guide_arrow_right);
        final TextView overButton = (TextView) fourView.findViewById(R.id.guide_over);
        overButton.setVisibility(View.VISIBLE);
        rightArrow.setVisibility(View.GONE);
        View.OnClickListener l = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One listener serves both buttons, told apart by comparing the clicked view to
                // overButton.
                if (v == overButton) {
                    dismiss();
                } else {
                    pager.setCurrentItem(2, true);
                }
            }
        };
        overButton.setOnClickListener(l);
        leftArrow.setOnClickListener(l);
        RelativeLayout.LayoutParams paramsText = (RelativeLayout.LayoutParams) guideText.getLayoutParams();
        // These side margins of 30 are raw pixels, not dp, and only this page sets them.
        paramsText.leftMargin = 30;
        paramsText.rightMargin = 30;
        guideText.setLayoutParams(paramsText);
        guideText.setText(R.string.str_guide_use_not_youtube);
        if (bitmapFour == null) {
            // try-with-resources closes the asset stream. Any failure is swallowed and leaves
            // bitmapFour null, and then no picture is set and the image view keeps its layout
            // size.
            try (InputStream inputStream = activity.getAssets().open("picture/4.png")) {
                bitmapFour = BitmapFactory.decodeStream(inputStream);
            } catch (Exception e) {
            }
            if (bitmapFour != null && !bitmapFour.isRecycled()) {
                int[] screenSize = ScreenUtils.getScreenSize(activity);
                // Width is the smaller of the two screen-size values and height keeps the bitmap's
                // aspect ratio. Example: a 1000×500 bitmap with screen values 1080 and 1920 gets
                // width 1080 and height 1080 / 2.0 = 540.
                float width = screenSize[0] < screenSize[1] ? screenSize[0] : screenSize[1];
                float height = width / ((float) bitmapFour.getWidth() / bitmapFour.getHeight());
                // The image view's existing params object is edited in place before the page is
                // added to the pager, so the new size applies from the first layout.
                ViewGroup.LayoutParams params = guideImage.getLayoutParams();
                params.width = (int) width;
                params.height = (int) height;
                guideImage.setImageBitmap(bitmapFour);
            }
        }
        return fourView;
    }

    /**
     * First page: the left arrow is hidden, and a tap anywhere on the page or on the right arrow
     * moves to index 1.
     */
    private View createPageOne() {
        FrameLayout oneView = (FrameLayout) LayoutInflater.from(activity).inflate(R.layout.layout_guide_use_item, null);
        ImageView guideImage = (ImageView) oneView.findViewById(R.id.guide_image);
        TextView guideText = (TextView) oneView.findViewById(R.id.guide_text);
        ImageView leftArrow = (ImageView) oneView.findViewById(R.id.guide_arrow_left);
        ImageView rightArrow = (ImageView) oneView.findViewById(R.id.guide_arrow_right);
        leftArrow.setVisibility(View.GONE);
        View.OnClickListener l = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(1, true);
            }
        };
        oneView.setOnClickListener(l);
        rightArrow.setOnClickListener(l);
        guideText.setText(R.string.str_guide_use_one);
        // Same load-and-size steps as the last page, using picture/1.png and bitmapOne.
        if (bitmapOne == null) {
            try (InputStream inputStream = activity.getAssets().open("picture/1.png")) {
                bitmapOne = BitmapFactory.decodeStream(inputStream);
            } catch (Exception e) {
            }
            if (bitmapOne != null && !bitmapOne.isRecycled()) {
                int[] screenSize = ScreenUtils.getScreenSize(activity);
                float width = screenSize[0] < screenSize[1] ? screenSize[0] : screenSize[1];
                float height = width / ((float) bitmapOne.getWidth() / bitmapOne.getHeight());
                ViewGroup.LayoutParams params = guideImage.getLayoutParams();
                params.width = (int) width;
                params.height = (int) height;
                guideImage.setImageBitmap(bitmapOne);
            }
        }
        return oneView;
    }

    /**
     * Third page: the left arrow goes back to index 1, and the right arrow or a tap elsewhere on
     * the page goes forward to index 3.
     */
    private View createPageThree() {
        FrameLayout threeView = (FrameLayout) LayoutInflater.from(activity).inflate(R.layout.layout_guide_use_item, null);
        ImageView guideImage = (ImageView) threeView.findViewById(R.id.guide_image);
        TextView guideText = (TextView) threeView.findViewById(R.id.guide_text);
        final ImageView leftArrow = (ImageView) threeView.findViewById(R.id.guide_arrow_left);
        ImageView rightArrow = (ImageView) threeView.findViewById(R.id.guide_arrow_right);
        View.OnClickListener l = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The page body and the right arrow share this listener, so any click that is not
                // on the left arrow counts as forward.
                if (v == leftArrow) {
                    pager.setCurrentItem(1, true);
                } else {
                    pager.setCurrentItem(3, true);
                }
            }
        };
        threeView.setOnClickListener(l);
        leftArrow.setOnClickListener(l);
        rightArrow.setOnClickListener(l);
        guideText.setText(R.string.str_guide_use_three);
        // Same load-and-size steps, using picture/3.png and bitmapThree.
        if (bitmapThree == null) {
            try (InputStream inputStream = activity.getAssets().open("picture/3.png")) {
                bitmapThree = BitmapFactory.decodeStream(inputStream);
            } catch (Exception e) {
            }
            if (bitmapThree != null && !bitmapThree.isRecycled()) {
                int[] screenSize = ScreenUtils.getScreenSize(activity);
                float width = screenSize[0] < screenSize[1] ? screenSize[0] : screenSize[1];
                float height = width / ((float) bitmapThree.getWidth() / bitmapThree.getHeight());
                ViewGroup.LayoutParams params = guideImage.getLayoutParams();
                params.width = (int) width;
                params.height = (int) height;
                guideImage.setImageBitmap(bitmapThree);
            }
        }
        return threeView;
    }

    /**
     * Second page: the left arrow goes to index 0, and the right arrow or a tap on the page goes
     * to index 2.
     */
    private View createPageTwo() {
        FrameLayout twoView = (FrameLayout) LayoutInflater.from(activity).inflate(R.layout.layout_guide_use_item, null);
        ImageView guideImage = (ImageView) twoView.findViewById(R.id.guide_image);
        TextView guideText = (TextView) twoView.findViewById(R.id.guide_text);
        final ImageView leftArrow = (ImageView) twoView.findViewById(R.id.guide_arrow_left);
        ImageView rightArrow = (ImageView) twoView.findViewById(R.id.guide_arrow_right);

        View.OnClickListener l = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only the left arrow goes back; the shared listener treats the page body and
                // right arrow as forward.
                if (v == leftArrow) {
                    pager.setCurrentItem(0, true);
                } else {
                    pager.setCurrentItem(2, true);
                }
            }
        };
        leftArrow.setOnClickListener(l);
        twoView.setOnClickListener(l);
        rightArrow.setOnClickListener(l);

        guideText.setText(R.string.str_guide_use_two);
        // Same load-and-size steps, using picture/2.png and bitmapTwo.
        if (bitmapTwo == null) {
            try (InputStream inputStream = activity.getAssets().open("picture/2.png")) {
                bitmapTwo = BitmapFactory.decodeStream(inputStream);
            } catch (Exception e) {

            }
            if (bitmapTwo != null && !bitmapTwo.isRecycled()) {
                int[] screenSize = ScreenUtils.getScreenSize(activity);
                float width = screenSize[0] < screenSize[1] ? screenSize[0] : screenSize[1];
                float height = width / ((float) bitmapTwo.getWidth() / bitmapTwo.getHeight());
                ViewGroup.LayoutParams params = guideImage.getLayoutParams();
                params.width = (int) width;
                params.height = (int) height;
                guideImage.setImageBitmap(bitmapTwo);
            }
        }
        return twoView;
    }

}
