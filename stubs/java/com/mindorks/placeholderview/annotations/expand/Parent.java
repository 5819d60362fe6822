// Stands in for PlaceHolderView's @Parent annotation (com.mindorks.placeholderview.annotations.expand).
// It sits on plain RecyclerView adapters, where it has no effect.
package com.mindorks.placeholderview.annotations.expand;

public @interface Parent {
}
