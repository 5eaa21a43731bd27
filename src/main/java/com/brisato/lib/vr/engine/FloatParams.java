/*
 * Plain mutable holder of five public float fields, with no behavior.
 */
package com.brisato.lib.vr.engine;

public final class FloatParams
{
  public float bottom;
  public float k1;
  public float k2;
  public float scale;
  public float top;
}
