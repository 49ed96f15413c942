/*
 * Shows a white splash canvas with an optional centred logo and two text lines along the bottom
 * edge for about three seconds, then makes the given List current on the shared display. The
 * constructor starts its own timing thread.
 */
package com.weldatec.PicoRSS;

import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

final class SplashScreen extends Canvas implements Runnable {
	private Image logo;
	private List nextList;
	
	public SplashScreen(byte[] b, List next) {
		this.nextList = next;
		// Null, empty or undecodable bytes leave logo null, so only the text is painted.
		if(b == null || b.length == 0) {
			this.logo = null;
		} else {
			try{
				this.logo = Image.createImage(b,0,b.length);
			}catch (Exception e){
				this.logo = null;
			}
		} // logo info found
		(new Thread(this)).start();
	}
	
	public final void paint(Graphics g) {
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, getWidth(), getHeight());
		
		g.setColor(0x000000);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM)); // set font
		
		g.drawString("Powered by ", getWidth() / 2, getHeight() - g.getFont().getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
		g.drawString("www.vendor.example", getWidth() / 2, getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
		
		if(this.logo != null){
			g.drawImage(logo, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
		} // show logo
	}
	
	public final void run() {
		Date now;
		Date start = new Date();

		while(true) {
			this.repaint();
			now = new Date();
			// Normally two passes occur: repaint, wait about 3000 ms, repaint again, then this
			// check breaks. A notify on this object ends the wait early and adds a repaint pass.
			if( ( now.getTime() - start.getTime() ) >= 3000) {
				break;
			} // timeout
			try{
				synchronized(this){
					this.wait(3000);
				}
			}catch (Exception e){
				e.printStackTrace();
			}
		} 
		// The logo reference is dropped before switching screens.
		this.logo = null;
		PicoRSS.display.setCurrent(nextList);
	}
}
