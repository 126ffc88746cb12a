package com.telradex.common.rangecard;

import com.telradex.common.model.GPSTarget;

import java.util.ArrayList;
import java.util.List;

/**
 * What a GPS target export prints: a title, the parameters, the columns and one row per target.
 */
public class GPSTargetExport {

    public String title = "";
    public List<RangecardParameter> parameters = new ArrayList<>();
    public List<RangecardColumn> columns = new ArrayList<>();
    public List<GPSTarget> solutionList = new ArrayList<>();
    public boolean capitalizeUnits = false;
}
