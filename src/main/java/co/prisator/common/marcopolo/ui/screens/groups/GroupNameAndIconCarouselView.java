/*
 * A ViewPager that shows the tile images as a near-endless loop. It reports 1000 pages per image
 * and maps each page back to an image with a modulo. It starts near the middle so the user can
 * swipe far in both directions. The inner adapter also listens to scrolling and resizes the two
 * visible cells between 0.7 and full scale.
 */
package co.prisator.common.marcopolo.ui.screens.groups;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import co.prisator.common.marcopolo.R;

import java.util.Random;

public class GroupNameAndIconCarouselView extends ViewPager {
    private CarouselPagerAdapter _adapter;
    private FragmentActivity _activity;
    private int[] _imageResourceIDs;
    private int _firstPage;

    public GroupNameAndIconCarouselView(Context context) {
        this(context, null);
    }

    public GroupNameAndIconCarouselView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The context must be a FragmentActivity, since its support fragment manager backs the
        // adapter; any other context fails this cast.
        _activity = (FragmentActivity) context;

        _adapter = new CarouselPagerAdapter();
        setAdapter(_adapter);

        addOnPageChangeListener(_adapter);

        // Keeps three pages alive on each side, so the fragments that onPageScrolled looks up
        // usually exist.
        setOffscreenPageLimit(3);

        int pageMargin = this.getResources().getDimensionPixelSize(R.dimen.group_create_carousel_pager_margin);
        setPageMargin(pageMargin);
    }

    void setImages(int[] imageResourceIDs) {
        _imageResourceIDs = imageResourceIDs;

        // Example: 8 images give 8000 pages and a first page of 4000. 4000 % 8 is 0, so it shows
        // image 0; length*500 is always a multiple of length.
        _firstPage = (_imageResourceIDs.length * 1000) / 2;

        _adapter.notifyDataSetChanged();
    }

    void selectRandomImage() {
        // Adds 0 to length-1 to the first page; with 8 images and a draw of 5, page 4005 shows
        // image 5. setImages must have run first.
        setCurrentItem(_firstPage + new Random().nextInt(_imageResourceIDs.length));
    }

    int getSelected() {
        return getCurrentItem() % _imageResourceIDs.length;
    }

    /**
     * Also the page change listener, so it can resize the cells it created.
     */
    private class CarouselPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {
        private float _scale;
        private GroupNameAndIconCarouselCellLayout _cur = null;
        private GroupNameAndIconCarouselCellLayout _next = null;

        public CarouselPagerAdapter() {
            super(_activity.getSupportFragmentManager());
        }

        @Override
        public Fragment getItem(int pos) {
            // The page being shown starts at full size and the others at 0.7, the same end points
            // onPageScrolled moves between. _scale only keeps the most recent value.
            if (pos == getCurrentItem()) {
                _scale = 1f;
            } else {
                _scale = 0.7f;
            }

            int imageIndex = pos % _imageResourceIDs.length;
            return GroupNameAndIconCarouselCell.newInstance(_activity, imageIndex, _scale, _imageResourceIDs);
        }

        @Override
        public int getCount() {
            // Zero pages until setImages supplies images, so the pager creates no cells before
            // then.
            return _imageResourceIDs != null ? _imageResourceIDs.length * 1000 : 0;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // As page position slides away, the offset rises from 0 to 1. At 0.5 both the current
            // and the next cell are drawn at 0.85.
            if (positionOffset >= 0f && positionOffset <= 1f) {
                _cur = getRootView(position);

                if (_cur != null) {
                    _cur.setScaleBoth(1f - 0.30f * positionOffset);
                }

                _next = getRootView(position + 1); // might be null
                if (_next != null) {
                    _next.setScaleBoth(0.7f + 0.30f * positionOffset);
                }
            }
        }

        @Override
        public void onPageSelected(int position) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        /**
         * Rebuilds the tag FragmentPagerAdapter gives its fragments under default item IDs (this
         * pager's ID and the position). A missing fragment or view yields null, and that cell is
         * just not rescaled.
         */
        private GroupNameAndIconCarouselCellLayout getRootView(int position) {
            GroupNameAndIconCarouselCell fragment = (GroupNameAndIconCarouselCell) _activity.getSupportFragmentManager()
                .findFragmentByTag(getFragmentTag(position));

            return fragment != null ? fragment.getLayoutRoot() : null;
        }

        private String getFragmentTag(int position) {
            return "android:switcher:" + getId() + ":" + position;
        }
    }
}
