/*
 * Holds one free server entry and carries it across a Parcel, with the same fields and layout as
 * the premium entry except for the names of the port lists. The Parcel constructor reads id,
 * country_name, country, city, server_ip, category, load, latency_value, then the TCP and UDP
 * lists, in the order that writeToParcel writes them. CREATOR rebuilds instances from a Parcel or
 * sizes an array of them. The empty constructor leaves every field at its default for the setters
 * or Gson.
 */
package com.velvotor.matrixvpn.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A free server from the server list. The field names are the server JSON's keys, so Gson stores and reads it under
 * the same names. Parcelable for the server lists sent in local broadcasts.
 */
public class Response_Pojo implements Parcelable {
    private int id;
    private String country_name;
    private String country;
    private String city;
    private String server_ip;
    private int category;
    private int load;
    public String latency_value;
    public ArrayList<String> ovpnTcpPorts;
    public ArrayList<String> ovpnUdpPorts;

    public Response_Pojo() {
    }

    /**
     * The reads must follow writeToParcel exactly. One read added or moved on only one side shifts
     * every later field.
     */
    protected Response_Pojo(Parcel in) {
        id = in.readInt();
        country_name = in.readString();
        country = in.readString();
        city = in.readString();
        server_ip = in.readString();
        category = in.readInt();
        load = in.readInt();
        latency_value = in.readString();
        // A null list written by writeStringList comes back as null, not as an empty list, so
        // callers may see null ports.
        ovpnTcpPorts = in.createStringArrayList();
        ovpnUdpPorts = in.createStringArrayList();
    }

    public static final Creator<Response_Pojo> CREATOR = new Creator<Response_Pojo>() {
        @Override
        public Response_Pojo createFromParcel(Parcel in) {
            return new Response_Pojo(in);
        }

        @Override
        public Response_Pojo[] newArray(int size) {
            return new Response_Pojo[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 means there is no file descriptor among the fields.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // These writes are in the same order as the reads in the Parcel constructor.
        dest.writeInt(id);
        dest.writeString(country_name);
        dest.writeString(country);
        dest.writeString(city);
        dest.writeString(server_ip);
        dest.writeInt(category);
        dest.writeInt(load);
        dest.writeString(latency_value);
        dest.writeStringList(ovpnTcpPorts);
        dest.writeStringList(ovpnUdpPorts);
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCountry_name() {
        return country_name;
    }

    public void setCountry_name(String country_name) {
        this.country_name = country_name;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getServer_ip() {
        return server_ip;
    }

    public void setServer_ip(String server_ip) {
        this.server_ip = server_ip;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public int getLoad() {
        return load;
    }

    public void setLoad(int load) {
        this.load = load;
    }

    public String getLatency_value() {
        return latency_value;
    }

    public void setLatency_value(String latency_value) {
        this.latency_value = latency_value;
    }
}
