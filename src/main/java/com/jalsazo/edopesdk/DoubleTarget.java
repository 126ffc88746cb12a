/*
 * Mutable record with public fields: a name, drop, two wind values and a direction flag.
 */
package com.jalsazo.edopesdk;

public class DoubleTarget {
    public String name;
    public double drop;
    public double wind1;
    public double wind2;
    public boolean windDir;
}
