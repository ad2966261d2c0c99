/*
 * Runnable base holding one response string, empty until setResponse is called.
 */
package com.ixtafen.weeronline.c2dm;

public abstract class HttpResponseCallback implements Runnable {

	private String mResponse = "";

	public void setResponse(String response) {
		mResponse = response;
	}

	public String getResponse() {
		return mResponse;
	}


}
