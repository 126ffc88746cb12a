package com.telmerel.bdx.Echo.Model;

/**
 * One entry of the Echo6 sight's file listing (GET /chfs/files), as Gson reads it.
 */
public class EchoFile {
    public String name;
    public String modified;
}
