/*
 * Supplies a ViewPager with three centered text slides built in code, one per string resource.
 * Each slide is added to the container when the pager asks for it and removed again when the pager
 * releases it.
 */
package com.velvotor.matrixvpn.Change_Server_Feature.Premium_Feature;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.velvotor.matrixvpn.R;

/**
 * The slides of PremiumDialog's ViewPager: one line of text per page.
 */
public class PremiumPagerAdapter extends PagerAdapter {
    private static final int[] SLIDES = {R.string.premium_slide_servers, R.string.premium_slide_no_ads, R.string.premium_slide_trial};

    private final Activity activity;

    public PremiumPagerAdapter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public int getCount() {
        // The page count follows the array, so adding a string resource there adds a page.
        return SLIDES.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        TextView slide = new TextView(activity);
        slide.setText(SLIDES[position]);
        slide.setGravity(Gravity.CENTER);
        slide.setTextSize(18);
        slide.setTextColor(activity.getResources().getColor(R.color.text_dark));
        container.addView(slide);
        return slide;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the view itself as the page key, so an identity check is enough
        // to match them.
        return view == object;
    }
}
