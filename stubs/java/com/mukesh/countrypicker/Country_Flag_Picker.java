// Stands in for the country picker library (com.mukesh.countrypicker.Country_Flag_Picker). The app only
// looks countries up: findCountry takes an ISO 3166 alpha-2 code or an English country name, in any
// case. The table is the platform's: every code of Locale.getISOCountries() with its English
// display name.
package com.mukesh.countrypicker;

import android.content.Context;

import com.mukesh.countrypicker.listeners.OnCountrySelectedListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Country_Flag_Picker {

    private static List<Country> countries;

    private final Context context;
    private final OnCountrySelectedListener listener;

    private Country_Flag_Picker(Builder builder) {
        context = builder.context;
        listener = builder.listener;
    }

    public static class Builder {
        private Context context;
        private OnCountrySelectedListener listener;

        public Builder context(Context context) {
            this.context = context;
            return this;
        }

        public Builder listener(OnCountrySelectedListener listener) {
            this.listener = listener;
            return this;
        }

        public Country_Flag_Picker build() {
            return new Country_Flag_Picker(this);
        }
    }

    /** The country with this ISO code or English name, or null. */
    public Country findCountry(String codeOrName) {
        if (codeOrName == null) {
            return null;
        }
        for (Country country : countries()) {
            if (country.code.equalsIgnoreCase(codeOrName) || country.name.equalsIgnoreCase(codeOrName)) {
                return country;
            }
        }
        return null;
    }

    private static synchronized List<Country> countries() {
        if (countries == null) {
            List<Country> table = new ArrayList<>();
            for (String code : Locale.getISOCountries()) {
                table.add(new Country(code, new Locale("", code).getDisplayCountry(Locale.ENGLISH)));
            }
            countries = table;
        }
        return countries;
    }
}
