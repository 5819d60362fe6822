// Stands in for the toggle library's switch listener (com.github.angads25.toggle.a.a_2, the library's
// OnToggledListener, under the short name the app calls it by): told when a LabeledSwitch is tapped.
package com.github.angads25.toggle.a;

import com.github.angads25.toggle.LabeledSwitch;

public interface a_2 {
    void onSwitched(LabeledSwitch toggleableView, boolean isOn);
}
