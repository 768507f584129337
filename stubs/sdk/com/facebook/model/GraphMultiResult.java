// Stand-in for the social SDK's GraphMultiResult: an answer whose "data" is a list.
package com.facebook.model;

public interface GraphMultiResult extends GraphObject {
    GraphObjectList<GraphObject> getData();
}
