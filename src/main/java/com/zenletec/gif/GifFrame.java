package com.zenletec.gif;

import android.graphics.Bitmap;

/**
 * One decoded frame, linked to the next through nextFrame.
 */
public class GifFrame{
	 /**
		 * 构造方法。构造一个帧实例
		 * @param im 帧图像
		 * @param del 帧延迟
		 */
		public GifFrame(Bitmap im, int del) {
			image = im;
			delay = del;
		}
		
		public GifFrame nextFrame = null; // 帧链表的下一帧
		public Bitmap image; // 帧图像
		public int delay; // 帧显示时间，毫秒为单位
	}
