// Stand-in for the social SDK's GraphObjectList: a list of graph objects over a JSON array.
package com.facebook.model;

import java.util.List;

public interface GraphObjectList<T> extends List<T> {
    /** The same items, seen as the given type. */
    <U extends GraphObject> GraphObjectList<U> castToListOf(Class<U> graphObjectClass);
}
