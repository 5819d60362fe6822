// Stands in for the country picker library's selection listener (com.mukesh.countrypicker.listeners.OnCountrySelectedListener).
package com.mukesh.countrypicker.listeners;

import com.mukesh.countrypicker.Country;

public interface OnCountrySelectedListener {
    void onCountrySelected(Country country);
}
