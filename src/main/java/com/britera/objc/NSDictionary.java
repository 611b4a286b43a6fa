package com.britera.objc;

import java.util.HashMap;

/**
 * A map of names to values, as a notification's user information.
 */
public class NSDictionary extends HashMap<Object, Object> {

  public NSDictionary() {
  }

  public NSDictionary(Object aKey, Object aValue) {
    put(aKey, aValue);
  }
}
