// Stand-in for the Matisse library (not served): only the members this app calls.
package com.zhihu.matisse.internal.entity;

/**
 * Where a photo taken from the picker is stored: in a public folder or not, shared through the
 * FileProvider with this authority.
 */
public class CaptureStrategy {

    public final boolean isPublic;
    public final String authority;

    public CaptureStrategy(boolean isPublic, String authority) {
        this.isPublic = isPublic;
        this.authority = authority;
    }
}
