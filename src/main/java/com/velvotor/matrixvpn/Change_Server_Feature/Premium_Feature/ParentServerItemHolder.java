/*
 * Binds one country row and lets its toggle icon open or close the nested city list with a 200 ms
 * height animation. onClick picks expand or collapse from the list's current visibility. Each of
 * those also rotates the icon, so the icon's orientation tracks whether the list is open.
 */
package com.velvotor.matrixvpn.Change_Server_Feature.Premium_Feature;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velvotor.matrixvpn.R;

class ParentServerItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public TextView countryNameView, latencyText, usageText;
    RadioButton radioButton;
    ImageView countryImage;
    LinearLayout parentItems;
    ImageView toggleIcon;
    RecyclerView citiesList;

    ParentServerItemHolder(View itemView) {
        super(itemView);
        this.countryNameView = itemView.findViewById(R.id.countryName);
        this.radioButton = itemView.findViewById(R.id.radioBtn);
        this.parentItems = itemView.findViewById(R.id.parent_items);
        this.countryImage = itemView.findViewById(R.id.countryImage);
        this.citiesList = itemView.findViewById(R.id.cities_list_recyclerView);
        this.toggleIcon = itemView.findViewById(R.id.toggleIcon);
        this.latencyText = itemView.findViewById(R.id.latency);
        this.usageText = itemView.findViewById(R.id.usage);
        // Only the toggle icon is wired here; the radio button and other views get their listeners
        // from whatever binds the row.
        this.toggleIcon.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.toggleIcon) {
            if (this.citiesList.getVisibility() == View.VISIBLE) {
                collapse(citiesList);
            } else {
                expand(citiesList);
            }
        }
    }

    /**
     * Measures at the parent's exact width with unbounded height, so a GONE list still reports the
     * full height of all its rows. The height is then zeroed before the list is made visible, so
     * it appears without a jump. Each frame writes the animated value into the layout height;
     * afterwards the list keeps that fixed pixel height.
     */
    public void expand(final View v) {
        toggleIcon.setRotation(180);
        v.measure(View.MeasureSpec.makeMeasureSpec(((View) v.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targetHeight = v.getMeasuredHeight();
        v.getLayoutParams().height = 0;
        v.setVisibility(View.VISIBLE);
        ValueAnimator animator = ValueAnimator.ofInt(targetHeight);
        animator.addUpdateListener(animation -> {
            v.getLayoutParams().height = (int) animation.getAnimatedValue();
            v.requestLayout();
        });
        animator.setInterpolator(new DecelerateInterpolator());
        animator.setDuration(200);
        animator.start();
    }

    /**
     * Shrinks from the last measured height to zero and only then sets GONE, which is what turns
     * onClick's next choice back to expand; a click made mid-collapse still sees VISIBLE.
     */
    public void collapse(final View v) {
        toggleIcon.setRotation(0);
        final int initialHeight = v.getMeasuredHeight();
        ValueAnimator animator = ValueAnimator.ofInt(initialHeight, 0);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(valueAnimator -> {
            v.getLayoutParams().height = (int) valueAnimator.getAnimatedValue();
            v.requestLayout();
            if ((int) valueAnimator.getAnimatedValue() == 0) {
                v.setVisibility(View.GONE);
            }
        });

        // Start the animation
        animator.setInterpolator(new AccelerateInterpolator());
        animator.setDuration(200);
        animator.start();
    }
}
