/*
 * Shows premium server countries as expandable rows, each with a nested list of its cities, and
 * turns a tap on a row's radio button into a connect request. Binding sorts each country's cities
 * by usage, shows the least-used city's latency and usage, and draws a downsampled flag. For
 * unpaid users a tap closes the hosting activity and broadcasts a request for a dialog. Otherwise
 * the tap caches the chosen server, sends a disconnect to CharonVpnService when the tunnel reports
 * ready, closes the activity and broadcasts the country with a protocol chosen from the saved tab
 * name. The context must be an Activity, because the click path casts it.
 */
package com.velvotor.matrixvpn.Change_Server_Feature.Premium_Feature;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.view.ViewCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mukesh.countrypicker.Country_Flag_Picker;
import com.mukesh.countrypicker.Country;
import com.velvotor.matrixvpn.Ads_Module.AdConfig;
import com.velvotor.matrixvpn.R;
import com.velvotor.matrixvpn.Rate_Us_Feature.VpnProfileControlActivity;
import com.velvotor.matrixvpn.Vpn_Fragments.Home_Screen;
import com.velvotor.matrixvpn.models.Parent_Server_Adapter_Premium;
import com.velvotor.matrixvpn.models.Premium_Servers;
import com.velvotor.servers.ServerCache;

import java.util.ArrayList;
import java.util.Collections;

import org.matrixvpn.strongswan.logic.CharonVpnService;

@com.mindorks.placeholderview.annotations.expand.Parent
@com.mindorks.placeholderview.annotations.expand.SingleTop
public class PremiumServerAdapter extends RecyclerView.Adapter<ParentServerItemHolder> {

    private Context context;
    ArrayList<Parent_Server_Adapter_Premium> parentServers;
    /**
     * Set from the tapped row on each paid click; a null IP or country ends the click before
     * anything is saved or sent.
     */
    String selectedServerIp, selectedCountry;
    /**
     * Shared by every binding, so it only holds the city count of the most recently bound row.
     */
    int cityCount = 0;

    Country_Flag_Picker flagPicker;
    Country countryFlag;
    SharedPreferences prefs;
    String connectValue, savedCountry, tabName;

    /**
     * Read once in the constructor, so a payment recorded after this adapter is built is not seen
     * until a new one is made.
     */
    boolean isPaymentDone;

    /**
     * The list is stored as passed in; binding sorts each entry's city list in place.
     */
    public PremiumServerAdapter(Context context, ArrayList<Parent_Server_Adapter_Premium> parentServers, Country_Flag_Picker flagPicker) {
        this.context = context;
        this.parentServers = parentServers;
        this.flagPicker = flagPicker;

        // With a null context, prefs stay null and isPaymentDone stays false.
        if (context != null) {
            this.prefs = this.context.getSharedPreferences("DATA", Context.MODE_PRIVATE);
            if (this.prefs != null) {
                this.connectValue = this.prefs.getString("Connect_value_from_api", "");
                this.savedCountry = this.prefs.getString("country", null);
                this.isPaymentDone = this.prefs.getBoolean("is_payment_status",false);
            }
        }
    }

    @Override
    public ParentServerItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent for its layout params but not attached; RecyclerView
        // attaches the view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.parent_server_item, parent, false);
        return new ParentServerItemHolder(view);
    }

    @Override
    public void onBindViewHolder(ParentServerItemHolder holder, int position) {
        final Parent_Server_Adapter_Premium parentServerItem = parentServers.get(position);
        // Null when the picker finds no match for the code; the flag image is then left as it was.
        countryFlag = flagPicker.findCountry(parentServerItem.getCountry());
        // Sorts in place by ascending usage on every bind, so index 0 is the least-loaded city.
        // For example, usages 40, 12 and 75 become 12, 40 and 75, and the row shows 12%.
        Collections.sort(parentServerItem.citiesList, (lhs, rhs) -> lhs.getUsage() - rhs.getUsage());
        // A fresh city adapter and layout manager are made on every bind, given the same sorted
        // list and the looked-up flag.
        PremiumCityAdapter cityServerAdapter = new PremiumCityAdapter(context, parentServerItem.citiesList, parentServerItem.getCountry(), countryFlag);
        holder.citiesList.setLayoutManager(new LinearLayoutManager(context));
        // Nested scrolling is off, so drags on the inner list scroll the outer list instead.
        holder.citiesList.setNestedScrollingEnabled(false);
        ViewCompat.setNestedScrollingEnabled(holder.citiesList, false);
        holder.citiesList.setAdapter(cityServerAdapter);
        if (holder.citiesList.getAdapter() != null) {
            cityCount = holder.citiesList.getAdapter().getItemCount();
            // The title is the country name plus its city count; for example, three cities give
            // "France (3)".
            holder.countryNameView.setText(parentServerItem.getCountryName() + " (" + cityCount + ")");
        } else {
            holder.countryNameView.setText(parentServerItem.getServerIp());
        }

        // A missing or empty latency on the first city falls back to the text "1000 ms"; a present
        // value is shown exactly as stored, with no unit added.
        if (parentServerItem.citiesList.get(0) == null || parentServerItem.citiesList.get(0).getLatency() == null || parentServerItem.citiesList.get(0).getLatency().isEmpty()) {
            holder.latencyText.setText("1000 ms");
            holder.usageText.setText(parentServerItem.citiesList.get(0).getUsage() + "%");
        } else {
            holder.latencyText.setText("" + parentServerItem.citiesList.get(0).getLatency());
            holder.usageText.setText(parentServerItem.citiesList.get(0).getUsage() + "%");
        }
        if (countryFlag != null) {
            // Flags are decoded downsampled toward 50 by 50 pixels, which keeps bitmap memory
            // small for each row.
            holder.countryImage.setImageBitmap(decodeSampledBitmap(context.getResources(), countryFlag.getFlagResourceId(), 50, 50));
        }
        if (parentServerItem.citiesList.get(0) == null || parentServerItem.citiesList.get(0).getLatency() == null || parentServerItem.citiesList.get(0).getLatency().isEmpty()) {
            holder.latencyText.setText("1000 ms");
        } else {
            holder.latencyText.setText("" + parentServerItem.citiesList.get(0).getLatency());
            holder.usageText.setText(parentServerItem.citiesList.get(0).getUsage() + "%");
        }
        // The listener is replaced on every bind, so it always acts on the server this holder
        // currently shows.
        holder.radioButton.setOnClickListener(v -> {
            if (isPaymentDone) {
                // Counts selections; the new total is written to Counter_Value so it outlives the
                // process.
                AdConfig.counterValue++;
                selectedServerIp = parentServerItem.getServerIp();
                selectedCountry = parentServerItem.getCountry();
                if (selectedServerIp == null || selectedCountry == null) {
                    return;
                }

                prefs = context.getSharedPreferences("DATA", Context.MODE_PRIVATE);
                if (prefs != null) {
                    SharedPreferences.Editor editor = prefs.edit();
                    // The saved tab name picks the connect path below; when unset it is an empty
                    // string, which falls through to the final else branch.
                    tabName = prefs.getString("tab_name", "");
                    Log.d("Tab_Nameee", tabName + "");
                    if (editor != null) {
                        editor.putInt("Counter_Value", AdConfig.counterValue).apply();
                    }
                }
                // A snapshot of the chosen row, stored under bestPremiumServerKey before the
                // screen closes.
                Premium_Servers server = new Premium_Servers();
                server.setCountry(parentServerItem.getCountry());
                server.setLatency_value(parentServerItem.getLatency());
                server.setServer_ip(parentServerItem.getServerIp());
                server.setCountry_name(parentServerItem.getCountryName());
                server.setCity(parentServerItem.getSelectedCity());
                server.setLoad(parentServerItem.getUsage());
                Home_Screen.isVpnEnabled = true;
                Log.d("Selected_parent_Premium", parentServerItem.getSelectedCity() + "   " + parentServerItem.getUsage() + "   " + parentServerItem.getServerIp());
                ServerCache.saveObject(ServerCache.bestPremiumServerKey, server);
                // The udp and tcp tabs send the same custom-message_premium action and differ only
                // in the protocol extra.
                if (tabName.equals("udp_connection")) {
                    if (isNetworkAvailable(context)) {
                        ((Activity) context).finish();
                        Intent in = new Intent("custom-message_premium");
                        in.putExtra("ValueId_premium", parentServerItem.getCountry());
                        in.putExtra("protocol_value_premium", "udp");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(in);
                    } else {
                        Toast.makeText(context,
                                "Internet Is Required..!!", Toast.LENGTH_SHORT).show();
                        // Unchecks the radio button so the row does not look selected when no
                        // request was sent.
                        holder.radioButton.setChecked(false);
                    }

                } else if (tabName.equals("tcp_connection")) {
                    if (isNetworkAvailable(context)) {
                        ((Activity) context).finish();
                        Intent in = new Intent("custom-message_premium");
                        in.putExtra("ValueId_premium", parentServerItem.getCountry());
                        in.putExtra("protocol_value_premium", "tcp");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(in);

                    } else {
                        Toast.makeText(context,
                                "Internet Is Required..!!", Toast.LENGTH_SHORT).show();
                        holder.radioButton.setChecked(false);
                    }

                } else if (tabName.equals("ikev2_connected")) {
                    if (context != null) {
                        if (isNetworkAvailable(context)) {
                            if (VpnProfileControlActivity.isVpnConnectionReady()) {
                                if (parentServerItem.getCountry() == null) {
                                    Toast.makeText(context, "Cant Connect , Try Again..", Toast.LENGTH_SHORT).show();
                                } else {
                                    if (VpnProfileControlActivity.vpnService != null) {
                                        Intent intent = new Intent(context, CharonVpnService.class);
                                        intent.setAction("org.matrixvpn.strongswan.CharonVpnService.DISCONNECT");
                                        context.startService(intent);
                                    }
                                    ((Activity) context).finish();
                                    Intent in = new Intent("custom-messages_premium");
                                    in.putExtra("ValueId2_ikev2", parentServerItem.getCountry());
                                    in.putExtra("protocol_value_2", "ikev2");
                                    LocalBroadcastManager.getInstance(context).sendBroadcast(in);
                                }
                            } else {
                                if (parentServerItem.getCountry() == null) {
                                    Toast.makeText(context, "Cant Connect , Try Again..", Toast.LENGTH_SHORT).show();
                                } else {
                                    ((Activity) context).finish();
                                    Intent in = new Intent("custom-messages_premium");
                                    in.putExtra("ValueId2_ikev2", parentServerItem.getCountry());
                                    in.putExtra("protocol_value_2", "ikev2");
                                    LocalBroadcastManager.getInstance(context).sendBroadcast(in);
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
                                if (VpnProfileControlActivity.vpnService != null) {
                                    Intent intent = new Intent(context, CharonVpnService.class);
                                    intent.setAction("org.matrixvpn.strongswan.CharonVpnService.DISCONNECT");
                                    context.startService(intent);
                                }
                                // Here the close and broadcast run one second after the disconnect
                                // request; without a ready tunnel they happen at once.
                                new Handler().postDelayed(() -> connectAutoOvpn(parentServerItem), 1000);
                            } else {
                                ((Activity) context).finish();
                                Intent in = new Intent("custom-messages_server_ovpn_premium");
                                in.putExtra("ValueId_ovpn_premium", parentServerItem.getCountry());
                                in.putExtra("protocol_value_ovpn_premium", "auto");
                                LocalBroadcastManager.getInstance(context).sendBroadcast(in);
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
                                if (VpnProfileControlActivity.vpnService != null) {
                                    Intent intent = new Intent(context, CharonVpnService.class);
                                    intent.setAction("org.matrixvpn.strongswan.CharonVpnService.DISCONNECT");
                                    context.startService(intent);
                                }
                                new Handler().postDelayed(() -> connectAutoOvpnNow(parentServerItem), 1000);
                            } else {
                                ((Activity) context).finish();
                                Intent in = new Intent("custom-messages_server_ovpn_premium");
                                in.putExtra("ValueId_ovpn_premium", parentServerItem.getCountry());
                                in.putExtra("protocol_value_ovpn_premium", "auto");
                                LocalBroadcastManager.getInstance(context).sendBroadcast(in);
                            }
                        } else {
                            Toast.makeText(context, "No Internet Available", Toast.LENGTH_SHORT).show();
                            holder.radioButton.setChecked(false);
                        }
                    }
                }
            } else {
                ((Activity) context).finish();
                Intent in = new Intent("custom-message_show_dialog");
                LocalBroadcastManager.getInstance(context).sendBroadcast(in);
            }
        });

    }

    /**
     * Runs from the delayed Handler post, on the looper of the thread that handled the tap. It
     * closes the activity and broadcasts the country with protocol auto.
     */
    private void connectAutoOvpn(final Parent_Server_Adapter_Premium parentServerItem) {
        ((Activity) context).finish();
        Intent in = new Intent("custom-messages_server_ovpn_premium");
        in.putExtra("ValueId_ovpn_premium", parentServerItem.getCountry());
        in.putExtra("protocol_value_ovpn_premium", "auto");
        LocalBroadcastManager.getInstance(context).sendBroadcast(in);
    }

    /**
     * Delayed target for the default tab; it sends the same action and extras as connectAutoOvpn.
     */
    private void connectAutoOvpnNow(final Parent_Server_Adapter_Premium parentServerItem) {
        ((Activity) context).finish();
        Intent in = new Intent("custom-messages_server_ovpn_premium");
        in.putExtra("ValueId_ovpn_premium", parentServerItem.getCountry());
        in.putExtra("protocol_value_ovpn_premium", "auto");
        LocalBroadcastManager.getInstance(context).sendBroadcast(in);
    }

    //---- Check Internet Is Available or Not ----///
    public static boolean isNetworkAvailable(Context context) {
        // getActiveNetworkInfo returns null when there is no default network, which counts as
        // offline just like a network that exists but is not connected.
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
            return false;
        }
        return true;
    }

    /**
     * Rounds the height and width ratios and returns the smaller one. For a 200 by 150 image with
     * a 50 by 50 request, height gives 3 and width gives 4, so the result is 3. Sizes within the
     * request give 1. Rounding can give 0: 60 wide and 20 tall gives 0, which BitmapFactory treats
     * as 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            inSampleSize = Math.round(((float) height) / ((float) reqHeight));
            int round = Math.round(((float) width) / ((float) reqWidth));
            if (inSampleSize >= round) {
                return round;
            }
        }
        return inSampleSize;
    }

    /**
     * Decodes twice. The first pass, with inJustDecodeBounds, only fills outWidth and outHeight
     * without allocating pixels. The second decodes at the chosen sample size, so the flag must be
     * set back to false or no bitmap is returned.
     */
    public static Bitmap decodeSampledBitmap(Resources resources, int resId, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, resId, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(resources, resId, options);
    }

    @Override
    public int getItemCount() {
        return parentServers.size();
    }

    @Override
    public long getItemId(int i) {
        // Ids are plain positions, so they change whenever items shift.
        return i;
    }

    @Override
    public int getItemViewType(int i) {
        // Each position gets its own view type, so a recycled holder only goes back to the same
        // position and is never swapped between countries.
        return i;
    }
}
