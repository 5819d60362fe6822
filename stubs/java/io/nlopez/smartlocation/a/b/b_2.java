// Stand-in for the smart-location library's location provider (io.nlopez.smartlocation, under the
// short name Location_Screen builds it by): Location_Screen only constructs it, so it only keeps
// the context.
package io.nlopez.smartlocation.a.b;

import android.content.Context;

public class b_2 {
    private final Context context;

    public b_2(Context context) {
        this.context = context;
    }
}
