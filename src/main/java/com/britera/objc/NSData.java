package com.britera.objc;

/**
 * A block of bytes, such as one picture or one piece of sound.
 */
public class NSData {
  private byte[] bytes;

  public NSData(byte[] someBytes) {
    bytes = someBytes;
  }

  public byte[] bytes() {
    return bytes;
  }

  public int length() {
    return bytes.length;
  }
}
