/** Stand-in for the INFOnline measurement library's event types: the one type the app logs. */
package de.infonline.lib;

public enum IOLEventType {
	ViewAppeared
}
