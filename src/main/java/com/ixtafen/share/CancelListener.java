/*
 * Callback with one method asking to cancel a dialog.
 */
package com.ixtafen.share;

public interface CancelListener {
    void cancelDialog();
}
