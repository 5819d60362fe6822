/*
 * Reuses FreeServerAdapter's row binding and click handling, changing only which nested city list
 * each row gets and leaving every row unmarked.
 */
package com.velvotor.matrixvpn.Change_Server_Feature.Free_Servers_Feature;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import com.mukesh.countrypicker.Country;
import com.mukesh.countrypicker.Country_Flag_Picker;
import com.velvotor.matrixvpn.Change_Server_Feature.Premium_Feature.ParentServerViewHolder;
import com.velvotor.matrixvpn.models.Parent_Server_Adapter;

import java.util.ArrayList;

/**
 * Free twin of PremiumServerAdapter: the same country rows as FreeServerAdapter, without the
 * current-server highlight, each nesting a FreeServerAdapter2.
 */
public class ParentServerAdapter extends FreeServerAdapter {

    /**
     * The null selected server is never read, because both methods of the parent that use it are
     * overridden here.
     */
    public ParentServerAdapter(Context context, ArrayList<Parent_Server_Adapter> parentServers, Country_Flag_Picker flagPicker) {
        super(context, parentServers, flagPicker, null);
    }

    @Override
    RecyclerView.Adapter<?> cityAdapter(Parent_Server_Adapter parentServer, Country countryFlag) {
        return new FreeServerAdapter2(context, parentServer.citiesList, parentServer.getCountry(), countryFlag);
    }

    /**
     * Left empty so that no row is marked: every row keeps the colors its layout gives it.
     */
    @Override
    void highlightCurrent(ParentServerViewHolder holder, Parent_Server_Adapter parentServer) {
    }
}
