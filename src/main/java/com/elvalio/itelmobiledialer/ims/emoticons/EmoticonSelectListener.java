/*
 * Callback that receives the selected emoticon's code point.
 */
package com.elvalio.itelmobiledialer.ims.emoticons;

public interface EmoticonSelectListener {
	void onEmoticonSelected(int codePoint);
}
