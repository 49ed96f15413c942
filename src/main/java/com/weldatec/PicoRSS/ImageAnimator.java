/*
 * Cycles an ImageItem through a Vector of frame Images on its own thread, sleeping each frame's
 * delay in milliseconds, until stopped is set.
 */
package com.weldatec.PicoRSS;

import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;

final class ImageAnimator implements Runnable{ 
	ImageItem imageItem = null;
	int[] frameDelays;
	Vector frames = null;
	Thread thread = null;
	boolean stopped;
	int frameCount;

	public ImageAnimator() {
	}

	public final void run() {
		int index = 0;
		
		while(!stopped){
			Image image;
			
			// A null frame leaves the previous image showing but still waits its delay.
			if((image = (Image)frames.elementAt(index)) != null)
				imageItem.setImage(image);
			
			try{
				Thread.sleep(frameDelays[index]);
			} catch(InterruptedException e){
			}
			
			index = (index + 1) % frames.size();
		}
	}
}
