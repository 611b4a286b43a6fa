/*
 * Tests a notification center by registering observers with a selector for their hear method and
 * checking what each records: matching by name and object, both forms of removal, and an observer
 * of everything that throws.
 */
package com.britera.objc;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class NSNotificationCenterTest {

	public static class Observer {
		public final List<String> heard = new ArrayList<>();

		public void hear(NSNotification note) {
			// Records the name plus the userInfo value under "key", or the name alone when there
			// is none, so "ringvalue" marks the yard post.
			heard.add(note.name() + (note.userInfo() == null ? "" : note.userInfo().get("key")));
		}
	}

	@Test
	public void observersHearWhatMatchesTheirNameAndObjectUntilRemoved() {
		NSNotificationCenter center = new NSNotificationCenter();
		Object door = new Object();
		Object yard = new Object();
		Observer byName = new Observer();
		Observer byObject = new Observer();
		center.addObserver(byName, new NSSelector("hear"), "ring", null);
		center.addObserver(byObject, new NSSelector("hear"), "ring", door);

		center.postNotification("ring", door);
		center.postNotification("ring", yard, new NSDictionary("key", "value"));
		center.postNotification("knock", door);
		// byName has a null object, so it hears both ring posts; "knock" matches nobody; byObject
		// hears only the door.
		assertEquals(List.of("ring", "ringvalue"), byName.heard);
		assertEquals(List.of("ring"), byObject.heard);

		center.removeObserver(byName);
		center.postNotification("ring", door);
		assertEquals(2, byName.heard.size());
		assertEquals(List.of("ring", "ring"), byObject.heard);

		// A distinct String instance, so this removal matches the name by equality, not identity.
		center.removeObserver(byObject, new String("ring"), door);
		center.postNotification("ring", door);
		assertEquals(2, byObject.heard.size());
	}

	public static class Thrower {
		public int calls;

		public void hear(NSNotification note) {
			calls++;
			throw new IllegalStateException(note.name());
		}
	}

	@Test
	public void anObserverOfAllThatThrowsHearsItsOwnErrorOnce() {
		NSNotificationCenter center = new NSNotificationCenter();
		Thrower thrower = new Thrower();
		center.addObserver(thrower, new NSSelector("hear"), null, null);
		center.postNotification("ring", null);
		// One post gives two calls: by the test's name, the second is the thrower hearing its own
		// error, and only once.
		assertEquals(2, thrower.calls);
	}
}
