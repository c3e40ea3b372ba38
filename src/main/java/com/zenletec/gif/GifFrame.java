package com.zenletec.gif;

import android.graphics.Bitmap;

/**
 * One decoded frame, linked to the next through nextFrame.
 */
public class GifFrame{
	 /**
		 * 构造方法。构造一个帧实例
		 * @param image 帧图像
		 * @param delay 帧延迟
		 */
		public GifFrame(Bitmap image, int delay) {
			this.image = image;
			this.delay = delay;
		}
		
		public GifFrame nextFrame = null; // 帧链表的下一帧
		public Bitmap image; // 帧图像
		public int delay; // 帧显示时间，毫秒为单位
	}
