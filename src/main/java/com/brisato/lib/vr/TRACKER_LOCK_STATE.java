/*
 * Three constants for tracker lock states, with no fields or methods.
 */
package com.brisato.lib.vr;

public enum TRACKER_LOCK_STATE {
    LOCK_CURRENT,
    LOCK_FRONT,
    LOCK_NONE
}
