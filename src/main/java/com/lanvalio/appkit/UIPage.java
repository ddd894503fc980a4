/*
 * Provides fragments for a ViewPager, each inflating the layout id stored in its arguments.
 * UIPageAdapter builds pages from a list of UIPageInfo objects. As the pager creates or destroys a
 * page's fragment, the adapter stores it in or clears it from that page's UIPageInfo. On every
 * scroll callback the adapter forwards the offsets to each live page. When the offset reaches zero
 * it deselects the other pages and marks the page at that position selected, once per position
 * change. UIPageInfo holds per-page settings and tints its icon with the selected or unselected
 * color.
 */
package com.lanvalio.appkit;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.List;
import java.util.Locale;

import org.joda.time.Duration;
import com.lanvalio.appkit.core.Log;

/**
 *
 * Generic UIPage for a ViewPager
 *
 */
public class UIPage extends Fragment {

    private static final String DTAG = "UIPage";

    public static final String KEY_LAYOUT = "layout";
    public static final String KEY_TITLE = "title";

    /**
     * Allocate a UIPage
     *
     * The sub-classes must have a default constructor.
     *
     */
    public static <T extends UIPage> T Allocate (Class<T> clazz, String title, int layout) {
        // Stays null when reflection fails, so callers receive null rather than an exception;
        // newInstance needs an accessible no-argument constructor.
        T instance = null;
        // Layout and title go into the fragment arguments, which the Fragment keeps and restores
        // when it is recreated.
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_LAYOUT, layout);
        bundle.putCharSequence(KEY_TITLE, title);

        try {
            instance = clazz.newInstance();
            instance.setArguments(bundle);
        } catch (java.lang.InstantiationException e) {
            Log.e(DTAG, "InstantiationException", e);
        } catch (IllegalAccessException e) {
            Log.e(DTAG, "IllegalAccessException", e);
        }

        return instance;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i(DTAG, "OnCreateView()");

        // Arguments are null only if the page was not made through Allocate.
        Bundle bundle = getArguments();

        if (bundle != null) {

            String title = bundle.getString(KEY_TITLE);
            if (title != null) {
                Log.i(DTAG, "OnCreateView() for " + title);
            }

            // A layout of -1 selects the generic pager_item layout below; any other value is
            // inflated as a layout resource.
            int layout = bundle.getInt(KEY_LAYOUT);
            if (layout != -1) {
                // attachToRoot is false because the pager adds the returned view to its container
                // itself.
                return inflater.inflate(layout, container, false);
            }
        }

        /**
         * Fall back to the generic pager item layout
         */
        return inflater.inflate(R.layout.pager_item, container, false);
    }

    /**
     * isInForeground - Either onResume() or onPause()
     */
    private boolean isInForeground = false;

    @Override
    public void onResume() {
        super.onResume();
        // True only between onResume and onPause.
        isInForeground = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        isInForeground = false;
    }

    public boolean isInForeground () {
        return isInForeground;
    }

    public void onUIPageEnterForeground() {

    }

    public void onUIPageSelected(boolean selected ) {

    }

    /**
     * On Scroll
     * @param scrolledPage the page at the current scroll position (Note: can be null)
     */
    protected void onUIPageScrolled (UIPage scrolledPage, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Page Adapter
     */
    public static class UIPageAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener  {

        private final String DTAG = "UIPageAdapter";

        /**
         * Milliseconds one onPageScrolled pass may take before it is logged as slow.
         */
        private final long slowPageScrollThreshold = 30L;

        private final List<UIPageInfo<? extends UIPage>> mPages;
        /**
         * The page info last notified as selected; it is compared by getPosition() against the
         * pager position so selection fires once per new page.
         */
        private UIPageInfo mUIPageInfoSelected = null;

        public UIPageAdapter(FragmentManager fm, List<UIPageInfo<? extends UIPage>> pages) {
            super(fm);
            mPages = pages;
        }

        @Override
        public int getCount() {
            return mPages.size();
        }

        /**
         * Page Title
         */
        @Override
        public CharSequence getPageTitle(int position) {
            return mPages.get(position).getTitle();
        }

        /**
         * Fragment
         */
        @Override
        public Fragment getItem(int position) {
            UIPage.UIPageInfo<? extends UIPage> pageInfo = mPages.get(position);

            // FragmentPagerAdapter calls this only when it holds no fragment for the position yet;
            // the page name becomes the fragment's title argument, and getType() is raw so it fits
            // Allocate's generic parameter.
            return UIPage.Allocate(
                pageInfo.getType(),
                pageInfo.getName(),
                pageInfo.getLayout()
            );
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Clears the reference first, so later scroll callbacks skip a page whose fragment is
            // going away.
            mPages.get(position).setPage(null);
            super.destroyItem(container, position, object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super may hand back an existing fragment from the FragmentManager without calling
            // getItem, so the reference is recorded here to cover both cases.
            UIPage page = (UIPage) super.instantiateItem(container, position);
            mPages.get(position).setPage(page);
            return page;
        }

        /**
         * Page Tab State Change Listener
         */
        @Override
        public void onPageScrollStateChanged(int state) {

        }

        /**
         * On Page Selected - selection is handled in onPageScrolled()
         */
        @Override
        public void onPageSelected(int position) {

        }

        /**
         * On Page Scrolled
         */
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            long start = System.currentTimeMillis();

            // Ignores positions outside the page list, so mPages.get below cannot throw.
            if (position < 0 || position >= mPages.size())
                return;

            UIPage.UIPageInfo pageInfoIn = mPages.get(position);
            UIPage pageIn_ = (pageInfoIn == null) ? null : pageInfoIn.getPage();

            // An offset of exactly 0 means the pager rests on position; while dragging from page 1
            // to 2 the calls report position 1 with offsets such as 0.3, and only the final call
            // with offset 0 changes selection.
            final boolean isPageSelected = positionOffset == 0;

            for (UIPage.UIPageInfo pageInfo : mPages) {

                final UIPage page = pageInfo.getPage();

                // Every live page receives the scroll, with pageIn_ possibly null when the current
                // page has no fragment.
                if (page != null)
                    page.onUIPageScrolled(pageIn_, positionOffset, positionOffsetPixels);

                /**
                 * De-Notify the Page Selections
                 */
                if (isPageSelected && !pageInfo.equals(pageInfoIn)) {

                    // Runs for every other page on each settled callback, so an already unselected
                    // icon is retinted again.
                    pageInfo.setSelected(false);

                    if (page != null)
                        page.onUIPageSelected(false);
                }
            }

            /**
             * Notify the Page Selection
             */
            if (isPageSelected && (mUIPageInfoSelected == null || mUIPageInfoSelected.getPosition() != position)) {

                // Reached only when settled on a position different from the stored one; for
                // example, the first settle at position 0 with nothing stored selects page 0, and
                // further offset-0 calls at 0 do nothing.
                mUIPageInfoSelected = pageInfoIn;
                if (mUIPageInfoSelected != null)
                    mUIPageInfoSelected.setSelected(true);

                // If the fragment is not instantiated yet, only the info's flag and icon change
                // and the page gets no callback.
                if (pageIn_ != null)
                    pageIn_.onUIPageSelected(true);
            }

            // Measured with the wall clock, and converted to a Joda Duration only to make the log
            // readable.
            long duration = System.currentTimeMillis() - start;
            if (duration >= slowPageScrollThreshold) {
                Duration prettyTime = Duration.millis(duration);
                Log.i(DTAG, "Slow Page Scroll: "+pageIn_+" - Duration:"+prettyTime);
            }

        }

        public UIPageInfo getUIPageInfoSelected() {
            return mUIPageInfoSelected;
        }
    }

    /**
     * UI Page Information
     */
    public static class UIPageInfo <T extends UIPage> {

        /**
         * Color resource ids passed to UIUtils to tint the icon for each selection state.
         */
        private final int selectedColorRes;
        private final int unselectedColorRes;

        private int layout;
        private SpannableString title;
        private String name;
        private boolean selected;

        private Class<T> clazz;
        private UIPage page;

        /**
         * -1 and null mean no icon has been set; both are filled only by setIconRes.
         */
        private int imageRes = -1;
        private Drawable image = null;
        private Context mContext;

        /**
         * -1 marks an unset value; this class only stores these and returns them.
         */
        private int contentBackgroundColor = -1;
        private int contentBackgroundDrawableRes = -1;
        /**
         * Fixed at construction; the adapter compares it with the pager's position, so it must
         * match the info's index in the list.
         */
        private int position;

        public UIPageInfo(Context context, Class<T> clazz, String name, int position, int layout, int selectedColorRes, int unselectedColorRes) {
            mContext = context;
            this.name = name;
            this.title = null;
            this.clazz = clazz;
            this.page = null;
            this.layout = layout;
            this.selected = false;
            this.position = position;

            this.selectedColorRes = selectedColorRes;
            this.unselectedColorRes = unselectedColorRes;
        }

        /**
         * Set the Icon Resource
         */
        public void setIconRes(int imageRes) {
            this.imageRes = imageRes;
            // Loads the drawable and applies the unselected tint immediately, so a new icon starts
            // out unselected.
            image = UIUtils.getDrawable(mContext, imageRes);
            UIUtils.setDrawableColorFilter(mContext, image, unselectedColorRes);
        }

        /**
         * Set the Icon Selection
         * Tints the icon with the selected or unselected color
         */
        public void setSelected (boolean selected) {
            this.selected = selected;

            // Without an icon only the flag changes.
            if (image == null)
                return;

            if (selected) {
                // The old filter is removed before the new tint is applied in both branches.
                UIUtils.unSetDrawableColorFilter(image);
                UIUtils.setDrawableColorFilter(mContext, image, selectedColorRes);
            }
            else {
                UIUtils.unSetDrawableColorFilter(image);
                UIUtils.setDrawableColorFilter(mContext, image, unselectedColorRes);
            }
        }

        @Override
        public String toString() {
            // Locale.US keeps the number formatting the same whatever the device locale is.
            return String.format(Locale.US, "UIPage: position: %d name: %s", position, name);
        }

        public int getContentBackgroundColor() {
            return contentBackgroundColor;
        }

        public int getContentBackgroundDrawableRes() {
            return contentBackgroundDrawableRes;
        }

        public Drawable getIcon() {
            return image;
        }

        public int getIconRes() {
            return imageRes;
        }

        public int getLayout() {
            return layout;
        }

        public String getName() {
            return name;
        }

        public UIPage getPage() {return page;}

        public int getPosition() {
            return position;
        }

        public SpannableString getTitle() {
            return title;
        }

        public Class getType() {
            return clazz;
        }

        public void setContentBackgroundColor(int contentBackgroundColor) {
            this.contentBackgroundColor = contentBackgroundColor;
        }

        public void setContentBackgroundDrawableRes(int contentBackgroundDrawableRes) {
            this.contentBackgroundDrawableRes = contentBackgroundDrawableRes;
        }

        /**
         * Written by the adapter in instantiateItem and cleared in destroyItem.
         */
        public void setPage(UIPage page){this.page = page;}

    }
}
