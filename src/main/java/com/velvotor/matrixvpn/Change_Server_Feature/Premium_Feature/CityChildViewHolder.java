/*
 * Caches the views of one city row so the adapter can bind text, flag and click handlers without
 * repeated lookups. Each field is found by id in the inflated row, and findViewById leaves a field
 * null when the row has no view with that id.
 */
package com.velvotor.matrixvpn.Change_Server_Feature.Premium_Feature;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velvotor.matrixvpn.R;

class CityChildViewHolder extends RecyclerView.ViewHolder {

    public TextView cityNameView;
    public TextView usageView;
    public TextView latencyView;
    ImageView flagView;
    RadioButton selectRadio;
    LinearLayout itemLayout;

    CityChildViewHolder(View itemView) {

        super(itemView);

        cityNameView = itemView.findViewById(R.id.child_countryName);
        usageView = itemView.findViewById(R.id.child_usage);
        latencyView = itemView.findViewById(R.id.child_latency);
        flagView = itemView.findViewById(R.id.child_countryImage);
        selectRadio = itemView.findViewById(R.id.child_radioBtn);
        // The whole-row container: the adapter puts the row click here, separate from the click on
        // selectRadio.
        itemLayout = itemView.findViewById(R.id.parent_items);
    }
}
