/*
 * Shows premium VPN servers grouped by country in a RecyclerView, using one of two adapters chosen
 * by a stored payment flag. When the view is created, it groups servers taken from the server
 * cache or from the latency service's static list, then binds an adapter based on the paid flag
 * and on checks of VPN state. While resumed, it listens for a local broadcast that carries a fresh
 * server list and best server; it regroups them, rebinds the list and hides the change-server
 * screen's progress indicators. The paid flag is re-read from the "DATA" preferences at several
 * points, so each new binding follows the latest stored value.
 */
package com.velvotor.matrixvpn.Change_Server_Feature.Premium_Feature;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mukesh.countrypicker.Country_Flag_Picker;
import com.velvotor.matrixvpn.Change_Server_Feature.Change_Server_Screen;
import com.velvotor.matrixvpn.R;
import com.velvotor.matrixvpn.Rate_Us_Feature.VpnProfileControlActivity;
import com.velvotor.matrixvpn.Splash_Feature.Latency_Calculation_Service;
import com.velvotor.matrixvpn.Vpn_Fragments.Home_Screen;
import com.velvotor.matrixvpn.models.Cities_Server_List_Pojo_Premium;
import com.velvotor.matrixvpn.models.Parent_Server_Adapter_Premium;
import com.velvotor.matrixvpn.models.Premium_Servers;
import com.velvotor.servers.ServerCache;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;

/**
 * Implements the country picker listener so the picker builder can be given this fragment; the
 * selection callback itself does nothing.
 */
public class Premiun_servers_fragment extends  androidx.fragment.app.Fragment implements
        com.mukesh.countrypicker.listeners.OnCountrySelectedListener {
    /**
     * Set only when the attaching context is a FragmentActivity; the broadcast receiver touches
     * views only when this is non-null and the fragment is added.
     */
    public FragmentActivity hostActivity;
    View rootView;
    public RecyclerView recyclerView;
    public Country_Flag_Picker countryPicker;
    com.mukesh.countrypicker.Country selectedCountry;
    /**
     * Adapter used for paid users; unlike basicAdapter it also receives the best server.
     */
    ServerListAdapter premiumAdapter;
    PremiumServerAdapter basicAdapter;
    /**
     * Country-grouped list shared by refreshServerList and initServerList; it starts empty and is
     * replaced wholesale by buildParentList, never edited in place.
     */
    private ArrayList<Parent_Server_Adapter_Premium> parentServers = new ArrayList<>();
    String bestServerIp;


    Typeface boldTypeface;
    Typeface regularTypeface;
    SharedPreferences preferences;
    /**
     * Mirror of the "is_payment_status" preference, false when the preference or the activity is
     * missing.
     */
    boolean isPaid;

    /**
     * Best premium server from the cache, or the one carried by the broadcast in the receiver's
     * paid path (there it is a local that hides this field).
     */
    Premium_Servers bestServer;
    @Override
    public void onCountrySelected(com.mukesh.countrypicker.Country country) {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentActivity)
            hostActivity = (FragmentActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_premium_servers, container, false);

        // Preferences are read only while attached; otherwise preferences stays null and isPaid
        // keeps its previous value until a later read.
        if (getActivity()!=null) {
            preferences = getActivity().getSharedPreferences("DATA", Context.MODE_PRIVATE);
            if (preferences!=null)
                isPaid = preferences.getBoolean("is_payment_status", false);
        }
        recyclerView = rootView.findViewById(R.id.recyclerView);
        // Order matters: refreshServerList fills parentServers and may bind an adapter, then
        // initServerList binds again, so the adapter left on screen is the one chosen by
        // initServerList.
        refreshServerList();
        initServerList();
        return rootView;
    }


    private void refreshServerList() {

             // Source choice: an empty list is filled from the cached premium servers when that
             // list is non-null and non-empty, otherwise from the latency service's list; an
             // already filled list is rebuilt from the service list. With no usable source,
             // parentServers is left unchanged.
             if (parentServers.isEmpty()) {

                 if (ServerCache.getCachedPremiumServers() != null) {

                     if (!ServerCache.getCachedPremiumServers().isEmpty() && !ServerCache.getCachedPremiumServers().equals(""))
                         parentServers = buildParentList(ServerCache.getCachedPremiumServers());

                     else if (Latency_Calculation_Service.premiumServers != null && !Latency_Calculation_Service.premiumServers.isEmpty())
                         parentServers = buildParentList(Latency_Calculation_Service.premiumServers);

                 } else if (Latency_Calculation_Service.premiumServers != null && !Latency_Calculation_Service.premiumServers.isEmpty())
                     parentServers = buildParentList(Latency_Calculation_Service.premiumServers);

             } else if (Latency_Calculation_Service.premiumServers != null && !Latency_Calculation_Service.premiumServers.isEmpty())
                 parentServers = buildParentList(Latency_Calculation_Service.premiumServers);


        // Starts from a fresh Premium_Servers so the later checks have an object; it is replaced
        // by the cached best server only when attached and the cache holds one.
        bestServer = new Premium_Servers();
        try {

            if (getActivity() != null && ServerCache.getBestPremiumServer() != null) {
                bestServer = ServerCache.getBestPremiumServer();

                        if (bestServer != null) {
                            bestServerIp = bestServer.getServer_ip();
                            if (bestServerIp != null) {

                                Log.d(getClass().getSimpleName() + ":Lowest_premium", bestServerIp);
                                Log.d(getClass().getSimpleName() + ":BestServerIP_premium", bestServer.getServer_ip());

                                //Load fonts for Country list view
                                boldTypeface = Typeface.createFromAsset(getActivity().getAssets(), "ptsanswebbold.ttf");
                                regularTypeface = Typeface.createFromAsset(getActivity().getAssets(), "ptsanswebregular.ttf");
                            }
                        }
                    }


        } catch (NullPointerException e) {
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }

        // Three routes: VPN connection ready, or else a tunnel interface up, both bind by the paid
        // flag; with neither, initServerList decides. The first two bind only when the best server
        // has a non-empty IP.
        if (VpnProfileControlActivity.isVpnConnectionReady()) {
            if (bestServer != null) {
                bestServerIp = bestServer.getServer_ip();

                if (bestServerIp != null && !bestServerIp.isEmpty()) {
                    // Same source choice as above, so a list filled earlier in this method is
                    // rebuilt here from the latency service list when that list is available.
                    if (parentServers.isEmpty()) {

                        if (ServerCache.getCachedPremiumServers() != null) {

                            if (!ServerCache.getCachedPremiumServers().isEmpty() && !ServerCache.getCachedPremiumServers().equals(""))
                                parentServers = buildParentList(ServerCache.getCachedPremiumServers());


                            else if (Latency_Calculation_Service.premiumServers != null && !Latency_Calculation_Service.premiumServers.isEmpty())
                                parentServers = buildParentList(Latency_Calculation_Service.premiumServers);

                        } else if (Latency_Calculation_Service.premiumServers != null && !Latency_Calculation_Service.premiumServers.isEmpty())
                            parentServers = buildParentList(Latency_Calculation_Service.premiumServers);

                    } else if (Latency_Calculation_Service.premiumServers != null && !Latency_Calculation_Service.premiumServers.isEmpty())
                        parentServers = buildParentList(Latency_Calculation_Service.premiumServers);



                    // Paid users get ServerListAdapter with the best server, others get
                    // PremiumServerAdapter; both take the current parentServers and countryPicker.
                    if (isPaid) {
                        premiumAdapter = new ServerListAdapter(getActivity(), parentServers,
                                countryPicker, bestServer);
                        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                        // Turns off nested scrolling so the RecyclerView does not pass scroll
                        // events to a scrolling parent.
                        ViewCompat.setNestedScrollingEnabled(recyclerView, false);
                        recyclerView.setAdapter(premiumAdapter);

                        if (premiumAdapter!=null) {
                            premiumAdapter.notifyDataSetChanged();
                            recyclerView.invalidate();
                        }

                    } else{

                        basicAdapter = new PremiumServerAdapter(getActivity(), parentServers,
                                countryPicker);
                        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                        ViewCompat.setNestedScrollingEnabled(recyclerView, false);
                        recyclerView.setAdapter(basicAdapter);

                        if (basicAdapter!=null) {
                            basicAdapter.notifyDataSetChanged();
                            recyclerView.invalidate();
                        }
                    }
                }
            }
        } else {

            // Fallback when the profile check says the connection is not ready: an up tunnel
            // interface counts as an active VPN.
            if (isVpnActive()) {
                if (bestServer != null) {
                    bestServerIp = bestServer.getServer_ip();

                    if (bestServerIp != null && !bestServerIp.isEmpty()) {
                        if (parentServers.isEmpty()) {

                            if (ServerCache.getCachedPremiumServers() != null) {

                                if (!ServerCache.getCachedPremiumServers().isEmpty() && !ServerCache.getCachedPremiumServers().equals(""))
                                    parentServers = buildParentList(ServerCache.getCachedPremiumServers());

                                else if (Latency_Calculation_Service.premiumServers != null && !Latency_Calculation_Service.premiumServers.isEmpty())
                                    parentServers = buildParentList(Latency_Calculation_Service.premiumServers);

                            } else if (Latency_Calculation_Service.premiumServers != null && !Latency_Calculation_Service.premiumServers.isEmpty())
                                parentServers = buildParentList(Latency_Calculation_Service.premiumServers);

                        } else if (Latency_Calculation_Service.premiumServers != null && !Latency_Calculation_Service.premiumServers.isEmpty())
                            parentServers = buildParentList(Latency_Calculation_Service.premiumServers);

                        if (isPaid) {
                            premiumAdapter = new ServerListAdapter(getActivity(), parentServers,
                                    countryPicker, bestServer);
                            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                            ViewCompat.setNestedScrollingEnabled(recyclerView, false);
                            recyclerView.setAdapter(premiumAdapter);

                            if (premiumAdapter!=null) {
                                premiumAdapter.notifyDataSetChanged();
                                recyclerView.invalidate();
                            }


                        } else{

                            basicAdapter = new PremiumServerAdapter(getActivity(), parentServers,
                                    countryPicker);
                            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                            ViewCompat.setNestedScrollingEnabled(recyclerView, false);
                            recyclerView.setAdapter(basicAdapter);

                            if (basicAdapter!=null) {
                                basicAdapter.notifyDataSetChanged();
                                recyclerView.invalidate();
                            }
                        }

                    }
                }
            } else {
                // No VPN detected, so binding follows initServerList's rules instead of requiring
                // a best server IP.
                initServerList();
            }


        }
    }

    /**
     * Walks every network interface; iface holds the name of the most recent interface found up,
     * and the method returns true once that name contains "tun", "ppp" or "pptp". Example: lo,
     * wlan0 and tun0 all up returns true at tun0. It returns false if listing the interfaces
     * throws SocketException.
     */
    public static boolean isVpnActive() {
        String iface = "";
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp())
                    iface = networkInterface.getName();
                Log.d("DEBUG", "IFACE NAME: " + iface);
                if (iface.contains("tun") || iface.contains("ppp") || iface.contains("pptp")) {
                    return true;
                }
            }
        } catch (SocketException e1) {
            e1.printStackTrace();
        }

        return false;
    }



    /**
     * Rebinds from the current parentServers, which may be empty: paid with
     * Home_Screen.isVpnEnabled set gets ServerListAdapter, while paid without it, or unpaid, gets
     * PremiumServerAdapter.
     */
    private void initServerList() {

        if (getActivity()!=null) {
            if (preferences!=null)
                isPaid = preferences.getBoolean("is_payment_status", false);

            Log.d("Premium_Values", isPaid + "  " + Home_Screen.isVpnEnabled);

            // The country picker is rebuilt on each call and handed to whichever adapter is
            // created below.
            countryPicker = new Country_Flag_Picker.Builder().context(getActivity()).listener(this).build();
            selectedCountry = countryPicker.findCountry("");


            // Keeps a best server already set by refreshServerList; it falls back to the cache
            // only when bestServer is null.
            if (bestServer==null)
                bestServer = ServerCache.getBestPremiumServer();

            if (isPaid) {

                if (Home_Screen.isVpnEnabled) {
                    premiumAdapter = new ServerListAdapter(getActivity(), parentServers,
                            countryPicker, bestServer);
                    recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                    ViewCompat.setNestedScrollingEnabled(recyclerView, false);
                    recyclerView.setAdapter(premiumAdapter);

                    if (premiumAdapter!=null) {
                        premiumAdapter.notifyDataSetChanged();
                        recyclerView.invalidate();
                    }

                } else {
                    basicAdapter = new PremiumServerAdapter(getActivity(), parentServers,
                            countryPicker);
                    recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                    ViewCompat.setNestedScrollingEnabled(recyclerView, false);
                    recyclerView.setAdapter(basicAdapter);

                    if (basicAdapter!=null) {
                        basicAdapter.notifyDataSetChanged();
                        recyclerView.invalidate();
                    }
                }

            } else {

                basicAdapter = new PremiumServerAdapter(getActivity(), parentServers,
                        countryPicker);
                recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                ViewCompat.setNestedScrollingEnabled(recyclerView, false);
                recyclerView.setAdapter(basicAdapter);

                if (basicAdapter!=null) {
                    basicAdapter.notifyDataSetChanged();
                    recyclerView.invalidate();
                }

            }
        }



    }

    /**
     * Groups a flat server list by country name, ignoring case, keeping the order of first
     * appearance. The first server seen for a country supplies the group's fields, and each entry
     * with that name, itself included, becomes a city row. Example: [DE/Berlin, US/NY,
     * de/Frankfurt] gives DE with Berlin and Frankfurt, then US with NY. Null entries, null names
     * and null or empty input are skipped, so the result can be empty.
     */
    private ArrayList<Parent_Server_Adapter_Premium> buildParentList(ArrayList<Premium_Servers> data) {

        ArrayList<Parent_Server_Adapter_Premium> servers = new ArrayList<>();

        if (data != null && data.size() > 0) {
            for (Premium_Servers server : data) {
                if (server != null && server.getCountry_name() != null) {
                    if (!containsCountry(servers, server.getCountry_name())) {

                        Parent_Server_Adapter_Premium parentModel = new Parent_Server_Adapter_Premium();
                        parentModel.setCountryName(server.getCountry_name());
                        parentModel.setLatency(server.getLatency_value());
                        parentModel.setCountry(server.getCountry());
                        parentModel.setUsage(server.getLoad());
                        parentModel.setSelectedCity(server.getCity());
                        parentModel.setServerIp(server.getServer_ip());
                        // Port lists are copied only from the group's first server; other cities
                        // in the group add no ports.
                        parentModel.ovpnTcpPorts=server.ovpnTcpPorts_premium;
                        parentModel.ovpnUdpPorts=server.ovpnUdpPorts_premium;

                        ArrayList<Cities_Server_List_Pojo_Premium> cities = new ArrayList<>();
                        if (data.size() > 0) {
                            // Rescans the whole input for each new country, so the work grows with
                            // the number of countries times the number of servers.
                            for (int i = 0; i < data.size(); i++) {
                                if (data.get(i) != null && server.getCountry_name().equalsIgnoreCase(data.get(i).getCountry_name())) {

                                    Cities_Server_List_Pojo_Premium citiesServerListPojo = new Cities_Server_List_Pojo_Premium();
                                    citiesServerListPojo.setCity(data.get(i).getCity());
                                    citiesServerListPojo.setServer_ip(data.get(i).getServer_ip());
                                    citiesServerListPojo.setUsage(data.get(i).getLoad());
                                    citiesServerListPojo.setLatency(data.get(i).getLatency_value());
                                    // City rows take country code and name from the group's first
                                    // server, so spellings that differ only in case appear under
                                    // the first one.
                                    citiesServerListPojo.setCountry(server.getCountry());
                                    citiesServerListPojo.setCountryName(server.getCountry_name());
                                    cities.add(citiesServerListPojo);
                                }
                            }
                        }

                        // The group is kept only if the model already holds a non-null citiesList;
                        // that list is then replaced by the cities built here.
                        if (parentModel.citiesList != null) {
                            parentModel.citiesList = cities;
                            servers.add(parentModel);
                        }
                    }
                }
            }
        }

        return servers;
    }


    /**
     * Case-insensitive linear search by country name; it returns false for a null list or name,
     * and each element needs a non-null name, which buildParentList guarantees for lists it
     * builds.
     */
    public boolean containsCountry(final ArrayList<Parent_Server_Adapter_Premium> list, final String countryName){
        if (list!=null && countryName!=null) {
            if (list.size() > 0) {
                for (int i = 0; i < list.size(); i++) {
                    String country = list.get(i).getCountryName();
                    if (country.equalsIgnoreCase(countryName)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Registers for server updates only while resumed; onPause undoes this, so broadcasts sent
     * while paused are not seen here.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (getActivity()!=null) {
            // Refreshes the paid flag in case payment changed while the fragment was away.
            if (preferences!=null)
                isPaid = preferences.getBoolean("is_payment_status", false);
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(serverReceiver, new IntentFilter("Premium_Fragment_Servers"));
        }

    }


    /**
     * Handles the "Premium_Fragment_Servers" broadcast by regrouping the received list and
     * rebinding, without updating parentServers.
     */
    private BroadcastReceiver serverReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {

            // Ignores broadcasts with no action or a different one.
            if (intent.getAction() == null || !intent.getAction().equalsIgnoreCase("Premium_Fragment_Servers"))
                return;

            // preferences can be null when the view was created while detached, so the receiver
            // context's "DATA" preferences are loaded instead.
            if (preferences!=null)
                isPaid = preferences.getBoolean("is_payment_status", false);
            else
            {
                preferences =context. getSharedPreferences("DATA", Context.MODE_PRIVATE);
                if (preferences!=null)
                    isPaid = preferences.getBoolean("is_payment_status", false);

            }
            Log.d("is_paid_payment_for",""+isPaid);

            if (getActivity()!=null) {
                // Paid path: requires extras (requireNonNull throws otherwise) and a best server
                // with both IP and country; if either is missing nothing is rebound and the
                // progress indicator stays visible.
                if (isPaid) {

                    final ArrayList<Premium_Servers> data = Objects.requireNonNull(intent.getExtras()).getParcelableArrayList("allServers_premium");
                    Premium_Servers bestServer = (Premium_Servers) intent.getExtras().get("bestServer_premium");
                    if (bestServer != null) {
                        if (bestServer.getServer_ip() != null) {

                            if (bestServer.getCountry() != null) {
                                Log.d("Premium_Best_Server", bestServer.getServer_ip() + "   " + bestServer.getLatency_value());
                                countryPicker = new Country_Flag_Picker.Builder().context(context).listener(Premiun_servers_fragment.this).build();


                                // The adapter is built from the broadcast's servers, not from
                                // parentServers, so the field keeps its older grouping.
                                premiumAdapter = new ServerListAdapter(getActivity(), buildParentList(data), countryPicker, bestServer);

                                // Views are touched only while attached and added, although the
                                // adapter and picker above are created either way.
                                if (hostActivity != null && isAdded()) {
                                    if (recyclerView != null) {
                                        recyclerView.setLayoutManager(new LinearLayoutManager(context));
                                        ViewCompat.setNestedScrollingEnabled(recyclerView, false);
                                        recyclerView.setNestedScrollingEnabled(false);
                                        recyclerView.setAdapter(premiumAdapter);
                                    }

                                    if (premiumAdapter!=null) {
                                        premiumAdapter.notifyDataSetChanged();
                                    }


                                    // Hides the change-server screen's progress dialog and bar
                                    // only when the dialog exists and is showing.
                                    if (Change_Server_Screen.progressDialog != null && Change_Server_Screen.progressDialog.isShowing()) {
                                        Change_Server_Screen.progressDialog.dismiss();
                                        Change_Server_Screen.progressBar.setVisibility(View.INVISIBLE);
                                    }

                                }
                            }

                        }
                    }
                } else {
                    // Unpaid path: binds the basic adapter from the broadcast list without
                    // requiring a best server.
                    Log.d("hshsn","mjsm");

                    final ArrayList<Premium_Servers> data = Objects.requireNonNull(intent.getExtras()).getParcelableArrayList("allServers_premium");
                    countryPicker = new Country_Flag_Picker.Builder().context(context).listener(Premiun_servers_fragment.this).build();
                    basicAdapter = new PremiumServerAdapter(getActivity(), buildParentList(data), countryPicker);
                    if (hostActivity != null && isAdded()) {
                        if (recyclerView != null) {
                            recyclerView.setLayoutManager(new LinearLayoutManager(context));
                            ViewCompat.setNestedScrollingEnabled(recyclerView, false);
                            recyclerView.setNestedScrollingEnabled(false);
                            recyclerView.setAdapter(basicAdapter);
                        }

                        if (basicAdapter!=null) {
                            basicAdapter.notifyDataSetChanged();
                        }


                        if (Change_Server_Screen.progressDialog != null && Change_Server_Screen.progressDialog.isShowing()) {
                            Change_Server_Screen.progressDialog.dismiss();
                            Change_Server_Screen.progressBar.setVisibility(View.INVISIBLE);
                        }

                    }
                }
            }

        }
    };



    /**
     * Pairs with the registration in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (getActivity()!=null)
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(serverReceiver);
    }

    /**
     * Unregisters again at destroy, repeating the step done in onPause.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getActivity()!=null)
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(serverReceiver);
    }


}
