/*
 * Fills a list of free city servers and, when one is tapped, stores it as the cached best server
 * and passes a connect request to the rest of the app. bindCityHolder labels each row and shows
 * its latency, using a fallback when none is given. It checks and colours the row whose IP matches
 * the cached best server, or failing that the server the screen was opened with. Both click
 * handlers bump and persist the shared AdConfig.clickCount, read "tab_name" from the "DATA"
 * preferences to pick a protocol branch, and save the row under ServerCache.bestServerKey. They
 * then finish the hosting screen and send a local broadcast whose action and extras depend on that
 * branch. The context is cast to Activity for finish(), so it must be one.
 */
package com.velvotor.matrixvpn.Change_Server_Feature.Free_Servers_Feature;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velvotor.matrixvpn.Ads_Module.AdConfig;
import com.velvotor.matrixvpn.R;
import com.velvotor.matrixvpn.Rate_Us_Feature.VpnProfileControlActivity;
import com.velvotor.matrixvpn.Vpn_Fragments.Home_Screen;
import com.velvotor.matrixvpn.models.Cities_Server_List_Pojo_Free;
import com.velvotor.matrixvpn.models.Response_Pojo;
import com.velvotor.servers.ServerCache;

import java.util.ArrayList;

import org.matrixvpn.strongswan.logic.CharonVpnService;

public class FreeServersAdapter extends RecyclerView.Adapter {
    public Context context;
    public ArrayList<Cities_Server_List_Pojo_Free> cities;
    /**
     * Scratch field overwritten by every bind and every click, so it only reflects the last row
     * touched.
     */
    String selectedServerIp;
    String selectedCountry;
    String selectedId;
    /**
     * Server the list was opened with; a fallback for the highlight when the cached best server's
     * IP differs from a row's IP.
     */
    Response_Pojo currentServer;
    /**
     * One country picker shared by all rows, so every row shows the same flag.
     */
    com.mukesh.countrypicker.Country countryPicker;
    /**
     * Left null when the constructor gets a null context; each click assigns it again from the
     * same "DATA" file.
     */
    SharedPreferences prefs;
    String savedCountry;
    /**
     * Filled from "tab_name" on each click; the "" default sends a click to the last, auto-style
     * branch.
     */
    String tabName;

    public FreeServersAdapter(Context context, ArrayList<Cities_Server_List_Pojo_Free> cities, String selectedId, Response_Pojo currentServer, com.mukesh.countrypicker.Country countryPicker) {
        this.context = context;
        this.cities = cities;
        this.selectedId = selectedId;
        this.currentServer = currentServer;
        this.countryPicker = countryPicker;
        // With a null context no preferences are read here and savedCountry stays null.
        if (this.context != null) {
            this.prefs = this.context.getSharedPreferences("DATA", Context.MODE_PRIVATE);
            savedCountry = prefs.getString("country", null);
        }

    }

    /**
     * Inflates with attachToRoot false because RecyclerView adds the row to the parent itself.
     */
    public FreeServerViewHolderAlt newCityHolder(ViewGroup parent, int viewType) {
        View view =
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.child_city_item_, parent, false);
        return new FreeServerViewHolderAlt(view);
    }

    /**
     * Sets text, latency, highlight and flag for one row, then wires both tap targets; the
     * highlight and flag are only set when the row has a server IP.
     */
    public void bindCityHolder(FreeServerViewHolderAlt holder, int position) {
        final Cities_Server_List_Pojo_Free free = cities.get(position);
        // The label is the city plus a 1-based index, so "Berlin" at position 2 shows as
        // "Berlin_3".
        holder.cityNameView.setText(free.getCity() + "_" + (position + 1));
        // Usage is shown raw with a percent sign, so "45" becomes "45%".
        holder.usageView.setText(free.getUsage() + "%");

        selectedServerIp = free.getServer_ip();
        if (selectedServerIp != null) {
            // Single-state list that maps the enabled state to green; it is applied to all three
            // text views of a highlighted row.
            ColorStateList list = new ColorStateList(
                    new int[][]{
                            new int[]{android.R.attr.state_enabled} // enabled
                    },
                    new int[]{

                            context.getResources().getColor(R.color.colorgreen) // enabled
                    }
            );

            String latency_value = free.getLatency();
            // A null or empty latency shows the fixed "1000 ms"; any other value is shown as
            // given, with no unit added.
            if (latency_value != null && !latency_value.equals("") && !latency_value.isEmpty()) {
                holder.latencyView.setText("" + latency_value);
            } else {
                holder.latencyView.setText("1000 ms");
            }


            // If the cache holds no best server, or one without an IP, no row is highlighted, and
            // the currentServer fallback below is not tried either.
            if (ServerCache.getBestServer() != null
                    && ServerCache.getBestServer().getServer_ip() != null) {
                // The row counts as selected when the best server's IP is this row's IP.
                if (ServerCache.getBestServer().getServer_ip().equals(free.getServer_ip())) {

                    // The radio button background is wrapped before tinting so the gray_mid tint
                    // applies to this button's drawable.
                    Drawable d = DrawableCompat.wrap(holder.selectRadioButton.getBackground());
                    DrawableCompat.setTint(d, context.getResources().getColor(R.color.gray_mid));
                    holder.selectRadioButton.setBackground(d);
                    holder.selectRadioButton.setChecked(true);
                    holder.cityNameView.setTextColor(list);
                    holder.latencyView.setTextColor(list);
                    holder.usageView.setTextColor(list);
                } else {
                    // Second chance at a highlight: the server the screen was opened with, matched
                    // by the same IP rule.
                    if (currentServer != null && currentServer
                            .getServer_ip()
                            .equals(free.getServer_ip())) {
                        // Same styling as the best-server match: gray tint, checked radio button
                        // and green text.
                        Drawable d = DrawableCompat.wrap(holder.selectRadioButton.getBackground());
                        DrawableCompat.setTint(d, context.getResources().getColor(R.color.gray_mid));
                        holder.selectRadioButton.setBackground(d);
                        holder.selectRadioButton.setChecked(true);
                        holder.cityNameView.setTextColor(list);
                        holder.latencyView.setTextColor(list);
                        holder.usageView.setTextColor(list);
                    }
                }
            }


            // Only the picker's flag resource is used, whatever country the row holds.
            if (countryPicker != null) {
                holder.flagImageView.setImageResource(countryPicker.getFlagResourceId());
            }
        }


        // The radio button and the whole row get separate handlers with the same body, so a tap on
        // either gives the same result.
        holder.selectRadioButton.setOnClickListener(view -> onCityClick(free, holder, view));
        holder.itemLayout.setOnClickListener(view -> onCityAltClick(free, holder, view));
    }

    /**
     * Saves the tapped row as the best server, then routes by the stored tab name. UDP and TCP
     * broadcast "custom-message" with ValueId and protocol_value. IKEv2 broadcasts
     * "custom-messages" with ValueId2 and protocol_value2. Every other value broadcasts
     * "custom-messages_server_ovpn" with ValueId_ovpn and protocol_value_vpn set to "auto".
     */
    private void onCityClick(Cities_Server_List_Pojo_Free free, FreeServerViewHolderAlt holder, View view) {
        // The counter is raised before the null check, so a rejected tap still counts in memory
        // but is only written to preferences by a later tap that passes.
        AdConfig.clickCount=AdConfig.clickCount+1;
        selectedServerIp = free.getServer_ip();
        selectedCountry = free.getCountry();
        // A row without an IP or a country does nothing more: no preferences, no cache write, no
        // navigation.
        if (selectedServerIp == null || selectedCountry == null) {

            return;
        }

        prefs = context.getSharedPreferences("DATA", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            // Read on every click, so the branch follows whatever tab name was last stored, not
            // the one current when the adapter was built.
            tabName = prefs.getString("tab_name", "");
            if (editor != null) {
                // apply() writes asynchronously, so the value is in memory at once and on disk
                // later.
                editor.putInt("Counter_Value", AdConfig.clickCount).apply();
            }
        }


        // Converts the row into the best-server model: usage becomes load and latency becomes
        // latency_value, with the other fields copied by name.
        Response_Pojo bestServer = new Response_Pojo();
        bestServer.setCountry(free.getCountry());
        bestServer.setLatency_value(free.getLatency());
        bestServer.setServer_ip(free.getServer_ip());
        bestServer.setCountry_name(free.getCountryName());
        bestServer.setCity(free.getCity());
        bestServer.setLoad(free.getUsage());
        Log.d("Selected_City",free.getCity()+"   "+free.getUsage()+"   "+free.getServer_ip());

        // Cleared before any branch runs, including branches that then stop because there is no
        // network.
        Home_Screen.isVpnEnabled=false;

        // Saved before the screen closes so the receiver of the broadcast and later binds read the
        // new server from the cache.
        ServerCache.saveObject(ServerCache.bestServerKey, bestServer);

        if (tabName.equals("udp_connection")) {
            if (isNetworkAvailable(context)) {
                ((Activity) context).finish();
                // finish() only schedules the close, so the context is still usable for the
                // broadcast that follows.
                Intent intent = new Intent("custom-message");
                intent.putExtra("ValueId", free.getCountry());
                intent.putExtra("protocol_value", "udp");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

            } else {
                // With no network the tap is undone visually by unchecking the radio button; the
                // cache write above is not rolled back.
                Toast.makeText(context, "Internet Is Required..!!", Toast.LENGTH_SHORT).show();

                holder.selectRadioButton.setChecked(false);
            }
        } else if (tabName.equals("tcp_connection")) {
            if (isNetworkAvailable(context)) {
                ((Activity) context).finish();
                Intent intent = new Intent("custom-message");
                intent.putExtra("ValueId", free.getCountry());
                intent.putExtra("protocol_value", "tcp");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);


            } else {
                Toast.makeText(context, "Internet Is Required..!!", Toast.LENGTH_SHORT).show();

                holder.selectRadioButton.setChecked(false);
            }
        } else if (tabName.equals("ikev2_connected")) {
            if (isNetworkAvailable(context)) {

                // When a VPN connection is ready and the service exists, a DISCONNECT action goes
                // to CharonVpnService first. Unlike the auto branch, the broadcast is then sent at
                // once, with no delay.
                if (VpnProfileControlActivity.isVpnConnectionReady()) {
                    if (free.getCountry() == null) {

                        Toast.makeText(context, "Cant Connect , Try Again..", Toast.LENGTH_SHORT).show();

                    } else {

                        if (VpnProfileControlActivity.vpnService != null) {
                            Intent disconnect = new Intent(context, CharonVpnService.class);
                            disconnect.setAction("org.matrixvpn.strongswan.CharonVpnService.DISCONNECT");
                            context.startService(disconnect);
                        }

                        ((Activity) context).finish();
                        Intent intent = new Intent("custom-messages");
                        intent.putExtra("ValueId2", free.getCountry());
                        intent.putExtra("protocol_value2", "ikev2");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);


                    }
                } else {
                    // If no connection is ready, nothing is disconnected and the same IKEv2
                    // broadcast is sent.
                    if (free.getCountry() == null) {

                        Toast.makeText(context, "Cant Connect , Try Again..", Toast.LENGTH_SHORT).show();

                    } else {

                        ((Activity) context).finish();
                        Intent intent = new Intent("custom-messages");
                        intent.putExtra("ValueId2", free.getCountry());
                        intent.putExtra("protocol_value2", "ikev2");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }
                }

            } else {
                // The IKEv2 branch uses a different offline message from UDP and TCP but the same
                // uncheck.
                Toast.makeText(context, "No Internet Available", Toast.LENGTH_SHORT).show();
                holder.selectRadioButton.setChecked(false);

            }

        } else if (tabName.equals("auto_connected")) {
            // In the auto branch an offline tap does nothing more: no toast, and the radio button
            // stays checked.
            if (context != null) {
                if (isNetworkAvailable(context)) {
                    // With no connection ready, the screen closes and the auto request goes out at
                    // once.
                    if (!VpnProfileControlActivity.isVpnConnectionReady()) {
                        ((Activity) context).finish();
                        Intent intent = new Intent("custom-messages_server_ovpn");
                        intent.putExtra("ValueId_ovpn", free.getCountry());
                        intent.putExtra("protocol_value_vpn", "auto");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    } else {


                        if (VpnProfileControlActivity.vpnService != null) {
                            Intent disconnect = new Intent(context, CharonVpnService.class);
                            disconnect.setAction("org.matrixvpn.strongswan.CharonVpnService.DISCONNECT");
                            context.startService(disconnect);
                        }
                        // After the disconnect request, finishing and broadcasting wait 1000 ms.
                        // The Handler is bound to the calling thread's Looper, which is the main
                        // thread for a click.
                        new Handler().postDelayed(() -> {

                            ((Activity) context).finish();
                            Intent intent = new Intent("custom-messages_server_ovpn");
                            intent.putExtra("ValueId_ovpn", free.getCountry());
                            intent.putExtra("protocol_value_vpn", "auto");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        }, 1000);


                    }


                }
            }

        } else {
            // Any other tab name, including the "" default, behaves exactly like "auto_connected".
            if (context != null) {
                if (isNetworkAvailable(context)) {
                    if (!VpnProfileControlActivity.isVpnConnectionReady()) {
                        ((Activity) context).finish();
                        Intent intent = new Intent("custom-messages_server_ovpn");
                        intent.putExtra("ValueId_ovpn", free.getCountry());
                        intent.putExtra("protocol_value_vpn", "auto");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    } else {


                        if (VpnProfileControlActivity.vpnService != null) {
                            Intent disconnect = new Intent(context, CharonVpnService.class);
                            disconnect.setAction("org.matrixvpn.strongswan.CharonVpnService.DISCONNECT");
                            context.startService(disconnect);
                        }
                        new Handler().postDelayed(() -> {

                            ((Activity) context).finish();
                            Intent intent = new Intent("custom-messages_server_ovpn");
                            intent.putExtra("ValueId_ovpn", free.getCountry());
                            intent.putExtra("protocol_value_vpn", "auto");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        }, 1000);


                    }


                }
            }
        }


    }

    /**
     * Step-for-step copy of onCityClick for taps on the row body; any change to one must be made
     * in the other, or the two tap targets will diverge.
     */
    private void onCityAltClick(Cities_Server_List_Pojo_Free free, FreeServerViewHolderAlt holder, View view) {
        AdConfig.clickCount=AdConfig.clickCount+1;
        selectedServerIp = free.getServer_ip();
        selectedCountry = free.getCountry();
        if (selectedServerIp == null || selectedCountry == null) {

            return;
        }

        prefs = context.getSharedPreferences("DATA", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            tabName = prefs.getString("tab_name", "");
            if (editor != null) {
                editor.putInt("Counter_Value", AdConfig.clickCount).apply();
            }
        }


        Response_Pojo bestServer = new Response_Pojo();
        bestServer.setCountry(free.getCountry());
        bestServer.setLatency_value(free.getLatency());
        bestServer.setServer_ip(free.getServer_ip());
        bestServer.setCountry_name(free.getCountryName());
        bestServer.setCity(free.getCity());
        // As in onCityClick, load takes the row's usage value.
        bestServer.setLoad(free.getUsage());
        Log.d("Selected_City",free.getCity()+"   "+free.getUsage()+"   "+free.getServer_ip());

        Home_Screen.isVpnEnabled=false;

        // Written to the same cache key as onCityClick, so the last tap from either target wins.
        ServerCache.saveObject(ServerCache.bestServerKey, bestServer);

        // Same dispatch table as onCityClick: udp and tcp use "custom-message", ikev2 uses
        // "custom-messages", and everything else uses "custom-messages_server_ovpn".
        if (tabName.equals("udp_connection")) {
            if (isNetworkAvailable(context)) {
                ((Activity) context).finish();
                Intent intent = new Intent("custom-message");
                intent.putExtra("ValueId", free.getCountry());
                intent.putExtra("protocol_value", "udp");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

            } else {
                Toast.makeText(context, "Internet Is Required..!!", Toast.LENGTH_SHORT).show();

                holder.selectRadioButton.setChecked(false);
            }
        } else if (tabName.equals("tcp_connection")) {
            if (isNetworkAvailable(context)) {
                ((Activity) context).finish();
                Intent intent = new Intent("custom-message");
                intent.putExtra("ValueId", free.getCountry());
                intent.putExtra("protocol_value", "tcp");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);


            } else {
                Toast.makeText(context, "Internet Is Required..!!", Toast.LENGTH_SHORT).show();

                holder.selectRadioButton.setChecked(false);
            }
        } else if (tabName.equals("ikev2_connected")) {
            if (isNetworkAvailable(context)) {

                if (VpnProfileControlActivity.isVpnConnectionReady()) {
                    if (free.getCountry() == null) {

                        Toast.makeText(context, "Cant Connect , Try Again..", Toast.LENGTH_SHORT).show();

                    } else {

                        // The disconnect is only requested; the screen closes and the broadcast
                        // goes out without waiting for it.
                        if (VpnProfileControlActivity.vpnService != null) {
                            Intent disconnect = new Intent(context, CharonVpnService.class);
                            disconnect.setAction("org.matrixvpn.strongswan.CharonVpnService.DISCONNECT");
                            context.startService(disconnect);
                        }

                        ((Activity) context).finish();
                        Intent intent = new Intent("custom-messages");
                        intent.putExtra("ValueId2", free.getCountry());
                        intent.putExtra("protocol_value2", "ikev2");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);


                    }
                } else {
                    if (free.getCountry() == null) {

                        Toast.makeText(context, "Cant Connect , Try Again..", Toast.LENGTH_SHORT).show();

                    } else {

                        ((Activity) context).finish();
                        Intent intent = new Intent("custom-messages");
                        intent.putExtra("ValueId2", free.getCountry());
                        intent.putExtra("protocol_value2", "ikev2");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }
                }

            } else {
                Toast.makeText(context, "No Internet Available", Toast.LENGTH_SHORT).show();
                holder.selectRadioButton.setChecked(false);

            }

        } else if (tabName.equals("auto_connected")) {
            if (context != null) {
                if (isNetworkAvailable(context)) {
                    // An offline tap here also ends silently, with the radio button left checked.
                    if (!VpnProfileControlActivity.isVpnConnectionReady()) {
                        ((Activity) context).finish();
                        Intent intent = new Intent("custom-messages_server_ovpn");
                        intent.putExtra("ValueId_ovpn", free.getCountry());
                        intent.putExtra("protocol_value_vpn", "auto");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    } else {


                        if (VpnProfileControlActivity.vpnService != null) {
                            Intent disconnect = new Intent(context, CharonVpnService.class);
                            disconnect.setAction("org.matrixvpn.strongswan.CharonVpnService.DISCONNECT");
                            context.startService(disconnect);
                        }
                        // Same 1000 ms delay after the disconnect request as the radio-button
                        // path.
                        new Handler().postDelayed(() -> {

                            ((Activity) context).finish();
                            Intent intent = new Intent("custom-messages_server_ovpn");
                            intent.putExtra("ValueId_ovpn", free.getCountry());
                            intent.putExtra("protocol_value_vpn", "auto");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        }, 1000);


                    }


                }
            }

        } else {
            // Fallback for unknown or missing tab names, identical to the auto branch.
            if (context != null) {
                if (isNetworkAvailable(context)) {
                    if (!VpnProfileControlActivity.isVpnConnectionReady()) {
                        ((Activity) context).finish();
                        Intent intent = new Intent("custom-messages_server_ovpn");
                        intent.putExtra("ValueId_ovpn", free.getCountry());
                        intent.putExtra("protocol_value_vpn", "auto");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    } else {


                        if (VpnProfileControlActivity.vpnService != null) {
                            Intent disconnect = new Intent(context, CharonVpnService.class);
                            disconnect.setAction("org.matrixvpn.strongswan.CharonVpnService.DISCONNECT");
                            context.startService(disconnect);
                        }
                        new Handler().postDelayed(() -> {

                            ((Activity) context).finish();
                            Intent intent = new Intent("custom-messages_server_ovpn");
                            intent.putExtra("ValueId_ovpn", free.getCountry());
                            intent.putExtra("protocol_value_vpn", "auto");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        }, 1000);


                    }


                }
            }
        }


    }

    /**
     * Asks the connectivity service for the active network. A null result, meaning no default
     * network, or one not connected gives false. It takes a context argument but is always called
     * with the adapter's own context.
     */
    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public int getItemCount() {
        // The list is held by reference from the constructor, so the caller's later edits show up
        // once the adapter is notified.
        return cities.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates FreeServerViewHolderAlt.
        bindCityHolder((FreeServerViewHolderAlt) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return newCityHolder(parent, viewType);
    }

    @Override
    public long getItemId(int position) {

        // The row's position doubles as its ID, so IDs shift when rows are inserted or removed.
        return position;
    }


    @Override
    public int getItemViewType(int position) {

        // Each position gets its own view type, so RecyclerView keeps a separate holder pool per
        // position and a holder is only ever rebound to the position it was made for.
        return position;
    }

}
