// Stands in for PlaceHolderView's @SingleTop annotation (com.mindorks.placeholderview.annotations.expand).
// It sits on plain RecyclerView adapters, where it has no effect.
package com.mindorks.placeholderview.annotations.expand;

public @interface SingleTop {
}
