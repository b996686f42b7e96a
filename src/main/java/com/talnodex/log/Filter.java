/*
 * Decides whether one log event should be kept, based on a minimum level, an allowed tag set,
 * allowed class or package names, and a required message substring. A criterion that was given as
 * null is not checked. The name arrays are sorted once in the constructor so that accept() can
 * test membership with binary search. accept() is the only check used, and it may run on many
 * logging threads at once.
 */
package com.talnodex.log;

import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

public class Filter {
	private String[] tags;
	private String message; // 必须包含在消息中的子字符串
	private int level = Logger.DEBUG;

	private String[] classNames;
	private String[] packageNames;
	/**
	 * Maps a class name to its package name, so Util.getPackageName runs only when a class is not
	 * yet cached; it is a concurrent map because accept() is called from any logging thread.
	 */
	private ConcurrentHashMap<String, String> classNameToPackageNameMap;

	/**
	 * Each array is cloned before it is sorted, so later changes to the caller's array do not
	 * affect the filter and the caller's order is left alone.
	 */
	public Filter(String[] tags, String message, int level,
			String[] classNames, String[] packageNames) {
		super();
		this.classNameToPackageNameMap = new ConcurrentHashMap<String, String>();
		this.message = message;
		this.level = level;
		if (tags != null) {
			this.tags = tags.clone();
			Arrays.sort(this.tags);
		}
		if (classNames != null) {
			this.classNames = classNames.clone();
			Arrays.sort(this.classNames); // for binarySearch()
		}
		if (packageNames != null) {
			this.packageNames = packageNames.clone();
			Arrays.sort(this.packageNames); // for binarySearch()
		}
	}

	public Filter() {
		this(null, null, Logger.DEBUG, null, null);
	}

	@Override
	public String toString() {
		return "Filter [tags=" + Arrays.toString(tags) + ", message="
				+ message + ", level=" + level + ", classNames="
				+ Arrays.toString(classNames) + ", packageNames="
				+ Arrays.toString(packageNames) + "]";
	}

	/**
	 * Checks run cheapest first, and the first failure rejects: with level INFO (2), a DEBUG (1)
	 * event is rejected before its tag is looked up.
	 */
	boolean accept(String tag, String message, int levelOf, String className) {
		if (levelOf < this.level)
			return false;
		if (tags != null) {
			if (Arrays.binarySearch(tags, tag) < 0)
				return false;
		}
		// The class and package check runs only when a class name is known, which is when the
		// caller recorded a stack frame; without one, this check is skipped and does not reject.
		if (className != null && (classNames != null || packageNames != null)) {
			boolean isContainedInClassNames = false;
			if (classNames != null
					&& Arrays.binarySearch(classNames, className) >= 0)
				isContainedInClassNames = true;
			if (!isContainedInClassNames && packageNames != null) {
				// Filled lazily; if two threads miss at once, both compute the name and one put
				// overwrites the other.
				String packageName = classNameToPackageNameMap.get(className);
				if (packageName == null) {
					packageName = Util.getPackageName(className);
					classNameToPackageNameMap.put(className, packageName);
				}
				if (Arrays.binarySearch(packageNames, packageName) < 0)
					return false;
			}
		}

		// The match is a plain case-sensitive substring test on the raw message text.
		if (this.message != null && !message.contains(this.message))
			return false;
		return true;
	}
}
