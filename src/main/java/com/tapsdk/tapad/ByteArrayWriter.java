/*
 * Abstract sink writing length bytes of value from offset; may throw IOException.
 */
package com.tapsdk.tapad;

import java.io.IOException;

public abstract class ByteArrayWriter {

  public abstract void writeBytes(byte[] value, int offset, int length) throws IOException;

}
