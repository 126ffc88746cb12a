package com.telradex.common;

import android.content.Context;

/**
 * A bullet library of a host app's own bullets, read like BulletLibrary from its own data file.
 */
public class CustomBulletLibrary extends BulletLibrary {

    public CustomBulletLibrary(Context ctx, String fileName) {
        super(ctx, fileName);
    }
}
