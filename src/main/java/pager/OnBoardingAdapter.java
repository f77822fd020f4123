/*
 * Feeds a ViewPager one inflated slide per position, pairing TITLES[i] with IMAGES[i] on the same
 * layout. The pager creates pages through instantiateItem, removes them through destroyItem, and
 * matches them to their keys with isViewFromObject.
 */
package pager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.calsanix.centagatecloud.R;

/**
 * The three onboarding pages: push notifications, location, PIN.
 */
public class OnBoardingAdapter extends PagerAdapter {
    /**
     * Both arrays are read at the same position, so they must keep equal length and matching
     * order. getCount uses TITLES alone, so a shorter IMAGES would throw on its last page.
     */
    private static final int[] TITLES = {R.string.onboarding_push_title, R.string.onboarding_location_title, R.string.onboarding_pin_title};
    private static final int[] IMAGES = {R.drawable.onboarding_push, R.drawable.onboarding_location, R.drawable.onboarding_pin};

    private final Context context;

    public OnBoardingAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return TITLES.length;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // instantiateItem returns the page view itself as its key, so an identity comparison is
        // enough.
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View page = LayoutInflater.from(context).inflate(R.layout.layout_onboarding_slide, container, false);
        ((ImageView) page.findViewById(R.id.slide_image)).setImageResource(IMAGES[position]);
        ((TextView) page.findViewById(R.id.slide_title)).setText(TITLES[position]);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The key given back here is that same view, so casting it to View removes the page that
        // was added.
        container.removeView((View) object);
    }
}
