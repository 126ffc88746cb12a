package com.telradex.common;

import com.telradex.common.core.abm_core;
import com.telradex.common.core.abx_core;
import com.telradex.common.core.wez_calc;

/**
 * The three shared solver cores: the ballistic model (corem), the ABX bullet table (corex) and the
 * hit-probability calculator (wezcore). The ABX bullet table is built once, when the class loads.
 */
public class ABCore {

    public static abm_core corem = new abm_core();
    public static abx_core corex = new abx_core();
    public static wez_calc wezcore = new wez_calc();

    static {
        corex.abx_init_ballistics();
    }
}
