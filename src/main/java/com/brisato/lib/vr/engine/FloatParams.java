package com.brisato.lib.vr.engine;

public final class FloatParams
{
  public float bottom;
  public float left;
  public float right;
  public float scale;
  public float top;
}
