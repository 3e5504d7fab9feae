/*
 * Paints a solid frame plus a drop shadow along the right and bottom edges, built from five image
 * pieces. The images are static and shared by every instance. The constructor loads any missing
 * image under a class lock and increments refCount. finalize decrements refCount and disposes the
 * images once it reaches zero. getInsets reserves SHADOW_WIDTH extra space on the bottom and right
 * so the figure's content stays clear of the shadow.
 */
package com.torvevia.bimodeler.bigf.figures.utilitary.border;

import org.eclipse.draw2d.AbstractBorder;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/**
 * A <code>DropShadowBorder</code> paint drop-shadow around figures.<br>
 * 
 * @see AbstractBorder
 */
public class DropShadowBorder extends AbstractBorder {

	protected int borderWidth = DEFAULT_BORDER_WIDTH;

	protected RGB borderColor = DEFAULT_BORDER_COLOR;
		
	/**
	 * Shadow thickness in pixels; it is also the source size read from the three small pieces.
	 */
	protected final static int SHADOW_WIDTH = 4;

	protected final static int DEFAULT_BORDER_WIDTH = 1;

	protected final static RGB DEFAULT_BORDER_COLOR = new RGB(0, 0, 0);

	protected static Image bottomLeftImage = null;

	protected static Image bottomImage = null;

	protected static Image rightTopImage = null;

	protected static Image rightImage = null;

	protected static Image cornerImage = null;

	/**
	 * Counts live instances; the shared images are disposed only when it returns to zero.
	 */
	protected static int refCount = 0;

	public DropShadowBorder() {
		// Locks on the class so construction and finalization don't race on the shared static
		// images.
		synchronized (DropShadowBorder.class) {
			if ( bottomLeftImage == null ) {
				bottomLeftImage = loadImage("BottomLeftShadow.png");
			}
			if ( bottomImage == null ) {
				bottomImage = loadImage("BottomShadow.png");
			}
			if ( rightTopImage == null ) {
				rightTopImage = loadImage("RightTopShadow.png");
			}
			if ( rightImage == null ) {
				rightImage = loadImage("RightShadow.png");
			}
			if ( cornerImage == null ) {
				cornerImage = loadImage("CornerShadow.png");
			}
			refCount ++;
		}
	}

	/**
	 * Reads one of the shadow images that lie beside this class.
	 */
	private static Image loadImage(String fileName) {
		// Reads the image data at 100% zoom and creates the image on the calling thread's display.
		return new Image(Display.getCurrent(), ImageDescriptor.createFromFile(DropShadowBorder.class, fileName).getImageData(100));
	}

	public DropShadowBorder(int borderWidth) {
		// Chaining to the default constructor ensures the shared images are loaded and counted
		// here too.
		this();
		this.borderWidth = borderWidth;
	}
	
	public Insets getInsets(IFigure figure) {
		// Order is top, left, bottom, right; with the default width 1 this yields 1, 1, 5, 5.
		return new Insets(borderWidth, borderWidth, borderWidth + SHADOW_WIDTH, borderWidth + SHADOW_WIDTH);
	}

	public boolean isOpaque() {
		return true;
	}

	public void paint(IFigure figure, Graphics g, Insets insets) {		
		Rectangle bounds = figure.getBounds().getCopy();  
		// don't paint border for invisible and not resised figure
		if (  ( bounds.width <= 0 ) || ( bounds.height <= 0 ) ) {
			return;
		}
		// make bottomLeft rectangle
		Rectangle bottomLeftRect = new Rectangle(bounds.x, bounds.bottom() - SHADOW_WIDTH - 1, SHADOW_WIDTH, SHADOW_WIDTH);
		// make bottom rectangle
		Rectangle bottomRect = new Rectangle(bounds.x + SHADOW_WIDTH, bounds.bottom() - SHADOW_WIDTH - 1, bounds.width - 2 * SHADOW_WIDTH - 1, SHADOW_WIDTH);
		// make rightTop rectangle
		Rectangle rightTopRect = new Rectangle(bounds.right() - SHADOW_WIDTH - 1, bounds.y, SHADOW_WIDTH, SHADOW_WIDTH);
		// make right rectangle
		Rectangle rightRect = new Rectangle(bounds.right() - SHADOW_WIDTH - 1, bounds.y + SHADOW_WIDTH, SHADOW_WIDTH, bounds.height - 2 * SHADOW_WIDTH - 1);
		// make corner rectangle
		Rectangle cornerRect = new Rectangle(bounds.right() - SHADOW_WIDTH - 1, bounds.bottom() - SHADOW_WIDTH - 1, SHADOW_WIDTH, SHADOW_WIDTH);
		// the bottom and right images are stretched to all the space between the corenr and left/top images (it's a tiny tiny image...)
		// make the source bound square
		Rectangle bottomImageRect = new Rectangle(0, 0, bottomImage.getBounds().width, bottomImage.getBounds().height);
		Rectangle rightImageRect = new Rectangle(0, 0, rightImage.getBounds().width, rightImage.getBounds().height);
		// paint shadow images
		g.setInterpolation(SWT.HIGH);
		// The whole small source image is stretched over the destination strip.
		g.drawImage(bottomImage, bottomImageRect, bottomRect);
		g.drawImage(rightImage, rightImageRect, rightRect);
		g.drawImage(cornerImage, new Rectangle(0, 0, SHADOW_WIDTH, SHADOW_WIDTH), cornerRect);
		g.drawImage(bottomLeftImage, new Rectangle(0, 0, SHADOW_WIDTH, SHADOW_WIDTH), bottomLeftRect);
		g.drawImage(rightTopImage, new Rectangle(0, 0, SHADOW_WIDTH, SHADOW_WIDTH), rightTopRect);
		// Restores default interpolation; antialiasing is turned off so the frame's filled
		// rectangles keep crisp edges.
		g.setInterpolation(SWT.DEFAULT);
		g.setAntialias(SWT.OFF);
		// paint frame border
		Color border = new Color(Display.getCurrent(), borderColor);
		// The colour is created for each paint and disposed after the frame, because SWT colours
		// hold system resources.
		g.setBackgroundColor(border);
		g.fillRectangle(bounds.x, bounds.y, borderWidth, bounds.height - SHADOW_WIDTH);
		// The right edge sits just left of the shadow: with width 100 and border 1 it starts at x
		// 95.
		g.fillRectangle(bounds.right() - SHADOW_WIDTH - borderWidth, bounds.y, borderWidth, bounds.height - SHADOW_WIDTH);
		g.fillRectangle(bounds.x, bounds.y, bounds.width - SHADOW_WIDTH, borderWidth);
		g.fillRectangle(bounds.x, bounds.bottom() - SHADOW_WIDTH - borderWidth, bounds.width - SHADOW_WIDTH, borderWidth);
		border.dispose();
	}

	protected void finalize() throws Throwable {
		synchronized (DropShadowBorder.class) {
			refCount --;
			// Only the last instance frees the images, and they are nulled so a later constructor
			// reloads them.
			if ( refCount == 0 ) {
				if ( bottomLeftImage != null ) bottomLeftImage.dispose();
				if ( bottomImage != null ) bottomImage.dispose();
				if ( rightTopImage != null ) rightTopImage.dispose();
				if ( rightImage != null ) rightImage.dispose();
				if ( cornerImage != null ) cornerImage.dispose();
				bottomLeftImage = null;
				bottomImage = null;
				rightImage = null;
				rightTopImage = null;
				cornerImage = null;
			}
		}
		super.finalize();
	}

	public int getBorderWidth() {
		return borderWidth;
	}

	public RGB getBorderColor() {
		return borderColor;
	}


	/**
	 * Also changes the insets, since getInsets reads this field; nothing here triggers a repaint.
	 */
	public void setBorderWidth(int borderWidth) {
		this.borderWidth = borderWidth;
	}

	/**
	 * Takes effect at the next paint, where a new colour is built from this value.
	 */
	public void setBorderColor(RGB borderColor) {
		this.borderColor = borderColor;
	}



}
