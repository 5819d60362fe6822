package com.velvotor.matrixvpn.Change_Server_Feature.Premium_Feature;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velvotor.matrixvpn.R;

/**
 * Holds the same row views and ids as CityChildViewHolder. The inflated
 * layout must supply each id with a matching view type, or the cast throws.
 */
class SpareCityChildHolder extends RecyclerView.ViewHolder {

    public TextView cityNameView;
    public TextView usageView;
    public TextView latencyView;
    ImageView flagView;
    RadioButton selectRadio;
    LinearLayout itemLayout;

    /**
     * Views are looked up once here so that binding does not search the tree again.
     */
    SpareCityChildHolder(View itemView) {

        super(itemView);

        cityNameView = itemView.findViewById(R.id.child_countryName);
        usageView = itemView.findViewById(R.id.child_usage);
        latencyView = itemView.findViewById(R.id.child_latency);
        flagView = itemView.findViewById(R.id.child_countryImage);
        selectRadio = itemView.findViewById(R.id.child_radioBtn);
        itemLayout = itemView.findViewById(R.id.parent_items);
    }


}
