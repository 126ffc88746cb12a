/*
 * Holds the RangecardExport it is given; no export logic is defined here.
 */
package com.telradex.common.rangecard;

public class EDopeExport {

    public RangecardExport exportSettings;

    public EDopeExport(RangecardExport exportSettings) {
        this.exportSettings = exportSettings;
    }
}
