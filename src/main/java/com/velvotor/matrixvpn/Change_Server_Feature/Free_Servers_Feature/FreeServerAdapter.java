/*
 * Binds a list of country groups to rows that each nest their own list of cities, and turns a tap
 * on a country into a connection request. For each row it sorts the cities by usage, shows the
 * least-used city's latency and load, sets the flag, and calls highlightCurrent to mark the
 * current server's row. onCountryClick builds a server record from the group and stores it through
 * ServerCache; once a network check passes, it finishes the hosting activity and broadcasts the
 * request that the saved tab name selects. cityAdapter and highlightCurrent are the two hooks a
 * subclass overrides to change the nested list and the marking.
 */
package com.velvotor.matrixvpn.Change_Server_Feature.Free_Servers_Feature;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mukesh.countrypicker.Country;
import com.mukesh.countrypicker.Country_Flag_Picker;
import com.velvotor.matrixvpn.Ads_Module.AdConfig;
import com.velvotor.matrixvpn.Change_Server_Feature.Premium_Feature.ParentServerViewHolder;
import com.velvotor.matrixvpn.Change_Server_Feature.Premium_Feature.ServerListAdapter;
import com.velvotor.matrixvpn.R;
import com.velvotor.matrixvpn.Rate_Us_Feature.VpnProfileControlActivity;
import com.velvotor.matrixvpn.Vpn_Fragments.Home_Screen;
import com.velvotor.matrixvpn.models.Cities_Server_List_Pojo_Free;
import com.velvotor.matrixvpn.models.Parent_Server_Adapter;
import com.velvotor.matrixvpn.models.Response_Pojo;
import com.velvotor.servers.ServerCache;

import java.util.ArrayList;
import java.util.Collections;

import org.matrixvpn.strongswan.logic.CharonVpnService;

/**
 * Free twin of ServerListAdapter: one parent_server_item row per country, its cities in a nested
 * FreeServersAdapter, and the row of the current server highlighted. Picking a country saves its
 * server as the best free server and sends the same broadcasts as the free city rows.
 */
public class FreeServerAdapter extends RecyclerView.Adapter<ParentServerViewHolder> {
    Context context;
    ArrayList<Parent_Server_Adapter> parentServers;
    Country_Flag_Picker flagPicker;
    Response_Pojo selectedServer;
    SharedPreferences prefs;
    /**
     * Read once in the constructor; it stays empty without a context, and an empty value makes
     * highlightCurrent keep the city's own figures.
     */
    String connectValue = "";
    /**
     * Read again from preferences on every click, so a tab change between two clicks is picked up.
     */
    String tabName;

    public FreeServerAdapter(Context context, ArrayList<Parent_Server_Adapter> parentServers, Country_Flag_Picker flagPicker, Response_Pojo selectedServer) {
        this.context = context;
        this.parentServers = parentServers;
        this.flagPicker = flagPicker;
        this.selectedServer = selectedServer;
        if (context != null) {
            prefs = context.getSharedPreferences("DATA", Context.MODE_PRIVATE);
            connectValue = prefs.getString("Connect_value_from_api", "");
        }
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    /** The nested list of one country's cities. */
    RecyclerView.Adapter<?> cityAdapter(Parent_Server_Adapter parentServer, Country countryFlag) {
        return new FreeServersAdapter(context, parentServer.citiesList, parentServer.getCountry(), selectedServer, countryFlag);
    }

    @Override
    public ParentServerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.parent_server_item, parent, false);
        return new ParentServerViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ParentServerViewHolder holder, int position) {
        Parent_Server_Adapter parentServer = parentServers.get(position);
        // Free_servers may build this adapter before its picker exists; it replaces it at once.
        Country countryFlag = flagPicker != null ? flagPicker.findCountry(parentServer.getCountry()) : null;
        // Least-used city first: it gives the row its latency and usage.
        Collections.sort(parentServer.citiesList, (lhs, rhs) -> lhs.getUsage() - rhs.getUsage());
        // Each bind gives the row a fresh layout manager and nested adapter; nested scrolling is
        // turned off so that only the outer list scrolls.
        holder.citiesList.setLayoutManager(new LinearLayoutManager(context));
        ViewCompat.setNestedScrollingEnabled(holder.citiesList, false);
        holder.citiesList.setAdapter(cityAdapter(parentServer, countryFlag));
        // Example: a country with four cities is labelled with its name followed by "(4)".
        holder.countryNameView.setText(parentServer.getCountryName() + " (" + parentServer.citiesList.size() + ")");

        // Needs at least one city per country, because get(0) throws on an empty list.
        Cities_Server_List_Pojo_Free leastUsed = parentServer.citiesList.get(0);
        String latency = leastUsed.getLatency();
        // A missing or empty latency is shown as the fixed text 1000 ms.
        holder.latencyText.setText(latency == null || latency.isEmpty() ? "1000 ms" : latency);
        holder.usageText.setText(leastUsed.getUsage() + "%");
        if (countryFlag != null) {
            // The flag is decoded at 50 by 50 through ServerListAdapter's helper; with no picker
            // or no matching country, the image keeps whatever the layout gives it.
            holder.countryImage.setImageBitmap(ServerListAdapter.decodeSampledBitmap(context.getResources(), countryFlag.getFlagResourceId(), 50, 50));
        }
        highlightCurrent(holder, parentServer);

        // The listener captures this holder, so a failed network check can uncheck this row's own
        // radio button.
        holder.radioButton.setOnClickListener(v -> onCountryClick(parentServer, holder));
    }

    /**
     * Marks the row holding the cached best server, or else the server the screen was opened
     * with, matched by IP as FreeServersAdapter marks its city. With connect value "1" or "2" the
     * row shows the best server's own latency and load.
     */
    void highlightCurrent(ParentServerViewHolder holder, Parent_Server_Adapter parentServer) {
        // Cities are matched by IP only, and the first match returns, so each row is styled at
        // most once.
        Response_Pojo bestServer = ServerCache.getBestServer();
        for (Cities_Server_List_Pojo_Free city : parentServer.citiesList) {
            if (isServerOf(bestServer, city) || isServerOf(selectedServer, city)) {
                // Example: with connect value "1" and a best server whose latency is "45 ms", the
                // row shows that latency and the server's load in place of the city's; a latency
                // of null or the text "null" keeps the city's figures.
                if ((connectValue.equals("1") || connectValue.equals("2")) && bestServer != null
                        && bestServer.getLatency_value() != null && !bestServer.getLatency_value().equals("null")) {
                    holder.latencyText.setText(bestServer.getLatency_value());
                    holder.usageText.setText(bestServer.getLoad() + "%");
                }
                // A one-state color list for the enabled state tints the radio button and the
                // three text views green, while the button's background is wrapped and tinted
                // gray.
                ColorStateList green = new ColorStateList(new int[][]{new int[]{android.R.attr.state_enabled}},
                        new int[]{context.getResources().getColor(R.color.colorgreen)});
                Drawable background = DrawableCompat.wrap(holder.radioButton.getBackground());
                DrawableCompat.setTint(background, context.getResources().getColor(R.color.gray_mid));
                holder.radioButton.setBackground(background);
                holder.radioButton.setButtonTintList(green);
                holder.radioButton.setChecked(true);
                holder.countryNameView.setTextColor(green);
                holder.latencyText.setTextColor(green);
                holder.usageText.setTextColor(green);
                holder.toggleIcon.setColorFilter(ContextCompat.getColor(context, R.color.colorgreen), PorterDuff.Mode.SRC_IN);
                return;
            }
        }
    }

    /**
     * Returns false when either side has no IP, so a server without an IP never matches any city.
     */
    private static boolean isServerOf(Response_Pojo server, Cities_Server_List_Pojo_Free city) {
        return server != null && server.getServer_ip() != null && city.getServer_ip() != null
                && server.getServer_ip().equals(city.getServer_ip());
    }

    /**
     * Saves the country's server as the best free server, then closes the screen and asks for a
     * connection by the saved "tab_name", as the free city rows do: udp and tcp send
     * "custom-message", ikev2 "custom-messages", anything else "custom-messages_server_ovpn".
     */
    void onCountryClick(Parent_Server_Adapter parentServer, ParentServerViewHolder holder) {
        // The count goes up before the null check, so even a tap that then does nothing is
        // counted; the new value is saved under Counter_Value.
        AdConfig.clickCounter++;
        // A group with no IP or no country code has nothing to connect to.
        if (parentServer.getServerIp() == null || parentServer.getCountry() == null) {
            return;
        }
        prefs = context.getSharedPreferences("DATA", Context.MODE_PRIVATE);
        tabName = prefs.getString("tab_name", "");
        prefs.edit().putInt("Counter_Value", AdConfig.clickCounter).apply();

        // Built only from the group's own fields and saved under bestServerKey before the network
        // check, so it stays saved even when no request is sent.
        Response_Pojo server = new Response_Pojo();
        server.setCountry(parentServer.getCountry());
        server.setLatency_value(parentServer.getLatency());
        server.setServer_ip(parentServer.getServerIp());
        server.setCountry_name(parentServer.getCountryName());
        server.setCity(parentServer.getSelectedCity());
        server.setLoad(parentServer.getUsage());
        Home_Screen.isVpnEnabled = false;
        ServerCache.saveObject(ServerCache.bestServerKey, server);

        boolean openVpnTab = tabName.equals("udp_connection") || tabName.equals("tcp_connection");
        // Without a network the tap is undone: a message whose wording depends on the tab, the
        // radio button unchecked, and no broadcast sent.
        if (!ServerListAdapter.isNetworkAvailable(context)) {
            Toast.makeText(context, openVpnTab ? "Internet Is Required..!!" : "No Internet Available", Toast.LENGTH_SHORT).show();
            holder.radioButton.setChecked(false);
            return;
        }
        Intent request;
        // Example: tab_name "tcp_connection" sends custom-message with protocol tcp,
        // "ikev2_connected" sends custom-messages with ikev2, and an empty tab_name falls to the
        // last branch with protocol auto.
        if (openVpnTab) {
            request = new Intent("custom-message").putExtra("ValueId", parentServer.getCountry())
                    .putExtra("protocol_value", tabName.equals("udp_connection") ? "udp" : "tcp");
        } else if (tabName.equals("ikev2_connected")) {
            request = new Intent("custom-messages").putExtra("ValueId2", parentServer.getCountry())
                    .putExtra("protocol_value2", "ikev2");
        } else {
            request = new Intent("custom-messages_server_ovpn").putExtra("ValueId_ovpn", parentServer.getCountry())
                    .putExtra("protocol_value_vpn", "auto");
        }
        // Only on the two non-OpenVPN routes is a ready IKEv2 connection sent DISCONNECT, and only
        // while the service instance exists.
        boolean ikev2Up = !openVpnTab && VpnProfileControlActivity.isVpnConnectionReady();
        if (ikev2Up && VpnProfileControlActivity.vpnService != null) {
            context.startService(new Intent(context, CharonVpnService.class)
                    .setAction("org.matrixvpn.strongswan.CharonVpnService.DISCONNECT"));
        }
        // The cast requires an Activity as the context; the activity is finished before the
        // broadcast goes out.
        Runnable send = () -> {
            ((Activity) context).finish();
            LocalBroadcastManager.getInstance(context).sendBroadcast(request);
        };
        // The auto route gives a running IKEv2 connection a second to go down first.
        if (ikev2Up && !tabName.equals("ikev2_connected")) {
            // The no-argument Handler uses the looper of the calling thread, which for a click is
            // the UI thread.
            new Handler().postDelayed(send, 1000);
        } else {
            send.run();
        }
    }

    @Override
    public int getItemCount() {
        return parentServers.size();
    }

    @Override
    public long getItemId(int position) {
        // Row ids are positions, so an id changes whenever its row moves.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // One view type per row, as in the premium twins: a highlighted holder is never reused.
        return position;
    }
}
