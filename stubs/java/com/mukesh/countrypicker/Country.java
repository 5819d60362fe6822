// Stands in for the country picker library's country (com.mukesh.countrypicker.Country): an ISO 3166
// alpha-2 code, its English name and a flag drawable. Every country shows the one placeholder flag.
package com.mukesh.countrypicker;

import com.velvotor.matrixvpn.R;

public class Country {

    final String code;
    final String name;

    Country(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public int getFlagResourceId() {
        return R.drawable.flag_placeholder;
    }
}
