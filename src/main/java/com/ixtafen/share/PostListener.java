/*
 * Callback reporting whether a post failed, with a message, or succeeded.
 */
package com.ixtafen.share;

public interface PostListener {

    void onPostError(String message);

    void onPostSuccesfully();
}
