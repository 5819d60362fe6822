/*
 * Lists premium city servers and turns a tap on a row into a server change. Each bound row shows
 * the city, its load and latency, and is marked when its IP matches the cached best premium server
 * or, failing that, the server given to the constructor. A tap on the radio goes to onCityChecked
 * and a tap on the row goes to onServerClicked; both run the same steps. They save the chosen city
 * to ServerCache and pick a branch from the "tab_name" preference. That branch finishes the
 * hosting Activity and sends a local broadcast with the country and protocol, first stopping the
 * strongSwan service where a session is ready.
 */
package com.velvotor.matrixvpn.Change_Server_Feature.Premium_Feature;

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
import com.velvotor.matrixvpn.models.Cities_Server_List_Pojo_Premium;
import com.velvotor.matrixvpn.models.Premium_Servers;
import com.velvotor.servers.ServerCache;

import java.util.ArrayList;

import org.matrixvpn.strongswan.logic.CharonVpnService;

/**
 * The context handed in must be an Activity, because every click path casts it to Activity to
 * finish the screen before broadcasting.
 */
public class CityListAdapter extends RecyclerView.Adapter {
    /**
     * Indexed directly by adapter position, so the item count, ids and view types all follow this
     * list's order.
     */
    public ArrayList<Cities_Server_List_Pojo_Premium> cities;
    public Context context;
    /**
     * Only its flag resource is used, and the same flag is set on every row that has a server IP.
     */
    com.mukesh.countrypicker.Country countryPicker;
    /**
     * Read once in the constructor, so a payment recorded after the adapter is built is not seen
     * until a new adapter is created.
     */
    boolean paymentDone;
    /**
     * serverIp is a shared scratch field written both while binding rows and on each click, so it
     * holds whichever city was touched last, not a per-row value.
     */
    String serverIp, selectedCountry, savedCountry, tabName;
    /**
     * Reassigned from the "DATA" preferences file on every click, not only in the constructor.
     */
    SharedPreferences prefs;
    /**
     * Used only as a second match for highlighting when the cached best premium server has a
     * different IP.
     */
    Premium_Servers selectedServer;
    String subtitle;

    /**
     * With a null context, the preferences are not read and paymentDone stays false, so every tap
     * takes the not-paid path.
     */
    public CityListAdapter(Context context, ArrayList<Cities_Server_List_Pojo_Premium> cities, String subtitle,
                           Premium_Servers selectedServer, com.mukesh.countrypicker.Country countryPicker) {
        this.context = context;
        this.cities = cities;
        this.subtitle = subtitle;
        this.selectedServer = selectedServer;
        this.countryPicker = countryPicker;
        if (this.context != null) {
            prefs = this.context.getSharedPreferences("DATA", Context.MODE_PRIVATE);
            savedCountry = prefs.getString("country", null);
            paymentDone = prefs.getBoolean("is_payment_status", false);
        }
    }

    /**
     * Inflates a fresh child_city_item_ row for each holder; viewType is ignored here even though
     * every position gets its own type.
     */
    public SpareCityChildHolder createCityHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.child_city_item_, parent, false);
        return new SpareCityChildHolder(v);
    }

    /**
     * Row-click handler. Every branch that connects finishes the Activity before sending its
     * broadcast, so the receiver must be registered somewhere that outlives this screen.
     */
    private void onServerClicked(final Cities_Server_List_Pojo_Premium city, SpareCityChildHolder holder, View v) {
        // Unpaid users never reach the connect logic; they fall through to the dialog broadcast at
        // the end.
        if (paymentDone) {
            // The global click counter rises on every paid tap, even when the city then turns out
            // to have no IP or country and nothing else happens.
            AdConfig.clickCount++;
            serverIp = city.getServer_ip();
            selectedCountry = city.getCountry();
            // A city missing either its IP or its country is ignored silently: no toast, and the
            // radio state is left as it is.
            if (serverIp != null && selectedCountry != null) {
                prefs = this.context.getSharedPreferences("DATA", Context.MODE_PRIVATE);
                if (prefs != null) {
                    SharedPreferences.Editor editor = prefs.edit();
                    // With no stored tab the value is "", which matches none of the named tabs and
                    // so takes the final auto branch.
                    tabName = prefs.getString("tab_name", "");
                    if (editor != null) {
                        editor.putInt("Counter_Value", AdConfig.clickCount).apply();
                    }
                }
                // Copies the city into a Premium_Servers so that ServerCache's best premium server
                // points at this city; bindCityItem compares against that cached IP to mark the
                // selected row.
                Premium_Servers server = new Premium_Servers();
                server.setCountry(city.getCountry());
                server.setLatency_value(city.getLatency());
                server.setServer_ip(city.getServer_ip());
                server.setCountry_name(city.getCountryName());
                server.setCity(city.getCity());
                server.setLoad(city.getUsage());
                // The flag and cache are written before the internet check, so a tap while offline
                // still changes the cached server.
                Home_Screen.isVpnEnabled = true;
                ServerCache.saveObject(ServerCache.bestPremiumServerKey, server);
                // UDP and TCP differ only in the protocol extra; both use the
                // "custom-message_premium" action with the "ValueId_premium" key.
                if (tabName.equals("udp_connection")) {
                    if (isInternetAvailable(context)) {
                        ((Activity) context).finish();
                        Intent intent = new Intent("custom-message_premium");
                        intent.putExtra("ValueId_premium", city.getCountry());
                        intent.putExtra("protocol_value_premium", "udp");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    } else {
                        Toast.makeText(context, "Internet Is Required..!!", Toast.LENGTH_SHORT).show();
                        // Unchecks the radio that the tap may have checked, so the row does not
                        // look selected when nothing was sent.
                        holder.selectRadio.setChecked(false);
                    }
                } else if (tabName.equals("tcp_connection")) {
                    if (isInternetAvailable(context)) {
                        ((Activity) context).finish();
                        Intent intent = new Intent("custom-message_premium");
                        intent.putExtra("ValueId_premium", city.getCountry());
                        intent.putExtra("protocol_value_premium", "tcp");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    } else {
                        Toast.makeText(context, "Internet Is Required..!!", Toast.LENGTH_SHORT).show();
                        holder.selectRadio.setChecked(false);
                    }
                } else if (tabName.equals("ikev2_connected")) {
                    if (isInternetAvailable(context)) {
                        // When a session is ready, a DISCONNECT intent is sent to CharonVpnService
                        // first. When none is ready, the broadcast goes out at once with no
                        // disconnect.
                        if (VpnProfileControlActivity.isVpnConnectionReady()) {
                            if (city.getCountry() == null) {
                                Toast.makeText(context, "Cant Connect , Try Again..", Toast.LENGTH_SHORT).show();
                            } else {
                                // The disconnect is only requested; startService returns at once
                                // and does not wait for the tunnel to go down before the broadcast
                                // below.
                                if (VpnProfileControlActivity.vpnService != null) {
                                    Intent disconnect = new Intent(context, CharonVpnService.class);
                                    disconnect.setAction("org.matrixvpn.strongswan.CharonVpnService.DISCONNECT");
                                    context.startService(disconnect);
                                }
                                ((Activity) context).finish();
                                Intent intent = new Intent("custom-messages_premium");
                                intent.putExtra("ValueId2_ikev2", city.getCountry());
                                intent.putExtra("protocol_value_2", "ikev2");
                                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            }
                        } else {
                            if (city.getCountry() == null) {
                                Toast.makeText(context, "Cant Connect , Try Again..", Toast.LENGTH_SHORT).show();
                            } else {
                                ((Activity) context).finish();
                                Intent intent = new Intent("custom-messages_premium");
                                intent.putExtra("ValueId2_ikev2", city.getCountry());
                                intent.putExtra("protocol_value_2", "ikev2");
                                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            }
                        }
                    } else {
                        // The IKEv2 branch shows a different offline message from UDP and TCP but
                        // also resets the radio.
                        Toast.makeText(context, "No Internet Available", Toast.LENGTH_SHORT).show();
                        holder.selectRadio.setChecked(false);
                    }
                } else if (tabName.equals("auto_connected")) {
                    if (context != null && isInternetAvailable(context)) {
                        // With no session ready, the screen closes and the "auto" request goes out
                        // at once; otherwise the service is stopped first and the request is
                        // delayed.
                        if (!VpnProfileControlActivity.isVpnConnectionReady()) {
                            ((Activity) context).finish();
                            Intent intent = new Intent("custom-messages_server_ovpn_premium");
                            intent.putExtra("ValueId_ovpn_premium", city.getCountry());
                            intent.putExtra("protocol_value_ovpn_premium", "auto");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        } else {
                            if (VpnProfileControlActivity.vpnService != null) {
                                Intent disconnect = new Intent(context, CharonVpnService.class);
                                disconnect.setAction("org.matrixvpn.strongswan.CharonVpnService.DISCONNECT");
                                context.startService(disconnect);
                            }
                            // Waits 1000 ms after the disconnect request, then finishes and
                            // broadcasts on the looper of the thread that handled the click.
                            new Handler().postDelayed(() -> connectAutoOvpnAlt(city), 1000);
                        }
                    }
                } else {
                    if (context != null && isInternetAvailable(context)) {
                        if (!VpnProfileControlActivity.isVpnConnectionReady()) {
                            ((Activity) context).finish();
                            Intent intent = new Intent("custom-messages_server_ovpn_premium");
                            intent.putExtra("ValueId_ovpn_premium", city.getCountry());
                            intent.putExtra("protocol_value_ovpn_premium", "auto");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        } else {
                            if (VpnProfileControlActivity.vpnService != null) {
                                Intent disconnect = new Intent(context, CharonVpnService.class);
                                disconnect.setAction("org.matrixvpn.strongswan.CharonVpnService.DISCONNECT");
                                context.startService(disconnect);
                            }
                            new Handler().postDelayed(() -> connectAutoOvpn(city), 1000);
                        }
                    }
                }
            }
        } else {
            ((Activity) context).finish();
            // Closes the list and asks a listener, through a broadcast with no extras, to show a
            // dialog; no server data is saved on this path.
            Intent intent = new Intent("custom-message_show_dialog");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * Delayed part of the row-click auto branch: finishes the Activity and sends the OpenVPN
     * request with protocol "auto" for the city's country.
     */
    private void connectAutoOvpnAlt(final Cities_Server_List_Pojo_Premium city) {
        ((Activity) context).finish();
        Intent intent = new Intent("custom-messages_server_ovpn_premium");
        intent.putExtra("ValueId_ovpn_premium", city.getCountry());
        intent.putExtra("protocol_value_ovpn_premium", "auto");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Same steps as connectAutoOvpnAlt, used by the row-click fallback branch for unrecognised tab
     * names.
     */
    private void connectAutoOvpn(final Cities_Server_List_Pojo_Premium city) {
        ((Activity) context).finish();
        Intent intent = new Intent("custom-messages_server_ovpn_premium");
        intent.putExtra("ValueId_ovpn_premium", city.getCountry());
        intent.putExtra("protocol_value_ovpn_premium", "auto");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Radio-click handler, with the same gate, caching and tab dispatch as onServerClicked; it
     * differs only in the Log call and in which delayed helper the auto branches post.
     */
    private void onCityChecked(final Cities_Server_List_Pojo_Premium city, SpareCityChildHolder holder, View v) {
        // Debug log written on each radio tap before the payment check.
        Log.d("Clickedddddd2222222222", "cllcclc");
        if (paymentDone) {
            AdConfig.clickCount++;
            serverIp = city.getServer_ip();
            selectedCountry = city.getCountry();
            if (serverIp != null && selectedCountry != null) {
                prefs = this.context.getSharedPreferences("DATA", Context.MODE_PRIVATE);
                if (prefs != null) {
                    SharedPreferences.Editor editor = prefs.edit();
                    tabName = prefs.getString("tab_name", "");
                    if (editor != null) {
                        editor.putInt("Counter_Value", AdConfig.clickCount).apply();
                    }
                }
                Premium_Servers server = new Premium_Servers();
                server.setCountry(city.getCountry());
                server.setLatency_value(city.getLatency());
                server.setServer_ip(city.getServer_ip());
                server.setCountry_name(city.getCountryName());
                server.setCity(city.getCity());
                server.setLoad(city.getUsage());
                Home_Screen.isVpnEnabled = true;
                ServerCache.saveObject(ServerCache.bestPremiumServerKey, server);
                if (tabName.equals("udp_connection")) {
                    if (isInternetAvailable(context)) {
                        ((Activity) context).finish();
                        Intent intent = new Intent("custom-message_premium");
                        intent.putExtra("ValueId_premium", city.getCountry());
                        intent.putExtra("protocol_value_premium", "udp");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    } else {
                        Toast.makeText(context, "Internet Is Required..!!", Toast.LENGTH_SHORT).show();
                        holder.selectRadio.setChecked(false);
                    }
                } else if (tabName.equals("tcp_connection")) {
                    if (isInternetAvailable(context)) {
                        ((Activity) context).finish();
                        Intent intent = new Intent("custom-message_premium");
                        intent.putExtra("ValueId_premium", city.getCountry());
                        intent.putExtra("protocol_value_premium", "tcp");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    } else {
                        Toast.makeText(context, "Internet Is Required..!!", Toast.LENGTH_SHORT).show();
                        holder.selectRadio.setChecked(false);
                    }
                } else if (tabName.equals("ikev2_connected")) {
                    if (isInternetAvailable(context)) {
                        if (VpnProfileControlActivity.isVpnConnectionReady()) {
                            if (city.getCountry() == null) {
                                Toast.makeText(context, "Cant Connect , Try Again..", Toast.LENGTH_SHORT).show();
                            } else {
                                if (VpnProfileControlActivity.vpnService != null) {
                                    Intent disconnect = new Intent(context, CharonVpnService.class);
                                    disconnect.setAction("org.matrixvpn.strongswan.CharonVpnService.DISCONNECT");
                                    context.startService(disconnect);
                                }
                                ((Activity) context).finish();
                                Intent intent = new Intent("custom-messages_premium");
                                intent.putExtra("ValueId2_ikev2", city.getCountry());
                                intent.putExtra("protocol_value_2", "ikev2");
                                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            }
                        } else {
                            if (city.getCountry() == null) {
                                Toast.makeText(context, "Cant Connect , Try Again..", Toast.LENGTH_SHORT).show();
                            } else {
                                ((Activity) context).finish();
                                Intent intent = new Intent("custom-messages_premium");
                                intent.putExtra("ValueId2_ikev2", city.getCountry());
                                intent.putExtra("protocol_value_2", "ikev2");
                                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            }
                        }
                    } else {
                        Toast.makeText(context, "No Internet Available", Toast.LENGTH_SHORT).show();
                        holder.selectRadio.setChecked(false);
                    }
                } else if (tabName.equals("auto_connected")) {
                    if (context != null && isInternetAvailable(context)) {
                        if (!VpnProfileControlActivity.isVpnConnectionReady()) {
                            ((Activity) context).finish();
                            Intent intent = new Intent("custom-messages_server_ovpn_premium");
                            intent.putExtra("ValueId_ovpn_premium", city.getCountry());
                            intent.putExtra("protocol_value_ovpn_premium", "auto");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        } else {
                            if (VpnProfileControlActivity.vpnService != null) {
                                Intent disconnect = new Intent(context, CharonVpnService.class);
                                disconnect.setAction("org.matrixvpn.strongswan.CharonVpnService.DISCONNECT");
                                context.startService(disconnect);
                            }
                            // Uses connectAutoOvpnRetry, which sends the same intent as the
                            // row-click helpers.
                            new Handler().postDelayed(() -> connectAutoOvpnRetry(city), 1000);
                        }
                    }
                } else {
                    if (context != null && isInternetAvailable(context)) {
                        if (!VpnProfileControlActivity.isVpnConnectionReady()) {
                            ((Activity) context).finish();
                            Intent intent = new Intent("custom-messages_server_ovpn_premium");
                            intent.putExtra("ValueId_ovpn_premium", city.getCountry());
                            intent.putExtra("protocol_value_ovpn_premium", "auto");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        } else {
                            if (VpnProfileControlActivity.vpnService != null) {
                                Intent disconnect = new Intent(context, CharonVpnService.class);
                                disconnect.setAction("org.matrixvpn.strongswan.CharonVpnService.DISCONNECT");
                                context.startService(disconnect);
                            }
                            // Uses connectAutoOvpnLater, another helper with identical steps.
                            new Handler().postDelayed(() -> connectAutoOvpnLater(city), 1000);
                        }
                    }
                }
            }
        } else {
            ((Activity) context).finish();
            Intent intent = new Intent("custom-message_show_dialog");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * Finishes the Activity, then broadcasts "custom-messages_server_ovpn_premium" with the
     * country and protocol "auto".
     */
    private void connectAutoOvpnRetry(final Cities_Server_List_Pojo_Premium city) {
        ((Activity) context).finish();
        Intent intent = new Intent("custom-messages_server_ovpn_premium");
        intent.putExtra("ValueId_ovpn_premium", city.getCountry());
        intent.putExtra("protocol_value_ovpn_premium", "auto");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Identical to connectAutoOvpnRetry; kept separate only as the target of the fallback branch's
     * delayed post.
     */
    private void connectAutoOvpnLater(final Cities_Server_List_Pojo_Premium city) {
        ((Activity) context).finish();
        Intent intent = new Intent("custom-messages_server_ovpn_premium");
        intent.putExtra("ValueId_ovpn_premium", city.getCountry());
        intent.putExtra("protocol_value_ovpn_premium", "auto");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * True only when an active network exists and reports connected; getActiveNetworkInfo returns
     * null when no network is active, which gives false.
     */
    public boolean isInternetAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    @Override
    public int getItemCount() {
        // Counts every city, including those with no server IP; such rows still get text and click
        // listeners.
        return cities.size();
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids follow list order rather than the city.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // A distinct type per position means RecyclerView only reuses a holder for the same
        // position, so each row keeps the highlight state set on it.
        return position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Delegates to createCityHolder; the view type, which is the position, plays no part in
        // the layout chosen.
        return createCityHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Every holder comes from createCityHolder, so the cast to SpareCityChildHolder holds.
        bindCityItem((SpareCityChildHolder) holder, position);
    }

    /**
     * Fills one row and attaches both click listeners, each of which captures this row's city and
     * holder.
     */
    public void bindCityItem(final SpareCityChildHolder holder, final int position) {
        final Cities_Server_List_Pojo_Premium city = cities.get(position);
        // Appends the 1-based position, so the city "Paris" at position 0 shows as "Paris_1".
        holder.cityNameView.setText(city.getCity() + "_" + (position + 1));
        // Usage is shown as a raw percentage, so a usage of 42 displays as "42%".
        holder.usageView.setText(city.getUsage() + "%");
        // Overwrites the shared serverIp field; rows with no IP skip latency, highlight and flag
        // but still get listeners below.
        serverIp = city.getServer_ip();
        if (serverIp != null) {
            // A single state_enabled entry, so any enabled view using these colours shows
            // colorgreen.
            ColorStateList textColors = new ColorStateList(

                    new int[][]
                            {
                                    new int[]{android.R.attr.state_enabled},
                            },
                    new int[]
                            {
                                    context.getResources().getColor(R.color.colorgreen),
                            }
            );
            String latency = city.getLatency();
            // A non-empty latency is shown exactly as stored, with no unit added; only the
            // fallback gets " ms".
            if (latency != null && !latency.equals("") && !latency.isEmpty()) {
                holder.latencyView.setText("" + latency);
            } else {
                // Rows with no latency show a fixed "1000 ms".
                holder.latencyView.setText("1000" + " ms");
            }

            // The passed-in selectedServer is consulted only when a cached best premium server
            // with an IP exists. With no cached best premium server, no row is highlighted.
            if (ServerCache.getBestPremiumServer() != null && ServerCache.getBestPremiumServer().getServer_ip() != null) {
                // The cached server is written on each paid tap with an IP and country, so after
                // such a tap the row for that IP is the one marked here.
                if (ServerCache.getBestPremiumServer().getServer_ip().equals(city.getServer_ip())) {
                    // Wraps the radio's background so the gray_mid tint applies to this radio,
                    // then marks it checked and turns all three texts green.
                    Drawable wrappable = DrawableCompat.wrap(holder.selectRadio.getBackground());
                    DrawableCompat.setTint(wrappable, context.getResources().getColor(R.color.gray_mid));
                    holder.selectRadio.setBackground(wrappable);
                    holder.selectRadio.setChecked(true);
                    holder.cityNameView.setTextColor(textColors);
                    holder.latencyView.setTextColor(textColors);
                    holder.usageView.setTextColor(textColors);
                } else {
                    // Falls back to the server passed in by the caller, matched by the same IP.
                    if (selectedServer != null) {
                        // Compared by IP only, with the same marking steps as the cached-server
                        // match above.
                        if (selectedServer.getServer_ip().equals(city.getServer_ip())) {
                            Drawable wrappable = DrawableCompat.wrap(holder.selectRadio.getBackground());
                            DrawableCompat.setTint(wrappable, context.getResources().getColor(R.color.gray_mid));
                            holder.selectRadio.setBackground(wrappable);
                            holder.selectRadio.setChecked(true);
                            holder.cityNameView.setTextColor(textColors);
                            holder.latencyView.setTextColor(textColors);
                            holder.usageView.setTextColor(textColors);
                        }
                    }
                }
            }

            // When no picker was passed in, the flag view keeps whatever image the layout gives
            // it.
            if (countryPicker != null) {
                holder.flagView.setImageResource(countryPicker.getFlagResourceId());
            }
        }

        // The radio and the whole row run separate but equivalent handlers, so either tap selects
        // the city.
        holder.selectRadio.setOnClickListener(v -> {
            onCityChecked(city, holder, v);
        });
        // A tap anywhere on the row runs onServerClicked with this row's city and holder.
        holder.itemLayout.setOnClickListener(v -> {
            onServerClicked(city, holder, v);
        });
    }
}
