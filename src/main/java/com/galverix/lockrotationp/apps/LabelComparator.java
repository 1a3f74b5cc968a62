/*
 * Orders AppEntry objects by their lowercased labels in natural String order, casting the raw
 * Comparator arguments.
 */
package com.galverix.lockrotationp.apps;

import java.util.Comparator;

/**
 * Sort by the application label alphabetically
 *
 */
public class LabelComparator implements Comparator {
	
	public int compareLabels(AppEntry a, AppEntry b) {
		return a.getLabel().compareTo(b.getLabel());
	}
	
	@Override
	public int compare(Object o1, Object o2) {
		return compareLabels((AppEntry) o1, (AppEntry) o2);
	}
}
