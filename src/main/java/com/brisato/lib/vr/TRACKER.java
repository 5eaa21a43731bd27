/*
 * Names the possible tracker sources; NvrSupport starts with ORIGIN.
 */
package com.brisato.lib.vr;

public enum TRACKER {
    ORIGIN,
    NVR,
    DLODLO
}
