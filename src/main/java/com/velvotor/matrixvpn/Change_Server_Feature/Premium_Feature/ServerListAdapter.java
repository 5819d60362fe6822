/*
 * Shows one row per country in a premium server list, each row holding a nested list of that
 * country's cities, and turns a tap on a row into a server switch. onBindViewHolder sorts the
 * cities by usage and fills the row's name, city count, latency and usage. It loads a down-sampled
 * flag through decodeSampledBitmap and calls highlightSelected when a city matches the cached best
 * premium server or the server passed in. The tap handler stores a new Premium_Servers in
 * ServerCache and, depending on the saved tab name, may stop the running strongSwan service before
 * it closes the hosting activity and sends a local broadcast naming the country and protocol.
 * Settings come from the "DATA" shared preferences, read once in the constructor and again on each
 * tap.
 */
package com.velvotor.matrixvpn.Change_Server_Feature.Premium_Feature;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;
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

import com.mukesh.countrypicker.Country_Flag_Picker;
import com.velvotor.matrixvpn.Ads_Module.AdConfig;
import com.velvotor.matrixvpn.R;
import com.velvotor.matrixvpn.Rate_Us_Feature.VpnProfileControlActivity;
import com.velvotor.matrixvpn.Vpn_Fragments.Home_Screen;
import com.velvotor.matrixvpn.models.Cities_Server_List_Pojo_Premium;
import com.velvotor.matrixvpn.models.Parent_Server_Adapter_Premium;
import com.velvotor.matrixvpn.models.Premium_Servers;
import com.velvotor.servers.ServerCache;

import java.util.ArrayList;
import java.util.Collections;

import org.matrixvpn.strongswan.logic.CharonVpnService;

@com.mindorks.placeholderview.annotations.expand.Parent

@com.mindorks.placeholderview.annotations.expand.SingleTop

public class ServerListAdapter extends RecyclerView.Adapter<ParentServerViewHolder> {
    /**
     * One entry per country row, used as given. Binding sorts each entry's citiesList in place, so
     * the caller's objects see the new order too.
     */
    ArrayList<Parent_Server_Adapter_Premium> parentServers;
    private Context context;



    /**
     * Maps each row's country value to a flag entry; findCountry's result may be null, and binding
     * then leaves the flag image as it is.
     */
    Country_Flag_Picker flagPicker;
    com.mukesh.countrypicker.Country countryFlag;
    SharedPreferences prefs;
    String savedCountry;
    Premium_Servers selectedServer;
    /**
     * selectedServerIp and selectedCountry are filled only by the tap handler; connectValue comes
     * from the constructor and picks which latency source the bind code shows.
     */
    String selectedCountry, selectedServerIp, connectValue;
    boolean paymentStatus;
    String tabName;
    /**
     * Shared by all rows and overwritten on every bind, so it only holds the count of the row
     * bound last.
     */
    int cityCount = 0;

    /**
     * Keeps the caller's list and objects by reference. With a null context, prefs and the three
     * saved values keep their Java defaults: null for the strings and false for paymentStatus.
     */
    public ServerListAdapter(Context context, ArrayList<Parent_Server_Adapter_Premium> parentServers, Country_Flag_Picker flagPicker, Premium_Servers selectedServer) {
        this.context = context;
        this.parentServers = parentServers;
        this.flagPicker = flagPicker;
        this.selectedServer = selectedServer;
        if (context!=null) {
            this.prefs = context.getSharedPreferences("DATA", Context.MODE_PRIVATE);
            if (prefs != null) {
                // Falls back to an empty string when the key is absent, so the "1" and "2"
                // comparisons during binding fail and the first-city values are shown instead.
                connectValue = prefs.getString("Connect_value_from_api", "");
                savedCountry = prefs.getString("country", null);
                paymentStatus = prefs.getBoolean("is_payment_status", false);

            }
        }



    }

    @Override
    public ParentServerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with attachToRoot false because RecyclerView attaches the item view itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.parent_server_item, parent, false);
        return new ParentServerViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return parentServers.size();
    }

    @Override
    public void onBindViewHolder(ParentServerViewHolder holder, int position) {

        // Each bind reads the model fresh by position. Nothing is cached per holder, so rebinding
        // recomputes all texts from the current ServerCache state.
        Parent_Server_Adapter_Premium parentServerAdapter = parentServers.get(position);

        // create the nested city adapter
        // and pass this country's
        // city list to it

        countryFlag = flagPicker.findCountry(parentServerAdapter.getCountry());

        // Sorts the model's own list in place on every bind, ascending by usage. After this, index
        // 0 is the least-used city. The fallback latency and usage texts below read index 0 as the
        // row's summary.
        Collections.sort(parentServerAdapter.citiesList, (lhs, rhs) -> lhs.getUsage() - rhs.getUsage());
        // Receives the same list object that was just sorted, so the nested list gets the cities
        // in ascending usage order along with the row's country, the selected server and the
        // looked-up flag.
        CityListAdapter cityServerListAdapter = new CityListAdapter(context, parentServerAdapter.citiesList, parentServerAdapter.getCountry(), selectedServer,countryFlag);
        // set the layout manager
        // and adapter for items
        // of the nested RecyclerView



        holder.citiesList.setLayoutManager(new LinearLayoutManager(context));
        // Both calls turn off nested scrolling for the inner list so that scroll gestures are
        // handled by the outer country list.
        holder.citiesList.setNestedScrollingEnabled(false);
        ViewCompat.setNestedScrollingEnabled(holder.citiesList, false);
        holder.citiesList.setAdapter(cityServerListAdapter);



        // The adapter was assigned on the previous line, so the title takes the city count; for
        // example, a country with three cities shows its name followed by " (3)".
        if (holder.citiesList.getAdapter() != null ) {
            cityCount = holder.citiesList.getAdapter().getItemCount();
            holder.countryNameView.setText(parentServerAdapter.getCountryName()+ " (" + (cityCount) + ")");
        } else {
            holder.countryNameView.setText(parentServerAdapter.getServerIp());
        }

        // Requires a non-empty citiesList, since index 0 is read directly. A null or empty latency
        // on the least-used city shows "1000 ms", while usage is shown either way with a percent
        // sign, for example 42 becomes "42%".
        if (parentServerAdapter.citiesList.get(0)!=null && (parentServerAdapter.citiesList.get(0).getLatency()!=null && !parentServerAdapter.citiesList.get(0).getLatency().isEmpty())){
            holder.latencyText.setText(""+parentServerAdapter.citiesList.get(0).getLatency());
            holder.usageText.setText(parentServerAdapter.citiesList.get(0).getUsage()+"%");
        } else {
            holder.latencyText.setText(1000+" ms");
            holder.usageText.setText(parentServerAdapter.citiesList.get(0).getUsage()+"%");
        }

        if (countryFlag !=null){
            // Decodes the flag down-sampled toward 50 by 50 rather than at full resource size; a
            // null flag lookup leaves whatever image the view already had.
            holder.countryImage.setImageBitmap(decodeSampledBitmap(context.getResources(),countryFlag.getFlagResourceId(),50,50));
        }
        // Marks this row as selected if any of its cities matches the cached best premium server
        // or the passed-in selected server. The match is by city when the cached city is set,
        // otherwise by the same server IP. The city match uses contains, so a substring is enough.
        // Several matching cities simply call highlightSelected more than once.
        for (Cities_Server_List_Pojo_Premium pojo : parentServerAdapter.citiesList) {
            // Every branch below needs a cached best premium server; with none cached, no row is
            // highlighted and the texts set above stay.
            if (ServerCache.getBestPremiumServer() != null) {

                // Takes the city route only when the cached server has a city and a selected
                // server was passed in; a null cached city falls through to the IP route further
                // down.
                if (ServerCache.getBestPremiumServer().getCity()!=null && selectedServer!=null) {
                    // The cached city string must contain the pojo's city. For example, a cached
                    // city "New York 2" matches a pojo city "New York".
                    if (ServerCache.getBestPremiumServer().getCity().contains(pojo.getCity())) {
                        // Checks the least-used city's latency, not the matched city's. When it is
                        // missing, the else branch shows "1000 ms" and still highlights the row.
                        if (parentServerAdapter.citiesList.get(0)!=null && (parentServerAdapter.citiesList.get(0).getLatency()!=null && !parentServerAdapter.citiesList.get(0).getLatency().isEmpty())){
                            if (holder.latencyText!=null && holder.usageText!=null && parentServerAdapter.citiesList !=null) {
                                // Values "1" and "2" run the same logic: show the cached server's
                                // latency and load unless that latency is null or the literal text
                                // "null", and otherwise show the least-used city's values. Any
                                // other value always shows the least-used city's values.
                                if (connectValue.equals("1")){
                                    // The literal "null" is treated like a missing value, so a
                                    // latency saved as that text never reaches the screen.
                                    if (ServerCache.getBestPremiumServer().getLatency_value()!=null && !ServerCache.getBestPremiumServer().getLatency_value().equals("null")){
                                        holder.latencyText.setText("" + ServerCache.getBestPremiumServer().getLatency_value());
                                        holder.usageText.setText(ServerCache.getBestPremiumServer().getLoad()+"%");
                                        Log.d("bestservercity", "onBindViewHolder: "+selectedServer.getLatency_value());
                                        Log.d("bestservercity", "onBindViewHolder: "+ServerCache.getBestPremiumServer().getLoad()+"%");

                                    }else {
                                        holder.latencyText.setText(""+parentServerAdapter.citiesList.get(0).getLatency());
                                        holder.usageText.setText(parentServerAdapter.citiesList.get(0).getUsage()+"%");
                                    }

                                }else if (connectValue.equals("2")){
                                    if (ServerCache.getBestPremiumServer().getLatency_value()!=null  && !ServerCache.getBestPremiumServer().getLatency_value().equals("null")){
                                        holder.latencyText.setText("" + ServerCache.getBestPremiumServer().getLatency_value());
                                        holder.usageText.setText(ServerCache.getBestPremiumServer().getLoad()+"%");
                                        Log.d("bestservercity", "onBindViewHolder: "+selectedServer.getLatency_value());
                                        Log.d("bestservercity", "onBindViewHolder: "+ServerCache.getBestPremiumServer().getLoad()+"%");

                                    }else {
                                        holder.latencyText.setText(""+parentServerAdapter.citiesList.get(0).getLatency());
                                        holder.usageText.setText(parentServerAdapter.citiesList.get(0).getUsage()+"%");

                                    }
                                }else {
                                    holder.latencyText.setText(""+parentServerAdapter.citiesList.get(0).getLatency());
                                    holder.usageText.setText(parentServerAdapter.citiesList.get(0).getUsage()+"%");

                                }
                            }
                            // Highlights after the texts are written, so the green colors apply to
                            // the final latency and usage values.
                            highlightSelected(holder);
                            Log.d("BestServer_Value4", "" + ServerCache.getBestPremiumServer().getServer_ip());
                        } else {
                            holder.latencyText.setText("1000 ms");
                            highlightSelected(holder);
                        }
                    } else if (selectedServer!=null) {
                        // Same substring rule as the cached-city match, but against the passed-in
                        // server's city.
                        if (selectedServer.getCity().contains(pojo.getCity())) {
                            Log.d("BestServer_Value3", "" + selectedServer.getCity());

                            if (parentServerAdapter.citiesList.get(0)!=null && (parentServerAdapter.citiesList.get(0).getLatency()!=null && !parentServerAdapter.citiesList.get(0).getLatency().isEmpty())) {

                                if (holder.latencyText != null && holder.usageText != null && parentServerAdapter.citiesList != null) {
                                    // Here the passed-in server's own latency and load are
                                    // preferred over the cached server's, with the same null and
                                    // "null" text rules and the same fallback to the least-used
                                    // city.
                                    if (connectValue.equals("1")){
                                        if (selectedServer.getLatency_value()!=null && !selectedServer.getLatency_value().equals("null")){
                                            holder.latencyText.setText("" + selectedServer.getLatency_value());
                                            holder.usageText.setText(selectedServer.getLoad()+"%");
                                            Log.d("bestservercity", "onBindViewHolder: "+selectedServer.getLatency_value());
                                            Log.d("bestservercity", "onBindViewHolder: "+ServerCache.getBestPremiumServer().getLoad()+"%");

                                        }else {
                                            // setText receives the raw latency string, which is
                                            // non-null and non-empty here because of the check
                                            // above.
                                            holder.latencyText.setText(parentServerAdapter.citiesList.get(0).getLatency());
                                            holder.usageText.setText(parentServerAdapter.citiesList.get(0).getUsage()+"%");
                                        }

                                    }else if (connectValue.equals("2")){
                                        if (selectedServer.getLatency_value()!=null  && !selectedServer.getLatency_value().equals("null")){
                                            holder.latencyText.setText("" + selectedServer.getLatency_value());
                                            holder.usageText.setText(selectedServer.getLoad()+"%");
                                            Log.d("bestservercity", "onBindViewHolder: "+selectedServer.getLatency_value());
                                            Log.d("bestservercity", "onBindViewHolder: "+ServerCache.getBestPremiumServer().getLoad()+"%");

                                        }else {
                                            holder.latencyText.setText(""+parentServerAdapter.citiesList.get(0).getLatency());
                                            holder.usageText.setText(parentServerAdapter.citiesList.get(0).getUsage()+"%");

                                        }
                                    }else {
                                        holder.latencyText.setText(parentServerAdapter.citiesList.get(0).getLatency());
                                        holder.usageText.setText(parentServerAdapter.citiesList.get(0).getUsage()+"%");

                                    }

                                }
                                highlightSelected(holder);
                            } else {
                                holder.latencyText.setText("1000 ms");
                                highlightSelected(holder);
                            }
                        }
                    }
                } else {
                    // IP route, used when the cached server has no city. The row is selected when
                    // the cached server IP equals this city's IP exactly, with no substring match.
                    if (ServerCache.getBestPremiumServer().getServer_ip() != null && selectedServer != null) {
                        if (ServerCache.getBestPremiumServer().getServer_ip().equals(pojo.getServer_ip())) {
                            // Unlike the city route, this route has no empty-latency check, so it
                            // never shows "1000 ms"; it goes straight to the connectValue choice.
                            if (holder.latencyText != null && holder.usageText != null && parentServerAdapter.citiesList != null) {
                                if (connectValue.equals("1")){
                                    if (ServerCache.getBestPremiumServer().getLatency_value()!=null && !ServerCache.getBestPremiumServer().getLatency_value().equals("null")){
                                        holder.latencyText.setText("" + ServerCache.getBestPremiumServer().getLatency_value());
                                        holder.usageText.setText(ServerCache.getBestPremiumServer().getLoad()+"%");
                                        Log.d("bestservercity", "onBindViewHolder: "+selectedServer.getLatency_value());
                                        Log.d("bestservercity", "onBindViewHolder: "+ServerCache.getBestPremiumServer().getLoad()+"%");

                                    }else {
                                        holder.latencyText.setText(""+parentServerAdapter.citiesList.get(0).getLatency());
                                        holder.usageText.setText(parentServerAdapter.citiesList.get(0).getUsage()+"%");
                                    }

                                }else if (connectValue.equals("2")){
                                    if (ServerCache.getBestPremiumServer().getLatency_value()!=null  && !ServerCache.getBestPremiumServer().getLatency_value().equals("null")){
                                        holder.latencyText.setText("" + ServerCache.getBestPremiumServer().getLatency_value());
                                        holder.usageText.setText(ServerCache.getBestPremiumServer().getLoad()+"%");
                                        Log.d("bestservercity", "onBindViewHolder: "+selectedServer.getLatency_value());
                                        Log.d("bestservercity", "onBindViewHolder: "+ServerCache.getBestPremiumServer().getLoad()+"%");

                                    }else {
                                        holder.latencyText.setText(""+parentServerAdapter.citiesList.get(0).getLatency());
                                        holder.usageText.setText(parentServerAdapter.citiesList.get(0).getUsage()+"%");

                                    }
                                }else {
                                    holder.latencyText.setText(""+parentServerAdapter.citiesList.get(0).getLatency());
                                    holder.usageText.setText(parentServerAdapter.citiesList.get(0).getUsage()+"%");

                                }
                            }
                            highlightSelected(holder);
                        }
                    } else if (selectedServer != null) {
                        if (selectedServer.getServer_ip().equals(pojo.getServer_ip())) {
                            Log.d("BestServer_Value3", "" + selectedServer.getCity());
                            if (holder.latencyText != null && holder.usageText != null && parentServerAdapter.citiesList != null) {
                                // Even though the match came from the passed-in server, the
                                // latency and load shown here are read from the cached best
                                // premium server.
                                if (connectValue.equals("1")){
                                    if (ServerCache.getBestPremiumServer().getLatency_value()!=null && !ServerCache.getBestPremiumServer().getLatency_value().equals("null")){
                                        holder.latencyText.setText("" + ServerCache.getBestPremiumServer().getLatency_value());
                                        holder.usageText.setText(ServerCache.getBestPremiumServer().getLoad()+"%");
                                        Log.d("bestservercity", "onBindViewHolder: "+selectedServer.getLatency_value());
                                        Log.d("bestservercity", "onBindViewHolder: "+ServerCache.getBestPremiumServer().getLoad()+"%");

                                    }else {
                                        holder.latencyText.setText(""+parentServerAdapter.citiesList.get(0).getLatency());
                                        holder.usageText.setText(parentServerAdapter.citiesList.get(0).getUsage()+"%");
                                    }

                                }else if (connectValue.equals("2")){
                                    if (ServerCache.getBestPremiumServer().getLatency_value()!=null  && !ServerCache.getBestPremiumServer().getLatency_value().equals("null")){
                                        holder.latencyText.setText("" + ServerCache.getBestPremiumServer().getLatency_value());
                                        holder.usageText.setText(ServerCache.getBestPremiumServer().getLoad()+"%");
                                        Log.d("bestservercity", "onBindViewHolder: "+selectedServer.getLatency_value());
                                        Log.d("bestservercity", "onBindViewHolder: "+ServerCache.getBestPremiumServer().getLoad()+"%");

                                    }else {
                                        holder.latencyText.setText(""+parentServerAdapter.citiesList.get(0).getLatency());
                                        holder.usageText.setText(parentServerAdapter.citiesList.get(0).getUsage()+"%");

                                    }
                                }else {
                                    holder.latencyText.setText(""+parentServerAdapter.citiesList.get(0).getLatency());
                                    holder.usageText.setText(parentServerAdapter.citiesList.get(0).getUsage()+"%");

                                }
                            }
                            highlightSelected(holder);
                        } else {
                            // Only logs; a non-matching city leaves the row's texts and colors
                            // unchanged.
                            Log.d("BestServer_Value2", "" + selectedServer.getCity());
                        }

                    }
                }
            }
        }


        // The listener is replaced on every bind and captures this bind's parentServerAdapter, so
        // a tap always acts on the country currently shown in the holder.
        holder.radioButton.setOnClickListener(v -> {
            // Counts taps across the app in a static counter and saves it under "Counter_Value",
            // so the count is written to storage on every tap, even when the switch later stops
            // for lack of network.
            AdConfig.clickCounter++;
            selectedServerIp = parentServerAdapter.getServerIp();
            selectedCountry = parentServerAdapter.getCountry();

            // Taps on rows whose model has no server IP or no country do nothing at all, not even
            // the ServerCache write.
            if (selectedServerIp != null && selectedCountry != null) {

                prefs = context.getSharedPreferences("DATA", Context.MODE_PRIVATE);
                if (prefs != null) {
                    SharedPreferences.Editor editor = prefs.edit();
                    // An absent tab name becomes an empty string, which matches none of the named
                    // tabs and lands in the final else branch.
                    tabName = prefs.getString("tab_name", "");
                    Log.d("Tab_Nameee", "" + tabName);
                    if (editor != null) {
                        editor.putInt("Counter_Value", AdConfig.clickCounter).apply();
                    }
                }


                // Describes the new choice from the country row's own fields, not from any city,
                // including its selected city, latency and usage as load.
                Premium_Servers server = new Premium_Servers();

                server.setCountry(parentServerAdapter.getCountry());


                server.setLatency_value(parentServerAdapter.getLatency());
                server.setServer_ip(parentServerAdapter.getServerIp());
                server.setCountry_name(parentServerAdapter.getCountryName());
                server.setCity(parentServerAdapter.getSelectedCity());
                server.setLoad(parentServerAdapter.getUsage());

                // Sets the static flag before any network check, so it is already true even when
                // the tap ends with an "Internet Is Required" toast.
                Home_Screen.isVpnEnabled=true;

                Log.d("Selected_parent_Premium", parentServerAdapter.getSelectedCity() + "   " + parentServerAdapter.getUsage()+ "   " + parentServerAdapter.getServerIp());

                // Saves the new server under the best-premium-server key before the protocol
                // branch runs, so it is stored whether or not the switch goes ahead.
                ServerCache.saveObject(ServerCache.bestPremiumServerKey, server);

                // For the udp and tcp tabs the running VPN is not stopped here; the activity
                // closes and the broadcast carries only the country and the protocol name.
                if (tabName.equals("udp_connection")) {

                    if (isNetworkAvailable(context)) {
                        ((Activity) context).finish();
                        Intent intent = new Intent("custom-message_premium");
                        intent.putExtra("ValueId_premium", parentServerAdapter.getCountry());
                        intent.putExtra("protocol_value_premium", "udp");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    } else {
                        Toast.makeText(context, "Internet Is Required..!!", Toast.LENGTH_SHORT).show();
                        // Clears the radio button that the tap checked, so the row does not look
                        // chosen when no switch happened.
                        holder.radioButton.setChecked(false);
                    }


                } else if (tabName.equals("tcp_connection")) {

                    if (isNetworkAvailable(context)) {
                        ((Activity) context).finish();
                        Intent intent = new Intent("custom-message_premium");
                        intent.putExtra("ValueId_premium", parentServerAdapter.getCountry());
                        intent.putExtra("protocol_value_premium", "tcp");

                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    } else {
                        Toast.makeText(context, "Internet Is Required..!!", Toast.LENGTH_SHORT).show();
                        holder.radioButton.setChecked(false);
                    }


                } else if (tabName.equals("ikev2_connected")) {
                    if (context != null) {
                        if (isNetworkAvailable(context)) {
                            if (VpnProfileControlActivity.isVpnConnectionReady()) {
                                if (parentServerAdapter.getCountry() == null) {
                                    Toast.makeText(context, "Cant Connect , Try Again..", Toast.LENGTH_SHORT).show();

                                } else {

                                    // Only sends the disconnect action when the static service
                                    // reference is set; it does not wait for the service to stop
                                    // before the broadcast goes out.
                                    if (VpnProfileControlActivity.vpnService!=null) {
                                        Intent stopVPN = new Intent(context, CharonVpnService.class);
                                        stopVPN.setAction("org.matrixvpn.strongswan.CharonVpnService.DISCONNECT");
                                        context.startService(stopVPN);
                                    }
                                    ((Activity) context).finish();

                                    Intent intent = new Intent("custom-messages_premium");
                                    intent.putExtra("ValueId2_ikev2", parentServerAdapter.getCountry());
                                    intent.putExtra("protocol_value_2", "ikev2");

                                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                                }

                            } else {
                                if (parentServerAdapter.getCountry() == null) {
                                    Toast.makeText(context, "Cant Connect , Try Again..", Toast.LENGTH_SHORT).show();

                                } else {

                                    if (VpnProfileControlActivity.vpnService!=null) {
                                        Intent stopVPN = new Intent(context, CharonVpnService.class);
                                        stopVPN.setAction("org.matrixvpn.strongswan.CharonVpnService.DISCONNECT");
                                        context.startService(stopVPN);
                                    }
                                    ((Activity) context).finish();

                                    Intent intent = new Intent("custom-messages_premium");
                                    intent.putExtra("ValueId2_ikev2", parentServerAdapter.getCountry());
                                    intent.putExtra("protocol_value_2", "ikev2");

                                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                                }

                            }
                        } else {
                            Toast.makeText(context, "No Internet Available", Toast.LENGTH_SHORT).show();
                            holder.radioButton.setChecked(false);
                        }

                    }


                } else if (tabName.equals("auto_connected")) {

                    if (context != null) {
                        if (isNetworkAvailable(context)) {
                            if (VpnProfileControlActivity.isVpnConnectionReady()) {

                                if (VpnProfileControlActivity.vpnService!=null) {
                                    Intent stopVPN = new Intent(context, CharonVpnService.class);
                                    stopVPN.setAction("org.matrixvpn.strongswan.CharonVpnService.DISCONNECT");
                                    context.startService(stopVPN);
                                }

                                // The posted block captures context and parentServerAdapter and
                                // runs after the one-second delay no matter what happens to the
                                // row in between.
                                new Handler().postDelayed(() -> {
                                    ((Activity) context).finish();

                                    Intent intent = new Intent("custom-messages_server_ovpn_premium");
                                    intent.putExtra("ValueId_ovpn_premium", parentServerAdapter.getCountry());
                                    intent.putExtra("protocol_value_ovpn_premium", "auto");

                                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                                }, 1000);


                            } else {

                                ((Activity) context).finish();

                                Intent intent = new Intent("custom-messages_server_ovpn_premium");
                                intent.putExtra("ValueId_ovpn_premium", parentServerAdapter.getCountry());
                                intent.putExtra("protocol_value_ovpn_premium", "auto");

                                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);


                            }
                        } else {
                            Toast.makeText(context, "No Internet Available", Toast.LENGTH_SHORT).show();
                            holder.radioButton.setChecked(false);
                        }
                    }

                } else {

                    if (context != null) {
                        if (isNetworkAvailable(context)) {
                            if (VpnProfileControlActivity.isVpnConnectionReady()) {

                                if (VpnProfileControlActivity.vpnService!=null) {
                                    Intent stopVPN = new Intent(context, CharonVpnService.class);
                                    stopVPN.setAction("org.matrixvpn.strongswan.CharonVpnService.DISCONNECT");
                                    context.startService(stopVPN);
                                }

                                new Handler().postDelayed(() -> {
                                    ((Activity) context).finish();

                                    Intent intent = new Intent("custom-messages_server_ovpn_premium");
                                    intent.putExtra("ValueId_ovpn_premium", parentServerAdapter.getCountry());
                                    intent.putExtra("protocol_value_ovpn_premium", "auto");

                                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                                }, 1000);

                            } else {

                                ((Activity) context).finish();

                                Intent intent = new Intent("custom-messages_server_ovpn_premium");
                                intent.putExtra("ValueId_ovpn_premium", parentServerAdapter.getCountry());
                                intent.putExtra("protocol_value_ovpn_premium", "auto");

                                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                            }
                        } else {
                            Toast.makeText(context, "No Internet Available", Toast.LENGTH_SHORT).show();
                            holder.radioButton.setChecked(false);
                        }
                    }

                }


            }
        });
    }

    /**
     * Returns true only when an active network exists and reports itself connected; no active
     * network gives false.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return (activeNetworkInfo != null && activeNetworkInfo.isConnected());
    }

    /**
     * Applies the selected look: a green button tint and green text for the name, latency and
     * usage, a gray_mid tint on the button background, and a green SRC_IN filter on the toggle
     * icon. It also checks the button. Nothing in the shown code undoes these colors for a row
     * that is no longer selected.
     */
    public void highlightSelected(ParentServerViewHolder parentViewHolder) {
        // A single-state list keyed on state_enabled, so the green applies while the view is
        // enabled.
        ColorStateList colorStateList = new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_enabled}},
                new int[]{context.getResources().getColor(R.color.colorgreen)}
        );

        // Wraps the current background so that DrawableCompat tinting also works on older platform
        // versions.
        Drawable currentDrawable = DrawableCompat.wrap(parentViewHolder.radioButton.getBackground());
        DrawableCompat.setTint(currentDrawable, context.getResources().getColor(R.color.gray_mid));

        parentViewHolder.radioButton.setBackground(currentDrawable);
        parentViewHolder.radioButton.setButtonTintList(colorStateList);
        parentViewHolder.radioButton.setChecked(true);
        parentViewHolder.countryNameView.setTextColor(colorStateList);
        parentViewHolder.latencyText.setTextColor(colorStateList);
        parentViewHolder.usageText.setTextColor(colorStateList);
        parentViewHolder.toggleIcon.setColorFilter(ContextCompat.getColor(context, R.color.colorgreen), PorterDuff.Mode.SRC_IN);
    }

    /**
     * Divides each side by its requested size and rounds, then takes the smaller ratio. For
     * example, 150 high by 200 wide with a 50 by 50 request gives round(3.0)=3 and round(4.0)=4,
     * so 3. An image no larger than the request on both sides keeps 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options wh, int reqW, int reqH) {
        int height = wh.outHeight;
        int width = wh.outWidth;
        int inSampleSize = 1;
        if (height > reqH || width > reqW) {
            final int halfHeight = Math.round((float) height / (float) reqH);
            final int halfWidth = Math.round((float) width / (float) reqW);
            inSampleSize = Math.min(halfHeight, halfWidth);
        }
        return inSampleSize;
    }

    /**
     * Decodes twice. The first pass only fills outWidth and outHeight without allocating pixels,
     * and the second decodes for real at the sample size computed from them.
     */
    public static Bitmap decodeSampledBitmap(Resources res, int resId, int reqW, int reqH) {

        // get the options instance
        final BitmapFactory.Options wh = new BitmapFactory.Options();
        wh.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, wh);

        // update sample size
        wh.inSampleSize = calculateInSampleSize(wh, reqW, reqH);
        // Must be reset, or the second decode would again return only bounds instead of a bitmap.
        wh.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, wh);
    }

    @Override
    public long getItemId(int position) {
        // The id is simply the row's position, so a row's id changes when entries are inserted or
        // removed before it.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Every position gets its own view type, so RecyclerView only hands a recycled holder back
        // to the same position and creates a new holder for each new position.
        return position;
    }

}
