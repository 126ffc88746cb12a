package com.telradex.common.rangecard;

import com.telradex.common.model.Solution;

import java.util.ArrayList;
import java.util.List;

/**
 * What a range card export prints: a title, the parameters, the columns and one row per solution.
 */
public class RangecardExport {

    public String title = "";
    public List<RangecardParameter> parameters = new ArrayList<>();
    public List<RangecardColumn> columns = new ArrayList<>();
    public List<Solution> solutionList = new ArrayList<>();
    public boolean capitalizeUnits = false;
}
