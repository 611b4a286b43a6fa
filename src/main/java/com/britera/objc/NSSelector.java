package com.britera.objc;

import java.lang.reflect.Method;

/**
 * The name of a public method, called by name on whatever target it is given.
 * @see NSNotificationCenter
 */
public class NSSelector {
  private String name;

  public NSSelector(String aName) {
    name = aName;
  }

  public String name() {
    return name;
  }

  /**
   * Calls the target's public method of this name that takes as many parameters as are given.
   */
  public Object invoke(Object target, Object[] params) throws Exception {
    for (Method method : target.getClass().getMethods()) {
      if (method.getName().equals(name) && method.getParameterTypes().length == params.length) {
        return method.invoke(target, params);
      }
    }
    throw new NoSuchMethodException(target.getClass().getName() + "." + name);
  }

  public boolean equals(Object anObject) {
    return anObject instanceof NSSelector && name.equals(((NSSelector) anObject).name);
  }

  public int hashCode() {
    return name.hashCode();
  }
}
