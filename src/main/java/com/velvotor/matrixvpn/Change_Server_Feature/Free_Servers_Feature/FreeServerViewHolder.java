package com.velvotor.matrixvpn.Change_Server_Feature.Free_Servers_Feature;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velvotor.matrixvpn.R;

/**
 * Holds the views of one row inflated from child_city_item_. Each id must exist in that layout, or
 * the field is null and binding fails.
 */
class FreeServerViewHolder extends RecyclerView.ViewHolder {
    public TextView cityNameView;
    ImageView flagImageView;
    LinearLayout itemLayout;
    public TextView latencyView;
    RadioButton selectRadioButton;
    public TextView usageView;

    FreeServerViewHolder(View itemView) {
        super(itemView);
        this.cityNameView = (TextView) itemView.findViewById(R.id.child_countryName);
        this.usageView = (TextView) itemView.findViewById(R.id.child_usage);
        this.latencyView = (TextView) itemView.findViewById(R.id.child_latency);
        this.flagImageView = (ImageView) itemView.findViewById(R.id.child_countryImage);
        this.selectRadioButton = (RadioButton) itemView.findViewById(R.id.child_radioBtn);
        this.itemLayout = (LinearLayout) itemView.findViewById(R.id.parent_items);
    }
}
