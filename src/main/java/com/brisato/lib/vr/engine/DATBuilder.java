/*
 * Accumulates bytes in memory: callers write through writer, which wraps the internal buffer, and
 * getData returns a copy of all bytes written so far.
 */
package com.brisato.lib.vr.engine;

import java.io.ByteArrayOutputStream;

public final class DATBuilder
{
  public static String value;
  private ByteArrayOutputStream buffer;
  CountingOutputStream writer;
  public DATBuilder(){
    this.buffer = new ByteArrayOutputStream();
    this.writer = new CountingOutputStream(this.buffer);
  }

  public final byte[] getData()
  {
    if (this.buffer != null)
      return this.buffer.toByteArray();
    else
      return null;
  }
}
