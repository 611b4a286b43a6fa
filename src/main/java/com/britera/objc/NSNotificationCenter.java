package com.britera.objc;

import java.io.Serializable;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * The Java version of NSNotificationCenter. The selectors passed in must be NSSelector objects
 * instead of java.lang.reflect.Method objects.
 * <p>Observer and Object elements are weakly retained.
 * <p>Null can be used for the name or object. If
     a name is given, the caller is only notified when a matching name is posted. If an object
     is given, the caller is only notified when that object is being posted. If name and object are
     null, the caller gets all notifications posted.
 * @see NSSelector
 * @see NSNotification
 */
public class NSNotificationCenter implements Serializable {

  static public final Object NullMarker = new Object();

  private static NSNotificationCenter defaultCenter = null;

  private ReferenceQueue keyQueue = new ReferenceQueue();
  private Hashtable observers = new Hashtable();

  public static NSNotificationCenter defaultCenter() {
    if (defaultCenter == null) {
      defaultCenter = new NSNotificationCenter();
    }
    return defaultCenter;
  }

  /**
   * Java version of the Objective-C addObserver method
   * @see NSSelector
   * @see #removeObserver
   */
  public void addObserver(Object anObserver, NSSelector aSelector, String notificationName, Object anObject) {

    processKeyQueue();

    Object o = notificationName;
    if (o == null) o = NullMarker;
    
    if (anObject == null) anObject = NullMarker;
    
    CompoundKey key = new CompoundKey(o, anObject);
    
    CompoundValue value = new CompoundValue(anObserver, aSelector);

    List list = (List) observers.get(key);
    if (list == null) {
      list = new Vector();
      list.add(value);
      observers.put(new CompoundKey(o, anObject, keyQueue), list);
    }
    else {
      // do not put in duplicate selectors
      if (list.contains(value) == false) {
        list.add(value);
      }
    }
  }


  /**
   * Java version of the Objective-C postNotification method
   * @see NSSelector
   * @see #removeObserver
   */
  public void postNotification(NSNotification aNotification) {
    List mergedList = new LinkedList();
    
    String name = aNotification.name();
    Object object = aNotification.object();

    if (name != null) {

      if (object != null) {

        Object observerList = observers.get(new CompoundKey(name, object));
        if (observerList != null)
          mergedList.addAll((List) observerList);

        observerList = observers.get(new CompoundKey(name, NullMarker));
        if (observerList != null)
          mergedList.addAll((List) observerList);

        observerList = observers.get(new CompoundKey(NullMarker, object));
        if (observerList != null)
          mergedList.addAll((List) observerList);
      }
      else {

        Object observerList = observers.get(new CompoundKey(name, NullMarker));
        if (observerList != null)
          mergedList.addAll((List) observerList);
      }
    }
    else {

      if (object != null) {

        Object observerList = observers.get(new CompoundKey(NullMarker, object));
        if (observerList != null)
          mergedList.addAll((List) observerList);
      }
    }

    // Observers registered for all notifications
    CompoundKey key = new CompoundKey(NullMarker, NullMarker); 
    Object obj = observers.get(key);
    if (obj != null) {
      List newList = (List) obj;
      mergedList.addAll(newList);
    }

    Iterator iter = mergedList.iterator();
    while (iter.hasNext()) {
      CompoundValue value = (CompoundValue) iter.next();
      if (value.get() == null) {
        iter.remove();
        // The stored lists drop the cleared observer as well.
        synchronized (observers) {
          for (Object list : observers.values())
            ((List) list).remove(value);
        }
        continue;
      }
      try {
        Object params[] = {aNotification};
        value.selector().invoke(value.get(), params);
      }
      catch (Exception exc) {
        exc.printStackTrace();        
        // An error in handling the error notice is not posted again, or an observer of all
        // notifications that throws would be called without end.
        if (!"Error notifying object".equals(aNotification.name()))
          postNotification("Error notifying object", this,
            new NSDictionary("exception", exc));        
      }
    }
  }


  /**
   * Java version of the Objective-C postNotification method
   * @see #addObserver
   * @see #removeObserver
   */
  public void postNotification(String notificationName, Object anObject) {
    postNotification(new NSNotification(notificationName, anObject));
  }
  
  /**
   * Java version of the Objective-C postNotification method
   * @see #addObserver
   * @see #removeObserver
   */
  public void postNotification(String notificationName, 
    Object anObject, Map userInfo) {

    postNotification(
      new NSNotification(notificationName, anObject, userInfo));
  }  

  /**
   * Java version of the Objective-C removeObserver method. Removes an observer
   * from all notifications.
   * @see #addObserver
   */
  public void removeObserver(Object anObserver) {
    processKeyQueue();
    List copyList = new LinkedList(observers.keySet());
    Iterator iter = copyList.iterator();
    while(iter.hasNext()) {
      removeObserver(anObserver, iter.next());
    }
  }

  /**
   * Java version of the Objective-C removeObserver method. Removes an observer for a
   * particular name/object combination.
   * @see #addObserver
   */
  public void removeObserver(Object anObserver, String notificationName, Object anObject) {
    processKeyQueue();  
    List keys = matchingKeys(notificationName, anObject);
    Iterator iter = keys.iterator();
    while(iter.hasNext()) {
      removeObserver(anObserver, iter.next());
    }
  }

  private List matchingKeys(String name, Object object) {
    List result = new LinkedList();
    Iterator iter = observers.keySet().iterator();
    while (iter.hasNext()) {
      boolean willAdd = false;
      CompoundKey key = (CompoundKey) iter.next();
      if (name == null || name.equals(key.name())) {
        if (object == null || object == key.get()) {          
          willAdd = true;
        }
      }      
      if (willAdd) result.add(key);
    }
    return result;
  }
  
  private void removeObserver(Object anObserver, Object key) {
    if (anObserver == null) {
      observers.remove(key);
    }
    else {
      List list = (List) observers.get(key);
      if (list != null) {
        Iterator iter = list.iterator();
        while (iter.hasNext()) {
          CompoundValue value = (CompoundValue) iter.next();
          Object observer = value.get();
          if (observer == null || anObserver == observer) {
            iter.remove();
          }
        }
        if (list.size() == 0) {
          observers.remove(key);
        }
      }
    }
  }

  private void processKeyQueue() {
    CompoundKey ck;
    while ((ck = (CompoundKey) keyQueue.poll()) != null) {
      observers.remove(ck);
    }
  }

  private static class CompoundKey extends WeakReference {
    private Object name;
    private int hashCode;
    public CompoundKey(Object aName, Object anObject) {
      super(anObject);
      name = aName;
      hashCode = aName.hashCode() + anObject.hashCode();
    }
    public CompoundKey(Object aName, Object anObject, ReferenceQueue aQueue) {
      super(anObject, aQueue);
      name = aName;
      hashCode = aName.hashCode() + anObject.hashCode();
    }
    public Object name() {
      return name;
    }
    public int hashCode() {
      return hashCode;
    }
    public boolean equals(Object anObject) {
      if (this == anObject) return true;
      CompoundKey key = (CompoundKey) anObject;

      if (name != key.name && (name == null || !name.equals(key.name)))
        return false;

      Object object = get();
      if (object == null || object != key.get())
        return false;

      return true;
    }
    public String toString() {
      return "[CompoundKey:" + name() + ":" + get() + "]";
    }
  }

  private static class CompoundValue extends WeakReference {
    private int hashCode;
    private NSSelector selector;
    public CompoundValue(Object anObject, NSSelector aSelector) {
      super(anObject);
      hashCode = anObject.hashCode();
      selector = aSelector;
    }
    public NSSelector selector() {
      return selector;
    }
    public int hashCode() {
      return hashCode;
    }
    public boolean equals(Object anObject) {
      if (this == anObject) return true;
      CompoundValue value = (CompoundValue) anObject;

      if (selector != value.selector && (selector == null || !selector.equals(value.selector)))
        return false;

      Object object = get();
      if (object == null || object != value.get())
        return false;

      return true;
    }
    public String toString() {
      return "[CompoundValue:" + get() + ":" + selector().name() + "]";
    }
  }
}
