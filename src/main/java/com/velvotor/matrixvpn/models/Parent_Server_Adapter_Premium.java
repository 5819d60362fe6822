package com.velvotor.matrixvpn.models;

import java.util.ArrayList;

/**
 * One premium country row of the server list (a data model despite its name), with its cities. citiesList starts empty, not null: the list builders add a country only
 * when it is non-null.
 */
public class Parent_Server_Adapter_Premium {
    private String countryName;
    private String latency;
    private String country;
    private int usage;
    private String selectedCity;
    private String serverIp;
    public ArrayList<String> ovpnTcpPorts;
    public ArrayList<String> ovpnUdpPorts;
    public ArrayList<Cities_Server_List_Pojo_Premium> citiesList = new ArrayList<>();

    public String getCountryName() {
        return countryName;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public String getLatency() {
        return latency;
    }

    public void setLatency(String latency) {
        this.latency = latency;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public int getUsage() {
        return usage;
    }

    public void setUsage(int usage) {
        this.usage = usage;
    }

    public String getSelectedCity() {
        return selectedCity;
    }

    public void setSelectedCity(String selectedCity) {
        this.selectedCity = selectedCity;
    }

    public String getServerIp() {
        return serverIp;
    }

    public void setServerIp(String serverIp) {
        this.serverIp = serverIp;
    }
}
