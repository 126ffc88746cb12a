package com.telmerel.bdx.Echo.Model;

import java.util.List;

/**
 * The Echo6 sight's answer to GET /chfs/files?filepath=..., as Gson reads it.
 */
public class EchoFilesResponse {
    public List<EchoFile> files;
}
