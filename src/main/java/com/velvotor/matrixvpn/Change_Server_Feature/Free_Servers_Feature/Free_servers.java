/*
 * Shows the VPN server list in a RecyclerView, grouped by country, and chooses between a
 * best-server adapter (FreeServerAdapter) and an all-servers adapter (ParentServerAdapter).
 * onCreateView reads the payment flag and premium status from the "DATA" preferences. It then
 * calls loadServers, which fills parentServers from ServerCache or from the static list on
 * Latency_Calculation_Service and picks an adapter from the VPN state, and then
 * populateServerList, which picks one again from the payment and premium state. While the fragment
 * is resumed, a local "Free_Fragment_Servers" broadcast with fresh server lists rebuilds the
 * adapter and hides the progress dialog and bar held statically by Change_Server_Screen. The
 * fields parentServers, bestServer, countryPicker, prefs and the two adapters are shared by these
 * paths, and each path replaces the adapter set by the one before.
 */
package com.velvotor.matrixvpn.Change_Server_Feature.Free_Servers_Feature;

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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mukesh.countrypicker.Country_Flag_Picker;
import com.velvotor.matrixvpn.Change_Server_Feature.Change_Server_Screen;
import com.velvotor.matrixvpn.R;
import com.velvotor.matrixvpn.Rate_Us_Feature.VpnProfileControlActivity;
import com.velvotor.matrixvpn.Splash_Feature.Latency_Calculation_Service;
import com.velvotor.matrixvpn.Vpn_Fragments.Home_Screen;
import com.velvotor.matrixvpn.models.Cities_Server_List_Pojo_Free;
import com.velvotor.matrixvpn.models.Parent_Server_Adapter;
import com.velvotor.matrixvpn.models.Response_Pojo;
import com.velvotor.servers.ServerCache;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;

/**
 * Implements the country picker listener so that each Country_Flag_Picker built here can report to
 * this fragment. A new picker is built on each list refresh and passed into whichever adapter is
 * created.
 */
public class Free_servers extends androidx.fragment.app.Fragment implements com.mukesh.countrypicker.listeners.OnCountrySelectedListener {

    View rootView;
    /**
     * IP of the best server read from ServerCache. loadServers treats null as no best server, and
     * its first branches also treat an empty string as missing and read the cache again.
     */
    String bestServerIp;
    /**
     * The bold and regular faces are loaded from assets in loadServers, and only when the cached
     * best server has a non-null IP.
     */
    Typeface boldTypeface;

    Typeface regularTypeface;
    /**
     * Mirrors the "is_payment_status" and "premium_status_Value" keys of the "DATA" preferences.
     * onCreateView, populateServerList and onResume re-read both values. The receiver re-reads
     * only the payment flag, so it sees premiumStatus from whichever of those reads ran last.
     */
    boolean isPaymentDone;
    String premiumStatus;
    /**
     * Holds one entry per country, built by buildParentServers. loadServers chooses the source
     * from whether this list is empty. When it is empty, ServerCache is preferred. When it has
     * entries, only Latency_Calculation_Service.servers can replace it, and the old list is kept
     * if that source is null or empty.
     */
    private ArrayList<Parent_Server_Adapter> parentServers = new ArrayList<>();
    public RecyclerView serverList;
    /**
     * Only one of the two adapters is attached to serverList at a time. Each refresh builds a new
     * adapter instead of updating the old one.
     */
    FreeServerAdapter bestServerAdapter;
    ParentServerAdapter allServersAdapter;
    /**
     * Opened in onCreateView only while an activity is present. The receiver opens it itself if it
     * is still null.
     */
    SharedPreferences prefs;
    /**
     * Set in onAttach only when the context is a FragmentActivity. The receiver's best-server
     * branches need it to be non-null before they touch the list.
     */
    public FragmentActivity activity;
    /**
     * Rebuilt with this fragment as listener in populateServerList and in the receiver.
     * loadServers passes whatever value it holds at that moment into its adapters.
     */
    public Country_Flag_Picker countryPicker;
    com.mukesh.countrypicker.Country selectedCountry;
    /**
     * Starts each loadServers pass as an empty Response_Pojo. The receiver uses its own local best
     * server and leaves this field unchanged.
     */
    Response_Pojo bestServer;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d("Called_man","called");
        // Any other kind of Context leaves activity unchanged, and that blocks the receiver's
        // best-server branches.
        if (context instanceof FragmentActivity) {
            activity = (FragmentActivity)context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    /**
     * The order of steps matters. Preferences are read before the adapter choice needs
     * premiumStatus. loadServers runs first so that parentServers and bestServer are filled before
     * populateServerList builds its adapter. The adapter set last stays on screen.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_free_servers, container, false);

        serverList = rootView.findViewById(R.id.recyclerView);
        if (getActivity() != null) {
            // Without an activity, prefs stays null and premiumStatus keeps its previous value,
            // which is null on a first creation.
            prefs = getActivity().getSharedPreferences("DATA", Context.MODE_PRIVATE);
            isPaymentDone = prefs.getBoolean("is_payment_status", false);
            premiumStatus = prefs.getString("premium_status_Value", "");
        }
        loadServers();
            // When neither VPN check in loadServers passes, loadServers has already called
            // populateServerList, so this call rebuilds the same adapter again from the current
            // fields.
            populateServerList();
        return rootView;
    }

    private void loadServers() {
        // Source priority while the list is empty: a non-empty ServerCache list first, then
        // Latency_Calculation_Service.servers. Once the list has entries, only the latency list
        // can replace it. For example, if the list is already built and servers holds 12 items,
        // the list is rebuilt from those 12 and the cache is not read.
        if (parentServers.isEmpty()) {
            if (ServerCache.getCachedServers() != null) {
                if (!ServerCache.getCachedServers().isEmpty() && !ServerCache.getCachedServers().equals(""))
                    parentServers = buildParentServers(ServerCache.getCachedServers());
                else if(Latency_Calculation_Service.servers!=null && !Latency_Calculation_Service.servers.isEmpty()){
                    parentServers = buildParentServers(Latency_Calculation_Service.servers);
                }
            } else if(Latency_Calculation_Service.servers!=null && !Latency_Calculation_Service.servers.isEmpty()){
                parentServers = buildParentServers(Latency_Calculation_Service.servers);
            }
        } else
        if(Latency_Calculation_Service.servers!=null && !Latency_Calculation_Service.servers.isEmpty()){
            parentServers = buildParentServers(Latency_Calculation_Service.servers);
        }

        // bestServer starts as an empty Response_Pojo so it is non-null for the checks below even
        // when the cache has no best server. Its IP is then null, and the fallback branches below
        // read the cache again and find nothing, so no adapter is set there.
        bestServer = new Response_Pojo();
        try {
            // The best server and the fonts are read only while attached to an activity, because
            // the fonts need its assets.
            if (getActivity() != null)
                if (ServerCache.getBestServer() != null) {
                    bestServer = ServerCache.getBestServer();
                    bestServerIp = bestServer.getServer_ip();

                    if (bestServerIp != null) {
                        Log.d(getClass().getSimpleName() + ":Lowest", bestServerIp);
                        Log.d(getClass().getSimpleName() + ":BestServerIP", bestServer.getServer_ip());


                        boldTypeface = Typeface.createFromAsset(getActivity().getAssets(),
                                "ptsanswebbold.ttf");
                        regularTypeface = Typeface.createFromAsset(getActivity().getAssets(),
                                "ptsanswebregular.ttf");
                    }
                }
        } catch (NullPointerException e) {
            // A NullPointerException anywhere in this block is shown as a short toast with its
            // message instead of crashing. bestServer keeps whatever value was last assigned.
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }

        // The adapter is chosen by VPN state. If the profile control activity reports a ready
        // connection, or else an up tun/ppp/pptp interface is found, a FreeServerAdapter built
        // around bestServer is attached. If neither holds, populateServerList decides from the
        // payment and premium state instead.
        if (VpnProfileControlActivity.isVpnConnectionReady()) {
            if (bestServer != null) {

                bestServerIp = bestServer.getServer_ip();
                // An empty IP counts as missing here. The fallback below checks only for null, so
                // an empty IP read again from ServerCache still gets an adapter.
                if (bestServerIp != null && !bestServerIp.isEmpty()) {
                    // Applies the same source-priority rule as the top of this method again, which
                    // picks up a latency list that arrived in the meantime.
                    if (parentServers.isEmpty()) {
                        if (ServerCache.getCachedServers() != null) {
                            if (!ServerCache.getCachedServers().isEmpty() && !ServerCache.getCachedServers().equals(""))
                                parentServers = buildParentServers(ServerCache.getCachedServers());
                            else if(Latency_Calculation_Service.servers!=null && !Latency_Calculation_Service.servers.isEmpty())
                                parentServers = buildParentServers(Latency_Calculation_Service.servers);
                        } else if (Latency_Calculation_Service.servers!=null && !Latency_Calculation_Service.servers.isEmpty())
                            parentServers = buildParentServers(Latency_Calculation_Service.servers);
                    } else if (Latency_Calculation_Service.servers!=null && !Latency_Calculation_Service.servers.isEmpty())
                        parentServers = buildParentServers(Latency_Calculation_Service.servers);

                    // The adapter receives the grouped list together with the best server. refresh
                    // is called on it afterwards, and invalidate asks the RecyclerView to redraw.
                    bestServerAdapter = new FreeServerAdapter(getActivity(), parentServers, countryPicker, bestServer);
                    serverList.setLayoutManager(new LinearLayoutManager(getActivity()));
                    // Nested scrolling is turned off so the list does not take part in nested
                    // scrolling with a scrolling parent.
                    ViewCompat.setNestedScrollingEnabled(serverList, false);
                    serverList.setAdapter(bestServerAdapter);
                    if (bestServerAdapter != null) {
                        bestServerAdapter.refresh();
                        serverList.invalidate();
                    }
                } else {
                    // Fallback: read the best server from ServerCache again and, if its IP is
                    // non-null, rebuild the list and attach the adapter in the same way.
                    bestServer = new Response_Pojo();
                    if (ServerCache.getBestServer() != null) {
                        bestServer = ServerCache.getBestServer();
                        bestServerIp = bestServer.getServer_ip();
                        if (bestServerIp != null) {

                            if (parentServers.isEmpty()) {
                                if (ServerCache.getCachedServers() != null) {
                                    if (!ServerCache.getCachedServers().isEmpty() && !ServerCache.getCachedServers().equals(""))
                                        parentServers = buildParentServers(ServerCache.getCachedServers());
                                    else if(Latency_Calculation_Service.servers!=null && !Latency_Calculation_Service.servers.isEmpty())
                                        parentServers = buildParentServers(Latency_Calculation_Service.servers);
                                } else if(Latency_Calculation_Service.servers!=null && !Latency_Calculation_Service.servers.isEmpty())
                                    parentServers = buildParentServers(Latency_Calculation_Service.servers);
                            } else
                            if(Latency_Calculation_Service.servers!=null && !Latency_Calculation_Service.servers.isEmpty())
                                parentServers = buildParentServers(Latency_Calculation_Service.servers);

                            bestServerAdapter = new FreeServerAdapter(getActivity(), parentServers, countryPicker,
                                    bestServer);

                            serverList.setLayoutManager(new LinearLayoutManager(getActivity()));
                            ViewCompat.setNestedScrollingEnabled(serverList, false);
                            serverList.setAdapter(bestServerAdapter);

                            if (bestServerAdapter != null) {
                                bestServerAdapter.refresh();
                                serverList.invalidate();
                            }
                        }

                    }
                }

            } else {
                // Reached when bestServer is null. It is replaced by the cached best server, and
                // the same fallback as above runs.
                bestServer = new Response_Pojo();
                if (ServerCache.getBestServer() != null) {
                    bestServer = ServerCache.getBestServer();
                    bestServerIp = bestServer.getServer_ip();
                    if (bestServerIp != null) {
                        if (parentServers.isEmpty()) {
                            if (ServerCache.getCachedServers() != null) {
                                if (!ServerCache.getCachedServers().isEmpty() && !ServerCache.getCachedServers().equals(""))
                                    parentServers = buildParentServers(ServerCache.getCachedServers());
                                else if(Latency_Calculation_Service.servers!=null && !Latency_Calculation_Service.servers.isEmpty())
                                    parentServers = buildParentServers(Latency_Calculation_Service.servers);
                            } else if(Latency_Calculation_Service.servers!=null && !Latency_Calculation_Service.servers.isEmpty())
                                parentServers = buildParentServers(Latency_Calculation_Service.servers);
                        } else if(Latency_Calculation_Service.servers!=null && !Latency_Calculation_Service.servers.isEmpty())
                            parentServers = buildParentServers(Latency_Calculation_Service.servers);
                        bestServerAdapter = new FreeServerAdapter(getActivity(), parentServers, countryPicker,
                                bestServer);
                        serverList.setLayoutManager(new LinearLayoutManager(getActivity()));
                        ViewCompat.setNestedScrollingEnabled(serverList, false);
                        serverList.setAdapter(bestServerAdapter);
                        if (bestServerAdapter != null) {
                            bestServerAdapter.refresh();
                            serverList.invalidate();
                        }
                    }

                }
            }
        } else if (isVpnConnected()) {
            if (bestServer != null) {
                bestServerIp = bestServer.getServer_ip();
                // Unlike the branch above, an empty IP passes this check and is used as it is.
                if (bestServerIp != null) {
                    if (parentServers.isEmpty()) {
                        if (ServerCache.getCachedServers() != null) {
                            if (!ServerCache.getCachedServers().isEmpty() && !ServerCache.getCachedServers().equals(""))
                                parentServers = buildParentServers(ServerCache.getCachedServers());
                            else if(Latency_Calculation_Service.servers!=null && !Latency_Calculation_Service.servers.isEmpty())
                                parentServers = buildParentServers(Latency_Calculation_Service.servers);
                        } else if(Latency_Calculation_Service.servers!=null && !Latency_Calculation_Service.servers.isEmpty())
                            parentServers = buildParentServers(Latency_Calculation_Service.servers);
                    } else
                    if(Latency_Calculation_Service.servers!=null && !Latency_Calculation_Service.servers.isEmpty())
                        parentServers = buildParentServers(Latency_Calculation_Service.servers);

                    bestServerAdapter = new FreeServerAdapter(getActivity(), parentServers, countryPicker, bestServer);
                    serverList.setLayoutManager(new LinearLayoutManager(getActivity()));
                    ViewCompat.setNestedScrollingEnabled(serverList, false);
                    serverList.setAdapter(bestServerAdapter);
                    if (bestServerAdapter != null) {
                        bestServerAdapter.refresh();
                        serverList.invalidate();
                    }
                } else {
                    bestServer = new Response_Pojo();
                    if (ServerCache.getBestServer() != null) {
                        bestServer = ServerCache.getBestServer();
                        bestServerIp = bestServer.getServer_ip();
                        if (bestServerIp != null) {

                            if (parentServers.isEmpty()) {
                                if (ServerCache.getCachedServers() != null) {
                                    if (!ServerCache.getCachedServers().isEmpty() && !ServerCache.getCachedServers().equals(""))
                                        parentServers = buildParentServers(ServerCache.getCachedServers());
                                    else if(Latency_Calculation_Service.servers!=null && !Latency_Calculation_Service.servers.isEmpty())
                                        parentServers = buildParentServers(Latency_Calculation_Service.servers);
                                } else if(Latency_Calculation_Service.servers!=null && !Latency_Calculation_Service.servers.isEmpty())
                                    parentServers = buildParentServers(Latency_Calculation_Service.servers);
                            } else
                            if(Latency_Calculation_Service.servers!=null && !Latency_Calculation_Service.servers.isEmpty())
                                parentServers = buildParentServers(Latency_Calculation_Service.servers);

                            bestServerAdapter = new FreeServerAdapter(getActivity(), parentServers, countryPicker, bestServer);
                            serverList.setLayoutManager(new LinearLayoutManager(getActivity()));
                            ViewCompat.setNestedScrollingEnabled(serverList, false);
                            serverList.setAdapter(bestServerAdapter);

                            if (bestServerAdapter != null) {
                                bestServerAdapter.refresh();
                                serverList.invalidate();
                            }
                        }

                    }
                }

            } else {
                bestServer = new Response_Pojo();
                if (ServerCache.getBestServer() != null) {
                    bestServer = ServerCache.getBestServer();
                    bestServerIp = bestServer.getServer_ip();
                    if (bestServerIp != null) {
                        if (parentServers.isEmpty()) {
                            if (ServerCache.getCachedServers() != null) {
                                if (!ServerCache.getCachedServers().isEmpty() && !ServerCache.getCachedServers().equals(""))
                                    parentServers = buildParentServers(ServerCache.getCachedServers());
                                else if(Latency_Calculation_Service.servers!=null && !Latency_Calculation_Service.servers.isEmpty())
                                    parentServers = buildParentServers(Latency_Calculation_Service.servers);
                            } else if(Latency_Calculation_Service.servers!=null && !Latency_Calculation_Service.servers.isEmpty())
                                parentServers = buildParentServers(Latency_Calculation_Service.servers);
                        } else if(Latency_Calculation_Service.servers!=null && !Latency_Calculation_Service.servers.isEmpty())
                            parentServers = buildParentServers(Latency_Calculation_Service.servers);
                        bestServerAdapter = new FreeServerAdapter(getActivity(), parentServers, countryPicker, bestServer);
                        serverList.setLayoutManager(new LinearLayoutManager(getActivity()));
                        ViewCompat.setNestedScrollingEnabled(serverList, false);
                        serverList.setAdapter(bestServerAdapter);

                        if (bestServerAdapter != null) {
                            bestServerAdapter.refresh();
                            serverList.invalidate();
                        }
                    }

                }
            }
        } else {
            // With no VPN detected, the layout depends only on the payment and premium state.
            // onCreateView then calls populateServerList once more.
            populateServerList();
        }

    }

    // A tun/ppp/pptp interface that is up is taken as an active VPN connection
    public static boolean isVpnConnected() {
        // iface holds the name of the most recent interface that is up. It starts empty, so the
        // test below is false until an up interface is seen.
        String iface = "";
        try {
            // Collections.list turns the Enumeration into a list for the for-each loop.
            // getNetworkInterfaces may throw SocketException, which is caught below and ends the
            // scan with false.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp())
                    iface = networkInterface.getName();
                Log.d("DEBUG", "IFACE NAME: " + iface);
                // Uses a substring match, so names such as tun0 or ppp1 count. The first match
                // returns at once without scanning the remaining interfaces.
                if (iface != null && (iface.contains("tun") || iface.contains("ppp") || iface.contains("pptp")))
                    return true;
            }
        } catch (SocketException e1) {
            e1.printStackTrace();
        }

        // Returns false both when no interface matched and when listing the interfaces failed.
        return false;
    }

    // Picks the list adapter from the payment and premium state
    private void populateServerList() {

        // Nothing is built without an activity, because the adapters, the picker and the layout
        // manager all use it as their Context.
        if (getActivity() != null) {

            // Preferences are read again so that a payment recorded since onCreateView is
            // reflected.
            if (prefs != null) {
                isPaymentDone = prefs.getBoolean("is_payment_status", false);
                premiumStatus = prefs.getString("premium_status_Value", "");
            }
                        Log.d("Free_Values",isPaymentDone+"  "+premiumStatus);
            // Premium "1", paid, with VPN off on Home_Screen gives FreeServerAdapter. Premium "1",
            // paid, with VPN on gives ParentServerAdapter over all grouped servers. Premium "1"
            // unpaid, or any other premium value, gives FreeServerAdapter. A null premiumStatus
            // leaves the list as it is.
            if (premiumStatus != null) {
                if (premiumStatus.equals("1")) {
                    if (isPaymentDone) {

                        // Home_Screen.isVpnEnabled is read only at this moment. When it changes
                        // later, the list is rebuilt only if this method or the receiver runs
                        // again.
                        if (!Home_Screen.isVpnEnabled) {
                            // A new picker is built on every call with this fragment as listener,
                            // replacing the one built before.
                            countryPicker = new Country_Flag_Picker.Builder().context(getActivity())
                                    .listener(Free_servers.this).build();

                            selectedCountry = countryPicker.findCountry("");

                            if (bestServer != null) {
                                bestServerAdapter = new FreeServerAdapter(getActivity(), parentServers, countryPicker, bestServer);


                                serverList.setLayoutManager(new LinearLayoutManager(getActivity()));
                                ViewCompat.setNestedScrollingEnabled(serverList, false);
                                if (bestServerAdapter != null) {
                                    serverList.setAdapter(bestServerAdapter);
                                    bestServerAdapter.refresh();
                                    serverList.invalidate();
                                }
                            }
                        } else {
                            countryPicker = new Country_Flag_Picker.Builder().context(getActivity())
                                    .listener(Free_servers.this).build();

                            // The all-servers adapter gets only the grouped list, with no best
                            // server.
                            allServersAdapter = new ParentServerAdapter(getActivity(), parentServers, countryPicker);

                            serverList.setLayoutManager(new LinearLayoutManager(getActivity()));
                            ViewCompat.setNestedScrollingEnabled(serverList, false);
                            if (allServersAdapter != null) {
                                serverList.setAdapter(allServersAdapter);
                                allServersAdapter.refresh();
                                serverList.invalidate();
                            }
                        }
                    } else {

                        // Premium users who have not paid get the same best-server layout as
                        // non-premium users.
                        countryPicker = new Country_Flag_Picker.Builder().context(getActivity())
                                .listener(Free_servers.this).build();

                        selectedCountry = countryPicker.findCountry("");

                        if (bestServer != null) {
                            bestServerAdapter = new FreeServerAdapter(getActivity(), parentServers, countryPicker, bestServer);


                            serverList.setLayoutManager(new LinearLayoutManager(getActivity()));
                            ViewCompat.setNestedScrollingEnabled(serverList, false);
                            if (bestServerAdapter != null) {
                                serverList.setAdapter(bestServerAdapter);
                                bestServerAdapter.refresh();
                                serverList.invalidate();
                            }
                        }
                    }
                } else {
                    // Any premium value other than "1", including the empty default, leads here.
                    countryPicker = new Country_Flag_Picker.Builder().context(getActivity())
                            .listener(Free_servers.this).build();

                    selectedCountry = countryPicker.findCountry("");

                    if (bestServer != null) {
                        bestServerAdapter = new FreeServerAdapter(getActivity(), parentServers, countryPicker, bestServer);

                        serverList.setLayoutManager(new LinearLayoutManager(getActivity()));
                        ViewCompat.setNestedScrollingEnabled(serverList, false);
                        if (bestServerAdapter != null) {
                            serverList.setAdapter(bestServerAdapter);
                            bestServerAdapter.refresh();
                            serverList.invalidate();
                        }
                    }
                }
            }
        }
    }

    // Groups the servers by country: one entry per country, holding all of its cities
    private ArrayList<Parent_Server_Adapter> buildParentServers(ArrayList<Response_Pojo> freeServersList) {
        // This local list shadows the field, and the caller decides whether to store the result. A
        // null or empty input gives an empty list.
        ArrayList<Parent_Server_Adapter> parentServers = new ArrayList<>();


        if (freeServersList != null && freeServersList.size() > 0) {

            // Takes quadratic time: each server whose country is not yet present starts a full
            // scan of the input. For example, [US/New York, US/Dallas, DE/Berlin] gives a US entry
            // with cities New York and Dallas, taking latency, load, IP, city and ports from New
            // York, and a DE entry with Berlin. The Dallas pass is skipped because US is already
            // present.
            for (Response_Pojo response_pojo : freeServersList) {
                if (response_pojo != null) {
                    // A server with a null country name gets no entry. It is also left out of
                    // every other country's city list, because equalsIgnoreCase(null) returns
                    // false.
                    if (response_pojo.getCountry_name() != null) {
                        // The match is case-insensitive, so "germany" and "Germany" merge into the
                        // entry created for whichever comes first.
                        if (!hasCountry(parentServers, response_pojo.getCountry_name())) {
                            Parent_Server_Adapter parent_server_adapter = new Parent_Server_Adapter();
                            parent_server_adapter.setCountryName(response_pojo.getCountry_name());
                            // The entry's summary values come from the country's first server in
                            // input order, not from its lowest-latency server.
                            parent_server_adapter.setLatency(response_pojo.getLatency_value());
                            parent_server_adapter.setCountry(response_pojo.getCountry());
                            parent_server_adapter.setUsage(response_pojo.getLoad());
                            parent_server_adapter.setSelectedCity(response_pojo.getCity());
                            parent_server_adapter.setServerIp(response_pojo.getServer_ip());
                            parent_server_adapter.ovpnTcpPorts=response_pojo.ovpnTcpPorts;
                            parent_server_adapter.ovpnUdpPorts=response_pojo.ovpnUdpPorts;
                            ArrayList<Cities_Server_List_Pojo_Free> citiesList=new ArrayList<>();

                            if(freeServersList.size()>0){
                                for (int i=0;i<freeServersList.size();i++) {
                                    if (freeServersList.get(i) != null) {
                                        // The server that opened the entry matches itself, so it
                                        // is listed among the cities too. Duplicate servers in the
                                        // input give duplicate city rows.
                                        if (response_pojo.getCountry_name().equalsIgnoreCase(freeServersList.get(i).getCountry_name())) {
                                            Cities_Server_List_Pojo_Free cities_server_list_pojo=new Cities_Server_List_Pojo_Free();
                                            cities_server_list_pojo.setCity(freeServersList.get(i).getCity());
                                            cities_server_list_pojo.setServer_ip(freeServersList.get(i).getServer_ip());
                                            cities_server_list_pojo.setUsage(freeServersList.get(i).getLoad());
                                            cities_server_list_pojo.setLatency(freeServersList.get(i).getLatency_value());
                                            // Each city takes the country code and country name of
                                            // the server that opened the entry, so different
                                            // spellings across servers end up as one.
                                            cities_server_list_pojo.setCountry(response_pojo.getCountry());
                                            cities_server_list_pojo.setCountryName(response_pojo.getCountry_name());
                                            citiesList.add(cities_server_list_pojo);
                                        }
                                    }


                                }
                            }




                            // The entry is kept only if its citiesList field is already non-null
                            // at this point. The list built above then replaces that value.
                            if(parent_server_adapter.citiesList!=null){
                               parent_server_adapter.citiesList=citiesList;
                                parentServers.add(parent_server_adapter);
                            }
                        }


                    }
                }

            }
        }
        return parentServers;
    }

    /**
     * Does a linear, case-insensitive search by country name. A null argument or an empty list
     * gives false. Entries need non-null names, which holds for the entries buildParentServers
     * adds.
     */
    public boolean hasCountry(ArrayList<Parent_Server_Adapter> parentServers, String countryName) {
        if (parentServers != null && countryName != null) {
            if (parentServers.size() > 0) {
                for (int i = 0; i < parentServers.size(); i++) {
                    if (parentServers.get(i).getCountryName().equalsIgnoreCase(countryName))
                        return true;

                }
            }
        }
        return false;
    }

    /**
     * This method is empty, so a country chosen in the picker causes no change in this fragment.
     */
    @Override
    public void onCountrySelected(com.mukesh.countrypicker.Country country) {

    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("ONresume_free","free_servers");
        // The receiver is registered on each resume and removed in onPause, so server broadcasts
        // arrive only while this fragment is resumed. Preferences are re-read first so that the
        // receiver's premium check uses current values.
        if (getActivity() != null) {
            if (prefs != null) {
                isPaymentDone = prefs.getBoolean("is_payment_status", false);
                premiumStatus = prefs.getString("premium_status_Value", "");
            }
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(serverReceiver,
                    new IntentFilter("Free_Fragment_Servers"));

        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getActivity() != null) {
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(serverReceiver);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getActivity() != null) {
            // Repeats the removal done in onPause. LocalBroadcastManager returns quietly for a
            // receiver it does not hold.
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(serverReceiver);
        }
    }

    /**
     * Reads the extras "allServers" (a parcelable list of Response_Pojo) and, in the best-server
     * branches, "bestServer". An intent with no extras makes requireNonNull throw. A missing
     * "allServers" list gives an empty grouped list.
     */
    private BroadcastReceiver serverReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            // The action is compared case-insensitively, although the filter registered in
            // onResume already matches it exactly.
            if (intent.getAction() != null) {
                if (intent.getAction().equalsIgnoreCase("Free_Fragment_Servers")) {
                    // Only the payment flag is refreshed here. premiumStatus keeps the value from
                    // the last onCreateView, populateServerList or onResume read.
                    if (getActivity() != null) {
                        if (prefs != null) {
                            isPaymentDone = prefs.getBoolean("is_payment_status", false);
                        } else {
                            prefs = getActivity().getSharedPreferences("DATA", Context.MODE_PRIVATE);
                            if (prefs != null)
                                isPaymentDone = prefs.getBoolean("is_payment_status", false);
                        }
                        // Makes the same split as populateServerList, except that the VPN state is
                        // not checked: paid premium users get the all-servers adapter in either
                        // state.
                        if (premiumStatus.equals("1")) {

                            if (isPaymentDone) {
                                if (getActivity() != null) {
                                    ArrayList<Response_Pojo> freeServersList = Objects.requireNonNull(intent.getExtras()).getParcelableArrayList("allServers");
                                    countryPicker = new Country_Flag_Picker.Builder().context(getActivity())
                                            .listener(Free_servers.this).build();
                                    // The list is built straight from the broadcast and is not
                                    // stored in parentServers, so a later loadServers still works
                                    // from the cache or the latency list.
                                    allServersAdapter = new ParentServerAdapter(getActivity(), buildParentServers(freeServersList), countryPicker);

                                    if (serverList != null) {
                                        serverList.setLayoutManager(new LinearLayoutManager(getActivity()));
                                        ViewCompat.setNestedScrollingEnabled(serverList, false);
                                        serverList.setNestedScrollingEnabled(false);
                                        serverList.setAdapter(allServersAdapter);
                                    }
                                    if (allServersAdapter != null) {
                                        allServersAdapter.refresh();
                                    }
                                    // Dismissing Change_Server_Screen's static dialog and hiding
                                    // its progress bar marks the end of the server reload started
                                    // from that screen.
                                    if (Change_Server_Screen.progressDialog != null)
                                        if (Change_Server_Screen.progressDialog.isShowing()) {
                                            Change_Server_Screen.progressDialog.dismiss();
                                            Change_Server_Screen.progressBar.setVisibility(View.INVISIBLE);

                                        }

                                }
                            } else {
                                if (getActivity() != null) {

                                    ArrayList<Response_Pojo> freeServersList = Objects.requireNonNull(intent.getExtras()).getParcelableArrayList("allServers");
                                    // This local variable shadows the field, so the bestServer
                                    // seen by loadServers and populateServerList is not changed by
                                    // broadcasts.
                                    Response_Pojo bestServer = (Response_Pojo) intent.getExtras().get("bestServer");
                                    // Premium users who have not paid get no update when the
                                    // broadcast has no best server, and the progress dialog is
                                    // then left showing.
                                    if (bestServer != null) {
                                        countryPicker = new Country_Flag_Picker.Builder().context(getActivity())
                                                .listener(Free_servers.this).build();
                                        bestServerAdapter = new FreeServerAdapter(getActivity(), buildParentServers(freeServersList), countryPicker, bestServer);

                                        // Both the activity field and isAdded must hold before the
                                        // view is touched. Otherwise the adapter is built but
                                        // never attached.
                                        if (activity != null && isAdded()) {
                                            if (serverList != null) {
                                                serverList.setLayoutManager(new LinearLayoutManager(getActivity()));
                                                ViewCompat.setNestedScrollingEnabled(serverList, false);
                                                serverList.setNestedScrollingEnabled(false);
                                                serverList.setAdapter(bestServerAdapter);
                                            }
                                            if (bestServerAdapter != null) {
                                                bestServerAdapter.refresh();
                                            }
                                            if (Change_Server_Screen.progressDialog != null)
                                                if (Change_Server_Screen.progressDialog.isShowing()) {
                                                    Change_Server_Screen.progressDialog.dismiss();
                                                    Change_Server_Screen.progressBar.setVisibility(View.INVISIBLE);

                                                }
                                        }


                                    }

                                }
                            }
                        } else {
                            if (getActivity() != null) {

                                ArrayList<Response_Pojo> freeServersList = Objects.requireNonNull(intent.getExtras()).getParcelableArrayList("allServers");
                                // This branch passes bestServer to the adapter even when it is
                                // null, unlike the unpaid premium branch above.
                                Response_Pojo bestServer = (Response_Pojo) intent.getExtras().get("bestServer");


                                countryPicker = new Country_Flag_Picker.Builder().context(getActivity())
                                        .listener(Free_servers.this).build();
                                bestServerAdapter = new FreeServerAdapter(getActivity(), buildParentServers(freeServersList), countryPicker, bestServer);

                                // Applies the same attachment guard as the unpaid premium branch,
                                // so a detached fragment ignores the broadcast.
                                if (activity != null && isAdded()) {
                                    if (serverList != null) {
                                        serverList.setLayoutManager(new LinearLayoutManager(getActivity()));
                                        ViewCompat.setNestedScrollingEnabled(serverList, false);
                                        serverList.setNestedScrollingEnabled(false);
                                        serverList.setAdapter(bestServerAdapter);
                                    }
                                    if (bestServerAdapter != null) {
                                        bestServerAdapter.refresh();
                                    }
                                    if (Change_Server_Screen.progressDialog != null)
                                        if (Change_Server_Screen.progressDialog.isShowing()) {
                                            Change_Server_Screen.progressDialog.dismiss();
                                            Change_Server_Screen.progressBar.setVisibility(View.INVISIBLE);
                                        }
                                }

                            }
                        }
                    }
                }
            }
        }

    };


}
