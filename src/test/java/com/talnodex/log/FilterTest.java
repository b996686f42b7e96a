/*
 * Unit tests that call Filter.accept directly with a tag, a message, a level and an optional class
 * name, covering each criterion on its own.
 */
package com.talnodex.log;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FilterTest {
	@Test
	public void nullCriteriaLetAllThroughAtOrAboveTheLevel() {
		Filter filter = new Filter();
		assertTrue(filter.accept("any", "any", Logger.DEBUG, "com.x.Foo"));
		assertTrue(filter.accept("any", "any", Logger.WTF, null));
		// VERBOSE is refused while DEBUG and WTF pass, so a default Filter's level lies above
		// VERBOSE.
		assertFalse(filter.accept("any", "any", Logger.VERBOSE, null));
	}

	@Test
	public void tagsAndMessageMustMatch() {
		Filter filter = new Filter(new String[] { "zeta", "alpha", "mid" }, "needle",
				Logger.VERBOSE, null, null);
		assertTrue(filter.accept("alpha", "a needle here", Logger.VERBOSE, null));
		assertTrue(filter.accept("zeta", "needle", Logger.VERBOSE, null));
		assertFalse(filter.accept("other", "needle", Logger.VERBOSE, null));
		assertFalse(filter.accept("mid", "no match", Logger.VERBOSE, null));
	}

	@Test
	public void classAndPackageNamesApplyOnlyWithAClassName() {
		Filter filter = new Filter(null, null, Logger.DEBUG,
				new String[] { "com.other.Listed" }, new String[] { "com.x", "" });
		assertTrue(filter.accept("t", "m", Logger.DEBUG, "com.x.Foo"));
		assertTrue(filter.accept("t", "m", Logger.DEBUG, "com.other.Listed"));
		assertTrue(filter.accept("t", "m", Logger.DEBUG, "NoPackage"));
		assertFalse(filter.accept("t", "m", Logger.DEBUG, "com.x.sub.Foo"));
		assertFalse(filter.accept("t", "m", Logger.DEBUG, "com.other.Unlisted"));
		// A null class name skips the class and package checks entirely.
		assertTrue(filter.accept("t", "m", Logger.DEBUG, null));
	}
}
