/*
 * Declares an empty interface with no methods, so implementing it adds no behavior.
 */
package com.brisato.lib.vr.a;

public interface Marker {
}
