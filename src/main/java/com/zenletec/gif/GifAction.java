/*
 * Callback through which a GIF decoder reports parse status and frame index.
 */
package com.zenletec.gif;

public interface GifAction{
	 /**
		 * 解码状态回调
		 */
		void parseOk(boolean parseStatus, int frameIndex);
}
