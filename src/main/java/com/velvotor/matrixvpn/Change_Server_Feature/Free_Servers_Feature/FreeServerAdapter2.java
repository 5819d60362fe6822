/*
 * Lists free VPN city servers in a RecyclerView and turns a tap on a row into a server switch.
 * Rows are inflated from child_city_item_ into FreeServerViewHolder, and bindItem fills them and
 * attaches the tap handlers. A tap saves the chosen city to ServerCache under bestServerKey,
 * raises and persists the shared AdConfig.selectionCount, then reads the "tab_name" preference to
 * pick a protocol path. Each path checks connectivity, may ask CharonVpnService to disconnect,
 * finishes the hosting activity and sends a LocalBroadcastManager intent naming the country and
 * protocol. The fields serverIp, country, prefs and tabName are shared by all rows and are
 * overwritten on each bind or tap.
 */
package com.velvotor.matrixvpn.Change_Server_Feature.Free_Servers_Feature;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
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

/**
 * The tap paths cast context to Activity in order to finish it, so the adapter must be built with
 * an Activity context. cities is read by index and must be non-null.
 */
public class FreeServerAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public Context context;
    public ArrayList<Cities_Server_List_Pojo_Free> cities;
    /**
     * Every bind and every tap overwrites this, so it holds the address of the last row touched,
     * not the address of any particular row.
     */
    String serverIp;
    String country;
    com.mukesh.countrypicker.Country countryPicker;
    SharedPreferences prefs;
    /**
     * Read once in the constructor from the "country" key, and null when that key is missing.
     */
    String savedCountry;
    /**
     * Loaded from the "tab_name" preference on each tap, with "" when the key is absent. It is
     * matched against udp_connection, tcp_connection, ikev2_connected and auto_connected, and any
     * other value takes the final branch.
     */
    String tabName;
    /**
     * Read once in the constructor from is_payment_status and false when that key is absent.
     */
    boolean isPaymentDone;
    String serverType;

    @Override
    public long getItemId(int i) {
        // The id is the position itself, so an item's id changes whenever items shift in the list.
        return i;
    }

    @Override
    public int getItemViewType(int i) {
        // Each position gets its own view type. RecyclerView pools holders by type, so a holder is
        // reused only for the same position. createItemViewHolder receives the type but builds the
        // same holder for every type.
        return i;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder item, int position) {
        // The cast holds because onCreateViewHolder delegates to createItemViewHolder, which
        // always returns a FreeServerViewHolder.
        bindItem(((FreeServerViewHolder) item), position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    public FreeServerAdapter2(Context context, ArrayList<Cities_Server_List_Pojo_Free> cities, String serverType, com.mukesh.countrypicker.Country countryPicker) {
        this.context = context;
        this.cities = cities;
        this.serverType = serverType;
        this.countryPicker = countryPicker;
        // With a null context the preference fields keep their defaults (null and false). The tap
        // handlers dereference context, so a null context only supports display.
        if (this.context != null) {
            this.prefs = this.context.getSharedPreferences("DATA", Context.MODE_PRIVATE);
            this.savedCountry = this.prefs.getString("country", null);
            this.isPaymentDone = this.prefs.getBoolean("is_payment_status", false);
        }
    }

    public FreeServerViewHolder createItemViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.child_city_item_, parent, false);
        return new FreeServerViewHolder(itemView);
    }

    /**
     * Fills the labels and attaches two click handlers with identical logic. Both capture city,
     * so a tap always acts on the row's own item.
     */
    public void bindItem(@NonNull FreeServerViewHolder childHolder, int position) {
        Cities_Server_List_Pojo_Free city = this.cities.get(position);
        // Rows are numbered from 1. For example, city "Lyon" at position 2 is shown as "Lyon_3".
        childHolder.cityNameView.setText(city.getCity() + "_" + (position + 1));
        // The usage value is shown with a percent sign, so 37 becomes "37%".
        childHolder.usageView.setText(city.getUsage() + "%");
        // Latency and flag are set only when the row has an address. A row without one leaves
        // those two views unchanged.
        this.serverIp = city.getServer_ip();
        if (this.serverIp != null) {
            String latencyValue = city.getLatency();
            // A missing or empty latency falls back to the fixed text "1000 ms". Any other value
            // is shown exactly as stored, with no unit added.
            if (latencyValue == null || latencyValue.equals("") || latencyValue.isEmpty()) {
                childHolder.latencyView.setText("1000 ms");
            } else {
                childHolder.latencyView.setText("" + latencyValue);
            }
            if (this.countryPicker != null) {
                // The image does not depend on city, so every row gets the same flag resource.
                childHolder.flagImageView.setImageResource(this.countryPicker.getFlagResourceId());
            }
        }
        // city is captured for this bind, but the other values the handler reads and writes are
        // adapter fields shared by every row.
        childHolder.selectRadioButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The counter is raised before the address check, so a tap on a row with a null
                // address or country still increments it in memory without persisting it.
                AdConfig.selectionCount++;
                FreeServerAdapter2.this.serverIp = city.getServer_ip();
                FreeServerAdapter2.this.country = city.getCountry();
                // Both values must be non-null; otherwise the tap does nothing more.
                if (FreeServerAdapter2.this.serverIp != null && FreeServerAdapter2.this.country != null) {
                    // Preferences are fetched again at tap time rather than reused from the
                    // constructor, so tab_name reflects its current stored value.
                    FreeServerAdapter2.this.prefs = FreeServerAdapter2.this.context.getSharedPreferences("DATA", Context.MODE_PRIVATE);
                    if (FreeServerAdapter2.this.prefs != null) {
                        SharedPreferences.Editor editor = FreeServerAdapter2.this.prefs.edit();
                        // tabName is assigned only inside this block, so it keeps its earlier
                        // value whenever prefs is null.
                        FreeServerAdapter2.this.tabName = FreeServerAdapter2.this.prefs.getString("tab_name", "");
                        if (editor != null) {
                            // Persists the counter after this tap's increment; if it was 4 before
                            // the tap, 5 is written under Counter_Value.
                            editor.putInt("Counter_Value", AdConfig.selectionCount).apply();
                        }
                    }
                    // Copies the chosen city into the shape ServerCache stores, with usage mapped
                    // to load and latency to latency_value.
                    Response_Pojo response_pojo = new Response_Pojo();
                    response_pojo.setCountry(city.getCountry());
                    response_pojo.setLatency_value(city.getLatency());
                    response_pojo.setServer_ip(city.getServer_ip());
                    response_pojo.setCountry_name(city.getCountryName());
                    response_pojo.setCity(city.getCity());
                    response_pojo.setLoad(city.getUsage());
                    Log.d("Selected_City", city.getCity() + "   " + city.getUsage() + "   " + city.getServer_ip());
                    // The flag change and the cache write both happen before any connectivity
                    // check, so an offline tap still stores the new city.
                    Home_Screen.isVpnEnabled = false;
                    ServerCache.saveObject(ServerCache.bestServerKey, response_pojo);
                    // Dispatches on the saved tab. udp and tcp share one broadcast action and set
                    // of keys, ikev2 uses a second, and auto plus any unrecognised tab use a
                    // third.
                    if (FreeServerAdapter2.this.tabName.equals("udp_connection")) {
                        if (FreeServerAdapter2.this.isNetworkAvailable(FreeServerAdapter2.this.context)) {
                            ((Activity) FreeServerAdapter2.this.context).finish();
                            Intent intent = new Intent("custom-message");
                            intent.putExtra("ValueId", city.getCountry());
                            intent.putExtra("protocol_value", "udp");
                            LocalBroadcastManager.getInstance(FreeServerAdapter2.this.context).sendBroadcast(intent);
                            // The return skips the offline toast below, so that toast appears only
                            // when no network is available.
                            return;
                        }
                        // When offline, the user is told and the radio button is unchecked so the
                        // row does not look selected.
                        Toast.makeText(FreeServerAdapter2.this.context, "Internet Is Required..!!", Toast.LENGTH_SHORT).show();
                        childHolder.selectRadioButton.setChecked(false);
                    } else if (FreeServerAdapter2.this.tabName.equals("tcp_connection")) {
                        if (FreeServerAdapter2.this.isNetworkAvailable(FreeServerAdapter2.this.context)) {
                            ((Activity) FreeServerAdapter2.this.context).finish();
                            Intent intent = new Intent("custom-message");
                            intent.putExtra("ValueId", city.getCountry());
                            intent.putExtra("protocol_value", "tcp");
                            LocalBroadcastManager.getInstance(FreeServerAdapter2.this.context).sendBroadcast(intent);
                            return;
                        }
                        Toast.makeText(FreeServerAdapter2.this.context, "Internet Is Required..!!", Toast.LENGTH_SHORT).show();
                        childHolder.selectRadioButton.setChecked(false);
                    } else if (FreeServerAdapter2.this.tabName.equals("ikev2_connected")) {
                        if (FreeServerAdapter2.this.isNetworkAvailable(FreeServerAdapter2.this.context)) {
                            // When a VPN is up, a disconnect is requested before the ikev2
                            // broadcast. Unlike the auto path, the broadcast is sent at once,
                            // without waiting.
                            if (VpnProfileControlActivity.isVpnConnected()) {
                                if (city.getCountry() == null) {
                                    Toast.makeText(FreeServerAdapter2.this.context, "Cant Connect , Try Again..", Toast.LENGTH_SHORT).show();
                                } else {
                                    if (VpnProfileControlActivity.vpnService != null) {
                                        Intent disconnect = new Intent(FreeServerAdapter2.this.context, CharonVpnService.class);
                                        // The service is started, not bound, so the action reaches
                                        // it whether or not it is already running.
                                        disconnect.setAction("org.matrixvpn.strongswan.CharonVpnService.DISCONNECT");
                                        FreeServerAdapter2.this.context.startService(disconnect);
                                    }
                                    ((Activity) FreeServerAdapter2.this.context).finish();
                                    // ikev2 uses the "custom-messages" action with the ValueId2
                                    // and protocol_value2 keys, which differ from the udp/tcp
                                    // keys, so a receiver must register for each action
                                    // separately.
                                    Intent intent = new Intent("custom-messages");
                                    intent.putExtra("ValueId2", city.getCountry());
                                    intent.putExtra("protocol_value2", "ikev2");
                                    LocalBroadcastManager.getInstance(FreeServerAdapter2.this.context).sendBroadcast(intent);
                                }
                            } else if (city.getCountry() == null) {
                                Toast.makeText(FreeServerAdapter2.this.context, "Cant Connect , Try Again..", Toast.LENGTH_SHORT).show();
                            } else {
                                ((Activity) FreeServerAdapter2.this.context).finish();
                                Intent intent = new Intent("custom-messages");
                                intent.putExtra("ValueId2", city.getCountry());
                                intent.putExtra("protocol_value2", "ikev2");
                                LocalBroadcastManager.getInstance(FreeServerAdapter2.this.context).sendBroadcast(intent);
                            }
                        } else {
                            // This offline message differs in wording from the udp/tcp one, but
                            // the radio button is unchecked in the same way.
                            Toast.makeText(FreeServerAdapter2.this.context, "No Internet Available", Toast.LENGTH_SHORT).show();
                            childHolder.selectRadioButton.setChecked(false);
                        }
                    } else if (FreeServerAdapter2.this.tabName.equals("auto_connected")) {
                        // When offline, this branch does nothing: no toast is shown and the radio
                        // button is left as it is.
                        if (FreeServerAdapter2.this.context != null && FreeServerAdapter2.this.isNetworkAvailable(FreeServerAdapter2.this.context)) {
                            // With no active VPN, the activity closes and the broadcast goes out
                            // immediately.
                            if (!VpnProfileControlActivity.isVpnConnected()) {
                                ((Activity) FreeServerAdapter2.this.context).finish();
                                // The third action and set of keys. The protocol value is always
                                // "auto", whatever city was picked.
                                Intent intent = new Intent("custom-messages_server_ovpn");
                                intent.putExtra("ValueId_ovpn", city.getCountry());
                                intent.putExtra("protocol_value_vpn", "auto");
                                LocalBroadcastManager.getInstance(FreeServerAdapter2.this.context).sendBroadcast(intent);
                                return;
                            }
                            // With an active VPN, a disconnect is requested and the same broadcast
                            // follows 1000 ms later. If the tunnel reports connected but
                            // vpnService is null, only the delay happens.
                            if (VpnProfileControlActivity.vpnService != null) {
                                Intent disconnect = new Intent(FreeServerAdapter2.this.context, CharonVpnService.class);
                                disconnect.setAction("org.matrixvpn.strongswan.CharonVpnService.DISCONNECT");
                                FreeServerAdapter2.this.context.startService(disconnect);
                            }
                            // The Handler is bound to the looper of the tapping thread. The
                            // Runnable holds the adapter and city until it runs, then finishes the
                            // activity at that point.
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    ((Activity) FreeServerAdapter2.this.context).finish();
                                    Intent intent = new Intent("custom-messages_server_ovpn");
                                    intent.putExtra("ValueId_ovpn", city.getCountry());
                                    intent.putExtra("protocol_value_vpn", "auto");
                                    LocalBroadcastManager.getInstance(FreeServerAdapter2.this.context).sendBroadcast(intent);
                                }
                            }, 1000);
                        }
                    } else if (FreeServerAdapter2.this.context != null && FreeServerAdapter2.this.isNetworkAvailable(FreeServerAdapter2.this.context)) {
                        if (!VpnProfileControlActivity.isVpnConnected()) {
                            ((Activity) FreeServerAdapter2.this.context).finish();
                            Intent intent = new Intent("custom-messages_server_ovpn");
                            intent.putExtra("ValueId_ovpn", city.getCountry());
                            intent.putExtra("protocol_value_vpn", "auto");
                            LocalBroadcastManager.getInstance(FreeServerAdapter2.this.context).sendBroadcast(intent);
                            return;
                        }
                        if (VpnProfileControlActivity.vpnService != null) {
                            Intent disconnect = new Intent(FreeServerAdapter2.this.context, CharonVpnService.class);
                            disconnect.setAction("org.matrixvpn.strongswan.CharonVpnService.DISCONNECT");
                            FreeServerAdapter2.this.context.startService(disconnect);
                        }
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                ((Activity) FreeServerAdapter2.this.context).finish();
                                Intent intent = new Intent("custom-messages_server_ovpn");
                                intent.putExtra("ValueId_ovpn", city.getCountry());
                                intent.putExtra("protocol_value_vpn", "auto");
                                LocalBroadcastManager.getInstance(FreeServerAdapter2.this.context).sendBroadcast(intent);
                            }
                        }, 1000);
                    }
                }
            }
        });
        // The whole row layout gets the same tap behaviour as the radio button, so a tap on either
        // part runs the steps once and raises selectionCount once.
        childHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AdConfig.selectionCount++;
                FreeServerAdapter2.this.serverIp = city.getServer_ip();
                FreeServerAdapter2.this.country = city.getCountry();
                // As above, nothing beyond the counter increment happens unless the row has both
                // an address and a country.
                if (FreeServerAdapter2.this.serverIp != null && FreeServerAdapter2.this.country != null) {
                    FreeServerAdapter2.this.prefs = FreeServerAdapter2.this.context.getSharedPreferences("DATA", Context.MODE_PRIVATE);
                    if (FreeServerAdapter2.this.prefs != null) {
                        SharedPreferences.Editor editor = FreeServerAdapter2.this.prefs.edit();
                        FreeServerAdapter2.this.tabName = FreeServerAdapter2.this.prefs.getString("tab_name", "");
                        if (editor != null) {
                            editor.putInt("Counter_Value", AdConfig.selectionCount).apply();
                        }
                    }
                    Response_Pojo response_pojo = new Response_Pojo();
                    response_pojo.setCountry(city.getCountry());
                    response_pojo.setLatency_value(city.getLatency());
                    response_pojo.setServer_ip(city.getServer_ip());
                    response_pojo.setCountry_name(city.getCountryName());
                    response_pojo.setCity(city.getCity());
                    response_pojo.setLoad(city.getUsage());
                    Log.d("Selected_City", city.getCity() + "   " + city.getUsage() + "   " + city.getServer_ip());
                    Home_Screen.isVpnEnabled = false;
                    // The cache entry is replaced on every qualifying tap, even when the chosen
                    // tab then does nothing because it is offline.
                    ServerCache.saveObject(ServerCache.bestServerKey, response_pojo);
                    if (FreeServerAdapter2.this.tabName.equals("udp_connection")) {
                        if (FreeServerAdapter2.this.isNetworkAvailable(FreeServerAdapter2.this.context)) {
                            ((Activity) FreeServerAdapter2.this.context).finish();
                            Intent intent = new Intent("custom-message");
                            intent.putExtra("ValueId", city.getCountry());
                            intent.putExtra("protocol_value", "udp");
                            LocalBroadcastManager.getInstance(FreeServerAdapter2.this.context).sendBroadcast(intent);
                            return;
                        }
                        Toast.makeText(FreeServerAdapter2.this.context, "Internet Is Required..!!", Toast.LENGTH_SHORT).show();
                        // Even though this tap came from the row layout, the offline case unchecks
                        // the radio button.
                        childHolder.selectRadioButton.setChecked(false);
                    } else if (FreeServerAdapter2.this.tabName.equals("tcp_connection")) {
                        if (FreeServerAdapter2.this.isNetworkAvailable(FreeServerAdapter2.this.context)) {
                            ((Activity) FreeServerAdapter2.this.context).finish();
                            Intent intent = new Intent("custom-message");
                            intent.putExtra("ValueId", city.getCountry());
                            intent.putExtra("protocol_value", "tcp");
                            LocalBroadcastManager.getInstance(FreeServerAdapter2.this.context).sendBroadcast(intent);
                            return;
                        }
                        Toast.makeText(FreeServerAdapter2.this.context, "Internet Is Required..!!", Toast.LENGTH_SHORT).show();
                        childHolder.selectRadioButton.setChecked(false);
                    } else if (FreeServerAdapter2.this.tabName.equals("ikev2_connected")) {
                        if (FreeServerAdapter2.this.isNetworkAvailable(FreeServerAdapter2.this.context)) {
                            if (VpnProfileControlActivity.isVpnConnected()) {
                                if (city.getCountry() == null) {
                                    Toast.makeText(FreeServerAdapter2.this.context, "Cant Connect , Try Again..", Toast.LENGTH_SHORT).show();
                                } else {
                                    if (VpnProfileControlActivity.vpnService != null) {
                                        Intent disconnect = new Intent(FreeServerAdapter2.this.context, CharonVpnService.class);
                                        disconnect.setAction("org.matrixvpn.strongswan.CharonVpnService.DISCONNECT");
                                        FreeServerAdapter2.this.context.startService(disconnect);
                                    }
                                    ((Activity) FreeServerAdapter2.this.context).finish();
                                    Intent intent = new Intent("custom-messages");
                                    intent.putExtra("ValueId2", city.getCountry());
                                    intent.putExtra("protocol_value2", "ikev2");
                                    LocalBroadcastManager.getInstance(FreeServerAdapter2.this.context).sendBroadcast(intent);
                                }
                            } else if (city.getCountry() == null) {
                                Toast.makeText(FreeServerAdapter2.this.context, "Cant Connect , Try Again..", Toast.LENGTH_SHORT).show();
                            } else {
                                ((Activity) FreeServerAdapter2.this.context).finish();
                                Intent intent = new Intent("custom-messages");
                                intent.putExtra("ValueId2", city.getCountry());
                                intent.putExtra("protocol_value2", "ikev2");
                                LocalBroadcastManager.getInstance(FreeServerAdapter2.this.context).sendBroadcast(intent);
                            }
                        } else {
                            // When offline on the ikev2 tab, the radio button is cleared here as
                            // well, whichever part of the row was tapped.
                            Toast.makeText(FreeServerAdapter2.this.context, "No Internet Available", Toast.LENGTH_SHORT).show();
                            childHolder.selectRadioButton.setChecked(false);
                        }
                    } else if (FreeServerAdapter2.this.tabName.equals("auto_connected")) {
                        if (FreeServerAdapter2.this.context != null && FreeServerAdapter2.this.isNetworkAvailable(FreeServerAdapter2.this.context)) {
                            if (!VpnProfileControlActivity.isVpnConnected()) {
                                ((Activity) FreeServerAdapter2.this.context).finish();
                                Intent intent = new Intent("custom-messages_server_ovpn");
                                intent.putExtra("ValueId_ovpn", city.getCountry());
                                intent.putExtra("protocol_value_vpn", "auto");
                                LocalBroadcastManager.getInstance(FreeServerAdapter2.this.context).sendBroadcast(intent);
                                return;
                            }
                            if (VpnProfileControlActivity.vpnService != null) {
                                Intent disconnect = new Intent(FreeServerAdapter2.this.context, CharonVpnService.class);
                                disconnect.setAction("org.matrixvpn.strongswan.CharonVpnService.DISCONNECT");
                                FreeServerAdapter2.this.context.startService(disconnect);
                            }
                            // The delayed broadcast uses the same action and keys as the immediate
                            // one, so receivers cannot tell whether a disconnect came first.
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    ((Activity) FreeServerAdapter2.this.context).finish();
                                    Intent intent = new Intent("custom-messages_server_ovpn");
                                    intent.putExtra("ValueId_ovpn", city.getCountry());
                                    intent.putExtra("protocol_value_vpn", "auto");
                                    LocalBroadcastManager.getInstance(FreeServerAdapter2.this.context).sendBroadcast(intent);
                                }
                            }, 1000);
                        }
                    } else if (FreeServerAdapter2.this.context != null && FreeServerAdapter2.this.isNetworkAvailable(FreeServerAdapter2.this.context)) {
                        if (!VpnProfileControlActivity.isVpnConnected()) {
                            ((Activity) FreeServerAdapter2.this.context).finish();
                            Intent intent = new Intent("custom-messages_server_ovpn");
                            intent.putExtra("ValueId_ovpn", city.getCountry());
                            intent.putExtra("protocol_value_vpn", "auto");
                            LocalBroadcastManager.getInstance(FreeServerAdapter2.this.context).sendBroadcast(intent);
                            return;
                        }
                        if (VpnProfileControlActivity.vpnService != null) {
                            Intent disconnect = new Intent(FreeServerAdapter2.this.context, CharonVpnService.class);
                            disconnect.setAction("org.matrixvpn.strongswan.CharonVpnService.DISCONNECT");
                            FreeServerAdapter2.this.context.startService(disconnect);
                        }
                        // In the fallback branch the Runnable is identical to the auto_connected
                        // one and also finishes the activity only when it runs.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                ((Activity) FreeServerAdapter2.this.context).finish();
                                Intent intent = new Intent("custom-messages_server_ovpn");
                                intent.putExtra("ValueId_ovpn", city.getCountry());
                                intent.putExtra("protocol_value_vpn", "auto");
                                LocalBroadcastManager.getInstance(FreeServerAdapter2.this.context).sendBroadcast(intent);
                            }
                        }, 1000);
                    }
                }
            }
        });
    }

    /**
     * Returns true only when an active network exists and reports itself connected. context must
     * be non-null to fetch ConnectivityManager.
     */
    public boolean isNetworkAvailable(Context context) {
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public int getItemCount() {
        // cities must be non-null. Its size is read on each call, so changes to the list reach the
        // view only after a notify call.
        return this.cities.size();
    }
}
