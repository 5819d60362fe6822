/*
 * Holds the six views of one free-server row, looked up once by id from the inflated
 * child_city_item_ layout. FreeServerAdapter2.bindItem then fills the text and flag views and
 * attaches tap handlers to the radio button and the row layout without searching the view tree
 * again.
 */
package com.velvotor.matrixvpn.Change_Server_Feature.Free_Servers_Feature;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velvotor.matrixvpn.R;

class FreeServerViewHolder extends RecyclerView.ViewHolder {
    public TextView cityNameView;
    ImageView flagImageView;
    LinearLayout itemLayout;
    public TextView latencyView;
    RadioButton selectRadioButton;
    public TextView usageView;

    /**
     * bindItem uses all six fields, so the inflated layout must contain every one of these ids.
     */
    FreeServerViewHolder(View itemView) {
        super(itemView);
        this.cityNameView = itemView.findViewById(R.id.child_countryName);
        this.usageView = itemView.findViewById(R.id.child_usage);
        this.latencyView = itemView.findViewById(R.id.child_latency);
        this.flagImageView = itemView.findViewById(R.id.child_countryImage);
        this.selectRadioButton = itemView.findViewById(R.id.child_radioBtn);
        this.itemLayout = itemView.findViewById(R.id.parent_items);
    }
}
