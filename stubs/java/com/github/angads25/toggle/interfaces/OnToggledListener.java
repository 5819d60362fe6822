// Stands in for the toggle library's switch listener (com.github.angads25.toggle.interfaces):
// told when a LabeledSwitch is tapped.
package com.github.angads25.toggle.interfaces;

import com.github.angads25.toggle.LabeledSwitch;

public interface OnToggledListener {
    void onSwitched(LabeledSwitch toggleableView, boolean isOn);
}
