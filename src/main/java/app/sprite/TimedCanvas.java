package app.sprite;

import com.nokia.mid.ui.FullCanvas;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A canvas automatically jumping to its main routine every timer tick.
 * This is 
 * a) to be able to do stuff in the main loop that can't be done in repaint
 * b) to save a new thread (the old Canvas repaint was newly called in each loop as soon as the repainting was done, 
 *                          thus creating a thread for each repaint!)
 */
public abstract class TimedCanvas extends FullCanvas implements Runnable
 {
	public static final int MODE_IDLE = 0;

	public static final int MODE_ACTIVE = 1;	
	
	private Ticker ticker;

	public int tick = 0;
	
	public static final int TICK_PERIOD = 50;	// 0.050 sec
	
	protected int width = 0;						// width of canvas
	protected int height = 0;						// height of canvas
	private int timeout = 0;						// ticks to timeout or 0 for no timeout
	protected boolean messageDirty = false;			// true if message box should be erased
	protected Command okCommand = new Command("OK", Command.SCREEN, 1);		// command to cancel

	/** Constructor */
	public TimedCanvas(){
		// No timer runs until start is called.
		ticker = null;
		width = super.getWidth();
		height = super.getHeight();
	}
	
	public synchronized void start()
	{
		// Synchronized with stop so that at most one timer is ever running.
		if (ticker != null)		// one ticker running already
		{
			return;
		}
		ticker = new Ticker(this);
	}
		
	public synchronized void stop()
	{
		if (ticker == null){
			return;		// no ticker running
		} else {
			// Cancels both the task and its Timer thread; the ticker is then dropped, so the next
			// start makes a fresh one.
			ticker.stop();
			ticker = null;
		}
	}

	/**
	 * Timertask
	 */
	protected static class Ticker extends TimerTask
	{
		TimedCanvas canvas;
		Timer timer;
		
		public Ticker(TimedCanvas canvas)
		{
			this.canvas = canvas;
			timer = new Timer();
			// start at now, schedule every TICK_PERIOD
			timer.schedule(this, 0, TICK_PERIOD);
		}

		/**
		 * Runs on the Timer thread, which serialises ticks, so onTick is never run concurrently
		 * with itself.
		 */
		public void run(){
			canvas.onTick();
		}
		
		void stop()
		{
			// Guards against a second stop, because the timer is set to null after cancelling.
			if (timer == null){		// stop running twice
				return;
			}
			cancel();
			timer.cancel();
			timer = null;
		}
	}
	
    protected void clearScreen(Graphics g)
    {
        int oldC = g.getColor();
		g.setColor(0xffffff);
        g.fillRect(0,0, width, height); 
		g.setColor(oldC);
    }	


	/**
	 * Called on each timer tick - the thread calling this is not running any other code 
	 */
	protected void onTick() 
	{
		// decrease timeout
		if (timeout > 0) {
			// A timeout of 0 means the message never expires, so nothing is counted down.
			timeout--;
			if (timeout == 0){
				// this may teoretically cause an exception here and there
	        	removeCommand(okCommand);
	        	// next draw cleans up the message
	        	messageDirty = true;
	        	// Forces a redraw so the dirty flag is acted on even if run does not repaint.
	        	super.repaint();
			}
		}
		run();
	}


	/**
	 *  Draw a text message box with the given text in the center of the screen
 	 * @param g	graphics - by keeping them "outside" the concept is universal and does not rely on instance fields
	 * @param pad 	 	amount of padding around text in pixels
	 * @param x      where to center box on x (0 means center on screen)
	 * @param y 	 where to center box on y (0 means center on screen)
	 * @param txt
	 * @param timeout    
	 * @param ok		true if user has to ok this text with key to disappear
	 */
	protected void showMessage(Graphics g, int pad, int x, int y, String txt, int timeout, boolean ok)
	{
		Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		// The padding is added to the text size with fixed margins of 8 and 4, so the overload
		// below never uses its fit-to-text path.
		showMessage(g, f.stringWidth(txt) + pad + 8, f.getHeight() + pad + 4, x, y, txt, timeout, ok);

	}

	/**
	 * @param g	graphics - by keeping them "outside" the concept is universal and does not rely on instance fields
	 * @param textW	 box width (0 means fit to text)
	 * @param textH  box height (0 means fit to text)
	 * @param x      where to center box on x (0 means center on screen)
	 * @param y 	 where to center box on y (0 means center on screen)
	 * @param txt
	 * @param timeout    
	 * @param ok		true if user has to ok this text with key to disappear
	 */
	protected void showMessage(Graphics g, int textW, int textH, int x, int y, String txt, int timeout, boolean ok)
	{
		Image img;

		Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		// These locals hide the canvas width and height; this.width is used below for screen
		// centring.
		int width = (textW == 0 ? f.stringWidth(txt) + 8 : textW);
		int height = (textH == 0 ? f.getHeight() + 8 : textH);
		
		img = Image.createImage(width, height);
	    Graphics g2 = img.getGraphics();
	    g2.setFont(f);
	    g2.setColor(0x00000000);
	    int x2 = width/2;
	    int y2 = height/2 - f.getHeight()/2;	// center the text inside

	    // text box
	    g2.drawRoundRect(0, 0, width - 1, height - 1, 4, 4);
	    // text
	    g2.drawString(txt, x2, y2, Graphics.HCENTER | Graphics.TOP);
	    // control key
	    if (ok){
			// The OK command is removed only when the timeout expires, not when this box is drawn
			// again.
			addCommand(okCommand);
	    }
	    
	    int xImg, yImg;
	    xImg = (x == 0 ? this.width / 2 - width / 2 : x - width / 2);
        yImg = (y == 0 ? this.height / 2 - height / 2 : y - height / 2);
	
	    // draw on given 
	    g.drawImage(img, xImg, yImg, Graphics.LEFT | Graphics.TOP);
		// Each call restarts the countdown; it is measured in ticks of TICK_PERIOD.
		this.timeout = timeout;
	}

	/** Main routine called on each tick - called always from the same thread, so no thread-safety or reentrant
	 * required here. Do not call repaint twice here, use either "repaint" *or* "paint"! */
	public abstract void run();
}
