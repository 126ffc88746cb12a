/*
 * Constants for the graph screens: a default target range and graph type codes from 0 up to
 * GRAPH_TYPE_MAX.
 */
package com.telradex.common.model;

//Helper

public class GraphHelper {
    public static final double RANGE_TO_TARGET_DEFAULT = 500;

    public static final int GRAPH_TYPE_SHOT_SIMULATION = 0;
    public static final int GRAPH_TYPE_VERTICAL_UNCERTAINTY = 1;
    public static final int GRAPH_TYPE_HORIZONTAL_UNCERTAINTY = 2;

    //Highest graph type value
    public static final int GRAPH_TYPE_MAX = GRAPH_TYPE_HORIZONTAL_UNCERTAINTY;

}
