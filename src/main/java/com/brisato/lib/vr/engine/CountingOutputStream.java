/*
 * Forwards bytes to the wrapped stream and adds them to written only after the underlying write
 * returns, under the instance lock.
 */
package com.brisato.lib.vr.engine;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class CountingOutputStream extends FilterOutputStream{
	private int written;
	
	public CountingOutputStream(OutputStream out){
		super(out);
	}
	
	public synchronized final void write(int b) throws IOException{
		out.write(b);
		written++;
	}
	
	/**
	 * FilterOutputStream.write(byte[]) calls this overload, so whole-array writes are counted here
	 * too.
	 */
	public synchronized final void write(byte[] buffer, int offset, int count) throws IOException{
		out.write(buffer,offset,count);
		written += count;
	}	
}
