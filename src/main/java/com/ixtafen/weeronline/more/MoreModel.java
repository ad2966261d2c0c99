/*
 * Mutable pair of an icon resource id and a label text, one row shown by MoreAdapter.
 */
package com.ixtafen.weeronline.more;

public class MoreModel {
	private int mIconID;
	private String mText;

	public MoreModel(int iconID, String text) {

		mIconID = iconID;
		mText = text;
	}

	public int getIconID() {
		return mIconID;
	}

	public String getText() {
		return mText;
	}

	public void setIconID(int iconID) {
		this.mIconID = iconID;
	}

	public void setText(String text) {
		this.mText = text;
	}
}
