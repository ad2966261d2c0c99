/** Stand-in for the old Facebook SDK's DialogError: a dialog that failed to load (the stand-in never raises it). */
package com.facebook.android;

public class DialogError extends Throwable {
}
