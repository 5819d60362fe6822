/*
 * Lists premium servers for one country, one row per city, and turns a tap on a row or on its
 * radio button into a connection request. The constructor reads the payment flag from the "DATA"
 * preferences once. Binding fills each row's name, load, latency and flag, and attaches two click
 * handlers that run the same flow. A paid tap bumps the shared ad click counter, caches the chosen
 * server through ServerCache, then, depending on the stored "tab_name", finishes the hosting
 * Activity and sends a local broadcast carrying the country and protocol. Where a tunnel is up,
 * some branches first ask the strongSwan service to disconnect.
 */
package com.velvotor.matrixvpn.Change_Server_Feature.Premium_Feature;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velvotor.matrixvpn.Ads_Module.AdConfig;
import com.velvotor.matrixvpn.R;
import com.velvotor.matrixvpn.Rate_Us_Feature.VpnProfileControlActivity;
import com.velvotor.matrixvpn.Vpn_Fragments.Home_Screen;
import com.velvotor.matrixvpn.models.Cities_Server_List_Pojo_Premium;
import com.velvotor.matrixvpn.models.Response_Pojo;
import com.velvotor.servers.ServerCache;

import java.util.ArrayList;

import org.matrixvpn.strongswan.logic.CharonVpnService;

/**
 * The context must be an Activity: every connection branch casts it to Activity to finish it, so
 * any other Context throws ClassCastException on the first tap that gets that far.
 */
public class PremiumCityAdapter extends RecyclerView.Adapter<CityChildViewHolder> {
    public Context context;
    /**
     * These fields are shared by every row. Binding and each click overwrite serverIp, country and
     * tabName, so they hold only the values from the last row bound or the last tap, not per-row
     * state.
     */
    String serverIp, country, cityKey, tabName, savedCountry;
    /**
     * Backs the list by position; getItemCount and binding read it directly, so a null list throws
     * on the first layout pass.
     */
    public ArrayList<Cities_Server_List_Pojo_Premium> cities;
    /**
     * Supplies one flag resource for every row, because all the cities share this one picker
     * country.
     */
    com.mukesh.countrypicker.Country countryPicker;
    SharedPreferences prefs;
    /**
     * Read only in the constructor, so a change to is_payment_status while the list is open is not
     * seen until a new adapter is built.
     */
    boolean isPaymentDone;

    public PremiumCityAdapter(Context context, ArrayList<Cities_Server_List_Pojo_Premium> cities, String cityKey, com.mukesh.countrypicker.Country countryPicker) {
        this.context = context;
        this.cities = cities;
        this.cityKey = cityKey;
        this.countryPicker = countryPicker;
        // With a null context the preferences are never read and isPaymentDone stays false. The
        // click handlers then do nothing, because they test context first.
        if (context != null){
            prefs = this.context.getSharedPreferences("DATA", Context.MODE_PRIVATE);
            savedCountry = prefs.getString("country", null);
            isPaymentDone = prefs.getBoolean("is_payment_status", false);
        }
    }

    @Override
    public CityChildViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        return createChildViewHolder(parent, i);
    }

    @Override
    public void onBindViewHolder(CityChildViewHolder cityChildViewHolder, final int i) {
        bindChildView(cityChildViewHolder, i);

    }

    /**
     * Returning the position as the view type gives each row its own type, so RecyclerView only
     * reuses a holder for the same position. With 10 cities there are 10 types and no holder moves
     * between rows.
     */
    @Override
    public int getItemViewType(int i) {
        return i;
    }

    @Override
    public int getItemCount() {
        return cities.size();
    }

    /**
     * Ids are just positions, so the id a row gets changes if the list is reordered.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

    public CityChildViewHolder createChildViewHolder(ViewGroup view, int i) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is passed
        // only so the row's layout params resolve against it.
        View convertView = LayoutInflater.from(view.getContext()).inflate(R.layout.child_city_item_, view, false);
        return new CityChildViewHolder(convertView);
    }

    /**
     * Fills one row and wires its two click targets. The radio uses an inline listener and the row
     * container uses handleCityClick, and both reach the same payment gate and protocol dispatch.
     */
    public void bindChildView(final CityChildViewHolder childHolder, final int position) {
        final Cities_Server_List_Pojo_Premium city = cities.get(position);

        // Shows the city with a one-based index, so a city named Oslo at position 0 reads Oslo_1.
        childHolder.cityNameView.setText(city.getCity() + "_" + (position + 1));
        // Load is shown as a percentage; a usage of 45 reads 45%.
        childHolder.usageView.setText(city.getUsage() + "%");

        // Latency and flag are filled only when the server ip is present; rows without one keep
        // the layout's own text and image.
        serverIp = city.getServer_ip();
        if (serverIp != null) {
            ColorStateList colorStateList = new ColorStateList(
                    new int[][]{
                            new int[]{android.R.attr.state_enabled},
                    },
                    new int[]{
                            context.getResources().getColor(R.color.colorgreen),
                    }
            );


            String latency = city.getLatency();

            // A null or empty latency falls back to the text "1000 ms". Otherwise the value is
            // shown exactly as given, with no unit added.
            if (latency != null && !latency.equals("") && !latency.isEmpty()) {
                childHolder.latencyView.setText(latency + "");
            } else {
                childHolder.latencyView.setText("1000 ms");
            }

            if (countryPicker != null) {
                childHolder.flagView.setImageResource(countryPicker.getFlagResourceId());
            }

        }
        // Inline version of the same flow as handleCityClick, except that the delayed auto steps
        // are written as lambdas here instead of helper calls.
        childHolder.selectRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (context != null) {
                    // isPaymentDone comes from the constructor. Unpaid taps skip to the else
                    // branch, which closes the screen and asks for the dialog.
                    if (isPaymentDone) {
                        // The static counter goes up before the null checks, so a tap on a row
                        // with no ip or country still counts. For example, 3 becomes 4, but 4 is
                        // written to Counter_Value only when both the ip and the country exist.
                        AdConfig.clickCounter += 1;
                        serverIp = city.getServer_ip();
                        country = city.getCountry();

                        // A row missing an ip or a country ignores the tap apart from the counter
                        // bump, and no toast is shown.
                        if (serverIp != null && country != null) {

                            prefs = context.getSharedPreferences("DATA", Context.MODE_PRIVATE);
                            if (prefs != null) {
                                SharedPreferences.Editor myEdit = prefs.edit();
                                // tab_name selects the protocol branch below. A missing key gives
                                // an empty string, which matches none of the named tabs and falls
                                // into the final auto branch.
                                tabName = prefs.getString("tab_name", "");  // "" is default value

                                if (myEdit != null) {
                                    // apply updates the in-memory preferences at once and writes
                                    // them to disk in the background.
                                    myEdit.putInt("Counter_Value", AdConfig.clickCounter).apply();
                                }

                            }

                            // The chosen server is cached before the internet check, so it stays
                            // stored even when the tap is then rejected for lack of a network.
                            Response_Pojo response_pojo = new Response_Pojo();
                            response_pojo.setCountry(city.getCountry());
                            response_pojo.setLatency_value(city.getLatency());
                            response_pojo.setServer_ip(city.getServer_ip());
                            response_pojo.setCountry_name(city.getCountryName());
                            response_pojo.setCity(city.getCity());
                            response_pojo.setLoad(city.getUsage());
                            // Set before any branch runs, including the branches that then only
                            // show a no-internet toast.
                            Home_Screen.isVpnEnabled=true;
                            ServerCache.saveObject(ServerCache.bestPremiumServerKey,response_pojo);


                            // UDP and TCP taps send the same "custom-message_premium" action and
                            // differ only in the protocol extra. Neither sends a disconnect to a
                            // running tunnel first.
                            if (tabName.equals("udp_connection")) {
                                if (isInternetAvailable(context)) {
                                    ((Activity) context).finish();
                                    // finish runs first but only schedules the Activity's
                                    // teardown, so the same context can still send the broadcast
                                    // that follows.
                                    Intent intent = new Intent("custom-message_premium");
                                    intent.putExtra("ValueId_premium", city.getCountry());
                                    intent.putExtra("protocol_value_premium", "udp");
                                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                                } else {

                                    Toast.makeText(context, "Internet Is Required..!!", Toast.LENGTH_SHORT).show();
                                    // Unchecks the radio so that a rejected tap does not leave the
                                    // row looking selected.
                                    childHolder.selectRadio.setChecked(false);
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
                                    childHolder.selectRadio.setChecked(false);
                                }


                            } else if (tabName.equals("ikev2_connected")) {
                                // IKEv2 uses its own action and extra names. When a tunnel is up
                                // and the service object exists, a disconnect is sent and the new
                                // request follows at once, with no delay.
                                if (isInternetAvailable(context)) {
                                    if (VpnProfileControlActivity.isVpnConnected()) {
                                        if (city.getCountry() == null) {
                                            Toast.makeText(context, "Cant Connect , Try Again..", Toast.LENGTH_SHORT).show();
                                        } else {

                                            if (VpnProfileControlActivity.vpnService != null) {

                                                // Asks the strongSwan service to drop its tunnel
                                                // through the action string it listens for.
                                                // startService returns before the disconnect takes
                                                // place.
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
                                    childHolder.selectRadio.setChecked(false);
                                }


                            } else if (tabName.equals("auto_connected")) {
                                // When no tunnel is up, the request goes out at once. Otherwise a
                                // disconnect is sent, and finishing and broadcasting wait one
                                // second.
                                if (context != null) {
                                    if (isInternetAvailable(context)) {
                                        if (!VpnProfileControlActivity.isVpnConnected()) {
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
                                            // The Handler binds to the looper of the clicking
                                            // thread, which is the main thread, and leaves a
                                            // one-second gap between the disconnect request and
                                            // the connect broadcast.
                                            new Handler().postDelayed(() -> {

                                                ((Activity) context).finish();
                                                Intent intent = new Intent("custom-messages_server_ovpn_premium");
                                                intent.putExtra("ValueId_ovpn_premium", city.getCountry());
                                                intent.putExtra("protocol_value_ovpn_premium", "auto");
                                                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                                            }, 1000);
                                        }
                                    } else {
                                        Toast.makeText(context, "No Internet Available", Toast.LENGTH_SHORT).show();
                                        childHolder.selectRadio.setChecked(false);
                                    }
                                }
                            } else {
                                // Covers the empty default and any tab value not matched above,
                                // and sends the same auto request as auto_connected.
                                if (context != null) {
                                    if (isInternetAvailable(context)) {
                                        if (!VpnProfileControlActivity.isVpnConnected()) {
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
                                            new Handler().postDelayed(() -> {

                                                ((Activity) context).finish();
                                                Intent intent = new Intent("custom-messages_server_ovpn_premium");
                                                intent.putExtra("ValueId_ovpn_premium", city.getCountry());
                                                intent.putExtra("protocol_value_ovpn_premium", "auto");
                                                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                                            }, 1000);
                                        }
                                    } else {
                                        Toast.makeText(context, "No Internet Available", Toast.LENGTH_SHORT).show();
                                        childHolder.selectRadio.setChecked(false);
                                    }
                                }

                            }
                        }
                    } else {
                        ((Activity) context).finish();
                        // Unpaid users get no connection: the list closes and a dialog request is
                        // broadcast with no extras.
                        Intent intent = new Intent("custom-message_show_dialog");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }

                }
            }
        });

        // Set OnClickListener for LinearLayout as a whole
        childHolder.itemLayout.setOnClickListener(v -> handleCityClick(city, childHolder, v));
    }

    /**
     * Counterpart of the radio listener for a tap on the whole row, with the same payment gate,
     * counter, cache write and tab dispatch. The delayed auto steps are moved into
     * launchOvpnAutoConnect and startOvpnAutoConnect.
     */
    private void handleCityClick(Cities_Server_List_Pojo_Premium city, CityChildViewHolder childHolder, View v) {
        if (context != null) {
            if (isPaymentDone) {
                AdConfig.clickCounter += 1;
                serverIp = city.getServer_ip();
                country = city.getCountry();

                // Both the ip and the country must be non-null. Otherwise the tap ends here after
                // only the counter increment.
                if (serverIp != null && country != null) {
                    prefs = context.getSharedPreferences("DATA", Context.MODE_PRIVATE);
                    if (prefs != null) {
                        SharedPreferences.Editor myEdit = prefs.edit();
                        // An absent tab_name gives an empty string, which routes to the final else
                        // branch and an auto request.
                        tabName = prefs.getString("tab_name", "");  // "" is default value

                        if (myEdit != null) {
                            myEdit.putInt("Counter_Value", AdConfig.clickCounter).apply();
                        }
                    }

                    Response_Pojo response_pojo = new Response_Pojo();
                    response_pojo.setCountry(city.getCountry());
                    response_pojo.setLatency_value(city.getLatency());
                    response_pojo.setServer_ip(city.getServer_ip());
                    response_pojo.setCountry_name(city.getCountryName());
                    response_pojo.setCity(city.getCity());
                    response_pojo.setLoad(city.getUsage());
                    Home_Screen.isVpnEnabled=true;
                    // The cache write happens before any network check, so it is stored even for a
                    // tap that is later rejected.
                    ServerCache.saveObject(ServerCache.bestPremiumServerKey, response_pojo);

                    // UDP and TCP differ only in the protocol extra of the shared
                    // "custom-message_premium" broadcast.
                    if (tabName.equals("udp_connection")) {
                        if (isInternetAvailable(context)) {
                            ((Activity) context).finish();
                            Intent intent = new Intent("custom-message_premium");
                            intent.putExtra("ValueId_premium", city.getCountry());
                            intent.putExtra("protocol_value_premium", "udp");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        } else {
                            Toast.makeText(context, "Internet Is Required..!!", Toast.LENGTH_SHORT).show();
                            childHolder.selectRadio.setChecked(false);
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
                            childHolder.selectRadio.setChecked(false);
                        }
                    } else if (tabName.equals("ikev2_connected")) {
                        if (isInternetAvailable(context)) {
                            // With a tunnel up, a disconnect is sent only if vpnService is
                            // non-null. In every case with a country, the Activity closes and the
                            // IKEv2 request goes out immediately.
                            if (VpnProfileControlActivity.isVpnConnected()) {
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
                            // Offline taps keep the list open and clear the radio so the row does
                            // not look chosen.
                            Toast.makeText(context, "No Internet Available", Toast.LENGTH_SHORT).show();
                            childHolder.selectRadio.setChecked(false);
                        }
                    } else if (tabName.equals("auto_connected")) {
                        if (context != null) {
                            if (isInternetAvailable(context)) {
                                // Without a tunnel up, the auto request goes out immediately;
                                // otherwise the disconnect is sent first.
                                if (!VpnProfileControlActivity.isVpnConnected()) {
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
                                    // After one second on the main thread, the helper finishes the
                                    // Activity and sends the auto request for this city.
                                    new Handler().postDelayed(() -> launchOvpnAutoConnect(city), 1000);
                                }
                            } else {
                                Toast.makeText(context, "No Internet Available", Toast.LENGTH_SHORT).show();
                                childHolder.selectRadio.setChecked(false);
                            }
                        }
                    } else {
                        if (context != null) {
                            if (isInternetAvailable(context)) {
                                // Same steps as the auto_connected branch, reached by the empty
                                // tab name or any tab value not matched above.
                                if (!VpnProfileControlActivity.isVpnConnected()) {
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
                                    // Delayed the same way as the auto_connected branch, but
                                    // through startOvpnAutoConnect.
                                    new Handler().postDelayed(() -> startOvpnAutoConnect(city), 1000);
                                }
                            } else {
                                Toast.makeText(context, "No Internet Available", Toast.LENGTH_SHORT).show();
                                childHolder.selectRadio.setChecked(false);
                            }
                        }
                    }
                }
            } else {
                ((Activity) context).finish();
                // The broadcast carries no extras; anything that listens for it only learns that
                // the user has not paid.
                Intent intent = new Intent("custom-message_show_dialog");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        }
    }

    /**
     * Delayed tail of the auto_connected path. context must still be an Activity, and the
     * broadcast carries the city's country with protocol "auto".
     */
    private void launchOvpnAutoConnect(Cities_Server_List_Pojo_Premium city) {
        ((Activity) context).finish();
        Intent intent = new Intent("custom-messages_server_ovpn_premium");
        intent.putExtra("ValueId_ovpn_premium", city.getCountry());
        intent.putExtra("protocol_value_ovpn_premium", "auto");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Takes the same steps as launchOvpnAutoConnect and serves as the delayed tail of the fallback
     * tab branch.
     */
    private void startOvpnAutoConnect(Cities_Server_List_Pojo_Premium city) {
        ((Activity) context).finish();
        Intent intent = new Intent("custom-messages_server_ovpn_premium");
        intent.putExtra("ValueId_ovpn_premium", city.getCountry());
        intent.putExtra("protocol_value_ovpn_premium", "auto");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }




    /**
     * Returns true only when an active network exists and reports itself connected. A connecting
     * or absent network gives false, which sends the tap to a toast branch.
     */
    public boolean isInternetAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, and the null check
        // below turns that into false.
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }
}
