// Stands in for a PlaceHolderView annotation (com.mindorks.placeholderview.a.a.f, under the short name
// the app writes). It sits on plain RecyclerView adapters, where it has no effect.
package com.mindorks.placeholderview.a.a;

public @interface f {
}
