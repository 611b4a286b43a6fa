/*
 * Holds a name, an object and optional user info, fixed at construction.
 */
package com.britera.objc;

import java.util.Map;

/**
 * A named notification about an object, with optional user information.
 * @see NSNotificationCenter
 */
public class NSNotification {
  private String name;
  private Object object;
  private NSDictionary userInfo;

  public NSNotification(String aName, Object anObject) {
    this(aName, anObject, null);
  }

  public NSNotification(String aName, Object anObject, Map aUserInfo) {
    name = aName;
    object = anObject;
    // A given NSDictionary is kept as is, not copied; any other map is copied into a new
    // NSDictionary, and a null map leaves userInfo() null.
    if (aUserInfo instanceof NSDictionary) {
      userInfo = (NSDictionary) aUserInfo;
    }
    else if (aUserInfo != null) {
      userInfo = new NSDictionary();
      userInfo.putAll(aUserInfo);
    }
  }

  public String name() {
    return name;
  }

  public Object object() {
    return object;
  }

  public NSDictionary userInfo() {
    return userInfo;
  }
}
