/*
 * Static relay for Facebook session events: callers register AuthListeners and LogoutListeners in
 * two process-wide lists, and each on... method walks the matching list and calls the same
 * callback on each entry. Since the lists are static, a listener stays registered, and reachable,
 * until it is removed.
 */
package com.ixtafen.share.facebook;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands each Facebook session event to every registered listener, in the order they registered.
 */
public class SessionEvents {

	/**
	 * These lists are shared by the whole process and are not synchronized. A listener added twice
	 * is called twice, and removing it drops only its first entry.
	 */
	private static final List<AuthListener> sAuthListeners = new ArrayList<AuthListener>();
	private static final List<LogoutListener> sLogoutListeners = new ArrayList<LogoutListener>();

	public static void addAuthListener(AuthListener listener) {
		sAuthListeners.add(listener);
	}

	public static void addLogoutListener(LogoutListener listener) {
		sLogoutListeners.add(listener);
	}

	public static void removeAuthListener(AuthListener listener) {
		sAuthListeners.remove(listener);
	}

	public static void removeLogoutListener(LogoutListener listener) {
		sLogoutListeners.remove(listener);
	}

	public static void onLoginSuccess() {
		for (AuthListener listener : sAuthListeners) {
			listener.onAuthSucceed();
		}
	}

	public static void onLoginError(String error) {
		for (AuthListener listener : sAuthListeners) {
			listener.onAuthFail(error);
		}
	}

	public static void onLogoutBegin() {
		for (LogoutListener listener : sLogoutListeners) {
			listener.onLogoutBegin();
		}
	}

	public static void onLogoutFinish() {
		for (LogoutListener listener : sLogoutListeners) {
			listener.onLogoutFinish();
		}
	}

	public interface AuthListener {
		void onAuthSucceed();

		void onAuthFail(String error);
	}

	public interface LogoutListener {
		void onLogoutBegin();

		void onLogoutFinish();
	}
}
