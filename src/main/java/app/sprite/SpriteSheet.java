package app.sprite;

import app.soccer.game.SoccerMidlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 *  A class for drawing sprites from e.g. images looking like "7 across by 3 down" 
 */
public class SpriteSheet
{
	private int rows, cols;
	public int imageWidth, imageHeight, frameWidth, frameHeight, frameCount;
	public Image[] frames;
	public boolean keepWhole;
	public Image image;

	/** Usual Constructor
	 * @param image
	 * @param cols
	 * @param rows
	 * @param keepWhole 	false when sprite sheet should be split into frames up front, true if sheet is kept in memory as such
	 */
	public SpriteSheet(Image image, int cols, int rows, boolean keepWhole){
		this.keepWhole = keepWhole;
		imageWidth = image.getWidth();
		imageHeight = image.getHeight();
		this.rows = rows;
		this.cols = cols;
		// Frame index runs down each column first, so frame f is at column f/rows, row f%rows.
		frameCount = this.rows * this.cols;

	    // Integer division drops any leftover pixels at the right and bottom edges.
	    frameHeight = imageHeight / this.rows;
	    frameWidth = imageWidth / this.cols;
	    
		if (!this.keepWhole){
		    int i = 0;
		    frames = new Image[frameCount];
		    // The column loop is outer so the order of frames matches draw's f/rows and f%rows
		    // mapping.
		    for (int x = 0; x < this.cols; x++){
			    for (int y = 0; y < this.rows; y++){
			        // create an empty image
			        frames[i] = Image.createImage(frameWidth, frameHeight);
			        // draw the corresponding part of the image on the image
			        frames[i].getGraphics().drawImage(image, -x * frameWidth, -y * frameHeight, Graphics.LEFT | Graphics.TOP);
			        i++;
			    }
		    }
		} else {
			this.image = image;
		}
	}	
	
	
	/**	Draw the frame indicated in the image located at x,y
	 * @param frame		Frame to draw
	 * @param g			Graphics
	 * @param x			position x
	 * @param y			position y
	 */
	public void draw(int frame, Graphics g, int x, int y){
	    if (!keepWhole){
	        g.drawImage(frames[frame], x, y, Graphics.LEFT | Graphics.TOP);
	    } else {
	    	// Negative offsets move the whole sheet so the wanted frame lands at x,y.
	    	int xOffset = -(frame/rows) * frameWidth;
	    	int yOffset = -(frame%rows) * frameHeight;
	    	int imgX = x + xOffset;
	    	int imgY = y + yOffset;
	    	
	    	// remember the current clip to restore it afterwards
	    	int clipX = g.getClipX();
	    	int clipY = g.getClipY();
	    	int clipW = g.getClipWidth();
	    	int clipH = g.getClipHeight();
	    	int w = frameWidth;
	    	int h = frameHeight;
	    	// cut the clip at the left and top border
	    	if (x < 0){
	    		w += x;
	    		x = 0;
	    	}
	    	if (y < 0){
	    		h += y;
	    		y = 0;
	    	}
	    	
			// Clip size only; the drawn position is unchanged.
			if (SoccerMidlet.platformType == 1){
				// this platform needs a clip one pixel larger
				w++;
				h++;
			}
			// only show the frame's part of the sheet
			g.setClip(x, y, w, h);
			g.drawImage(image, imgX, imgY, Graphics.LEFT | Graphics.TOP);
			// The caller's clip is restored so later drawing is not limited to this frame.
			g.setClip(clipX, clipY, clipW, clipH);
	    }
	}


}
