/*
 * Row of small views that follows a ViewPager's pages and animates the one for the current page.
 * setViewPager builds the views from the adapter's page count, registers this view as the pager's
 * page-change listener and marks the current page. After that, onPageSelected swaps backgrounds
 * and plays the shared selected and unselected animators. Sizes, margin, drawables and animators
 * come from XML attributes read once in init, with 5dp and built-in resources as defaults. A
 * listener passed to setOnPageChangeListener receives every pager callback, forwarded unchanged.
 */
package flar2.hbmwidget.utils;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;

import flar2.hbmwidget.R;

public class CircleIndicator extends LinearLayout implements ViewPager.OnPageChangeListener {

    private ViewPager viewPager;
    private int itemCount;
    /**
     * Width, height and side margin of each indicator in pixels; applyAnimation uses them for
     * every view it adds.
     */
    private int itemWidth = -1;
    private int itemHeight = -1;
    private int margin = -1;
    private int selectedAnimatorRes = R.animator.scale_with_alpha;
    /**
     * -1 means no separate deselect animator, so init plays the selected animator in reverse
     * instead.
     */
    private int unselectedAnimatorRes = -1;
    private int selectedDrawable = R.drawable.white_radius;
    private int unselectedDrawable = R.drawable.white_radius;
    /**
     * Index of the child that shows the selected drawable; onPageSelected resets that child before
     * it highlights the new one.
     */
    private int selectedPosition = 0;
    /**
     * One animator of each kind is shared by all indicators and retargeted to whichever view is
     * changing.
     */
    private Animator selectedAnimator;
    private Animator unselectedAnimator;
    /**
     * Optional listener that receives each pager callback forwarded from this view, which is what
     * the pager itself calls.
     */
    private ViewPager.OnPageChangeListener pageChangeListener;

    public CircleIndicator(Context context) {
        super(context);
        init(context, null);
    }

    public CircleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * Appends one indicator view with the given background, sized and spaced from the fields, then
     * points the shared animator at it and starts it. A running animation is ended first, so it
     * jumps to its end state on its old target before the target changes.
     */
    private void applyAnimation(int resID, Animator animator) {
        try {
            if (animator.isRunning()) {
                animator.end();
            }
            View indicator = new View(getContext());
            indicator.setBackgroundResource(resID);
            addView(indicator, itemWidth, itemHeight);
            LayoutParams params = (LayoutParams) indicator.getLayoutParams();
            params.leftMargin = margin;
            params.rightMargin = margin;
            indicator.setLayoutParams(params);
            animator.setTarget(indicator);
            animator.start();
        } catch (NullPointerException ignored) {
        }
    }

    /**
     * Attributes are read before any animator is loaded, because readAttributes decides which
     * animator resources are loaded.
     */
    private void init(Context context, AttributeSet attrs) {
        try {

            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER);

            readAttributes(context, attrs);

            selectedAnimator = AnimatorInflater.loadAnimator(context, selectedAnimatorRes);

            // With no reverse animator given, a second copy of the selected animator is loaded and
            // driven by ReverseInterpolator, so deselecting plays the same effect backwards.
            if (unselectedAnimatorRes == -1) {
                unselectedAnimator = AnimatorInflater.loadAnimator(context, selectedAnimatorRes);
                unselectedAnimator.setInterpolator(new ReverseInterpolator());
            } else {
                unselectedAnimator = AnimatorInflater.loadAnimator(context, unselectedAnimatorRes);
            }

        } catch (NullPointerException ignored) {
        }
    }

    /**
     * Rebuilds all children from the adapter's page count. With 4 pages it adds one selected view,
     * and the loop adds two unselected ones, three in all, so the last page has no view;
     * onPageSelected skips that same last position. With 1 or 2 pages only the selected view is
     * added, and with 0 pages none.
     */
    private void createIndicators(ViewPager viewpager) {
        try {
            // Clearing first keeps repeated setViewPager calls from stacking new views on top of
            // old ones.
            removeAllViews();

            itemCount = viewpager.getAdapter().getCount();
            if (itemCount > 0) {
                applyAnimation(selectedDrawable, selectedAnimator);
                for (int i = 1; i < itemCount - 1; i++) {
                    applyAnimation(unselectedDrawable, unselectedAnimator);
                }
            }
        } catch (NullPointerException ignored) {
        }
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        try {
            if (attrs != null) {
                TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CircleIndicator);

                // -1 marks a size that was not set.
                itemWidth = ta.getDimensionPixelSize(R.styleable.CircleIndicator_ci_width, -1);
                itemHeight = ta.getDimensionPixelSize(R.styleable.CircleIndicator_ci_height, -1);

                margin = ta.getDimensionPixelSize(R.styleable.CircleIndicator_ci_margin, -1);

                selectedAnimatorRes = ta.getResourceId(R.styleable.CircleIndicator_ci_animator, R.animator.scale_with_alpha);
                unselectedAnimatorRes = ta.getResourceId(R.styleable.CircleIndicator_ci_animator_reverse, -1);

                selectedDrawable = ta.getResourceId(R.styleable.CircleIndicator_ci_drawable, R.drawable.white_radius);
                // The unselected drawable falls back to the selected one read just above, so both
                // states can share one shape and differ only by animation.
                unselectedDrawable = ta.getResourceId(R.styleable.CircleIndicator_ci_drawable_unselected, selectedDrawable);

                ta.recycle();
            }

            // Unset sizes become 5dp, also when attrs is null, since the fields then still hold
            // -1.
            itemWidth = itemWidth == -1 ? dpToPx(5) : itemWidth;
            itemHeight = itemHeight == -1 ? dpToPx(5) : itemHeight;
            margin = margin == -1 ? dpToPx(5) : margin;
        } catch (NullPointerException ignored) {
        }
    }

    /**
     * Adds 0.5 before truncating, which rounds to the nearest pixel: 5dp at density 2.75 is 13.75
     * + 0.5 = 14.25, giving 14.
     */
    public int dpToPx(float value) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (value * density + 0.5f);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        try {
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrollStateChanged(state);
            }
        } catch (NullPointerException ignored) {
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        try {
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

        } catch (NullPointerException ignored) {
        }
    }

    /**
     * Forwards the callback first, then moves the highlight from the child at selectedPosition to
     * the child at position. Both shared animators are ended before retargeting, so a quick page
     * change leaves no half-played animation. When setViewPager calls this, both indices are
     * equal, so the current view is switched to unselected and then straight back to selected.
     */
    @Override
    public void onPageSelected(int position) {
        try {
            if (pageChangeListener != null) {
                pageChangeListener.onPageSelected(position);
            }
            if (unselectedAnimator.isRunning()) {
                unselectedAnimator.end();
            }
            if (selectedAnimator.isRunning()) {
                selectedAnimator.end();
            }
            View currentIndicator = getChildAt(selectedPosition);
            currentIndicator.setBackgroundResource(unselectedDrawable);
            unselectedAnimator.setTarget(currentIndicator);
            unselectedAnimator.start();
            // The last page has no indicator view (see createIndicators), so for it only the old
            // view is deselected.
            if (position < itemCount-1){
                View selectedIndicator = getChildAt(position);
                selectedIndicator.setBackgroundResource(selectedDrawable);
                selectedAnimator.setTarget(selectedIndicator);
                selectedAnimator.start();
            }
            selectedPosition = position;
        } catch (NullPointerException ignored) {
        }
    }

    /**
     * Order matters: the current item is read before the views are built, this view is registered
     * on the pager, and only then is onPageSelected called to highlight the current page. The
     * pager's adapter must already be set, since createIndicators reads its count.
     */
    public void setViewPager(ViewPager viewpager) {
        try {
            this.viewPager = viewpager;

            selectedPosition = this.viewPager.getCurrentItem();
            createIndicators(viewpager);
            this.viewPager.setOnPageChangeListener(this);
            onPageSelected(selectedPosition);
        } catch (NullPointerException ignored) {
        }
    }

    /**
     * Must come after setViewPager; the listener gets callbacks through this view, which registers
     * itself on the pager again.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        try {
            if (viewPager == null) {
                throw new NullPointerException("can not find Viewpager , setViewPager first");
            }
            this.pageChangeListener = listener;
            this.viewPager.setOnPageChangeListener(this);
        } catch (NullPointerException ignored) {
        }
    }

    /**
     * Maps progress t to |1 - t|, so 0 gives 1, 0.25 gives 0.75 and 1 gives 0, which plays an
     * animator backwards.
     */
    private class ReverseInterpolator implements Interpolator {
        @Override
        public float getInterpolation(float value) {
            return Math.abs(1.0f - value);
        }
    }
}
