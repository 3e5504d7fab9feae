/*
 * Paints a one-line text strip with an optional solid background, sized to its text plus fixed
 * padding. The preferred size is measured with the default font, and getMinimumSize returns the
 * same size so layouts do not shrink it. Painting reads the drawing context from the shared
 * context and the opacity from the parent TableFigure, so both must be in place before the first
 * paint. Changing the text re-lays out the parent, while colour changes only repaint.
 */
package com.torvevia.bimodeler.bigf.figures;

import com.torvevia.bimodeler.bigf.figures.helpers.Draw2DHelper;
import com.torvevia.bimodeler.bigf.figures.interfaces.Enums;
import com.torvevia.bimodeler.bigf.helpers.Fonts;
import com.torvevia.bimodeler.bigf.helpers.SharedContext;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FigureUtilities;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

public class FooterFigure extends Figure implements
		SharedContext.ISharedContextSupport {

	// ---------------------------------------------------------------------------
	// Variables.
	// ---------------------------------------------------------------------------
	private final static String NULL_STRING = "#NULL";
	//
	private final static int HSPACE = 4;
	/**
	 * VSPACE pads the text above and below and HSPACE pads it left and right, both in
	 * getPreferredSize and in getTextRectangle.
	 */
	private final static int VSPACE = 2;
	//
	private RGB color = null;
	/**
	 * Starts as black; null makes paintFigure draw with whatever foreground the Graphics already
	 * has.
	 */
	private RGB textColor = new RGB(0, 0, 0);
	private String text = "";
	//
	private SharedContext sharedContext;

	/**
	 * Constructor.
	 */
	public FooterFigure() {
		setOpaque(true);
	}

	// ---------------------------------------------------------------------------
	// Implement SharedContext.ISharedContextSupport
	// ---------------------------------------------------------------------------
	/* (non-Javadoc)
	 * @see com.torvevia.bimodeler.bigf.helpers.SharedContext.ISharedContextSupport#getSharedContext()
	 */
	public SharedContext getSharedContext() {
		return sharedContext;
	}

	/* (non-Javadoc)
	 * @see com.torvevia.bimodeler.bigf.helpers.SharedContext.ISharedContextSupport#setSharedContext(com.torvevia.bimodeler.bigf.helpers.SharedContext)
	 */
	public void setSharedContext(SharedContext sharedContext) {
		// Must be set before the figure is painted, because paintFigure reads the drawing context
		// from it with no null check.
		this.sharedContext = sharedContext;
	}

	// ---------------------------------------------------------------------------
	// IFigure.
	// ---------------------------------------------------------------------------
	/* (non-Javadoc)
	 * @see org.eclipse.draw2d.Figure#getMinimumSize(int, int)
	 */
	public Dimension getMinimumSize(int wHint, int hHint) {
		// Minimum equals preferred, so the footer is never laid out smaller than its padded text.
		return getPreferredSize(wHint, hHint);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.draw2d.Figure#getPreferredSize(int, int)
	 */
	public Dimension getPreferredSize(int wHint, int hHint) {

		// Measured with the default font, not getFont(). Example: text 40x12 gives 4+40+4 = 48 by
		// 2+12+2 = 16. A hint other than -1 replaces the computed width or height outright.
		Dimension dimension = FigureUtilities.getTextExtents(getText(),Fonts.getDefaultFont());
		// Horizontal.
		dimension.width = (HSPACE + (dimension.width) + HSPACE);
		// Vertical.
		dimension.height = (VSPACE + (dimension.height) + VSPACE);
		//
		if (wHint != -1)
			dimension.width = wHint;
		if (hHint != -1)
			dimension.height = hHint;

		return dimension;
	}

	// ---------------------------------------------------------------------------
	// Painting.
	// ---------------------------------------------------------------------------
	/* (non-Javadoc)
	 * @see org.eclipse.draw2d.Figure#paintFigure(org.eclipse.draw2d.Graphics)
	 */
	protected void paintFigure(Graphics graphics) {
		// Alpha handling.
		if (sharedContext.getDrawingContext().supportsAlpha())
			graphics.setAlpha(getParent().getOpacity());

		// The text area is taken inside the padding, while the background fill below covers the
		// whole client area.
		Rectangle rect = getTextRectangle();
		// Fill rectangle.
		if (color != null) {
			// SWT colours hold system resources, so each is built from its RGB for this paint and
			// disposed once drawing with it is done. A null colour skips the fill.
			Color background = new Color(Display.getCurrent(), color);
			graphics.setBackgroundColor(background);
			graphics.fillRectangle(getClientArea());
			background.dispose();
		}
		// Anti-aliasing.
		if (sharedContext.getDrawingContext().supportsTextAntialiasing())
			graphics.setTextAntialias(SWT.ON);
		// Draw text.
		if (textColor != null) {
			// Text is drawn left-aligned and vertically centred in the padded rectangle, with or
			// without a text colour set.
			Color foreground = new Color(Display.getCurrent(), textColor);
			graphics.setForegroundColor(foreground);
			Draw2DHelper.drawText(graphics, text, rect, Enums.HorizontalAlignment.LEFT, Enums.VerticalAlignment.CENTER);
			foreground.dispose();
		} else Draw2DHelper.drawText(graphics, text, rect, Enums.HorizontalAlignment.LEFT, Enums.VerticalAlignment.CENTER);
		// Text anti-aliasing.
		if (sharedContext.getDrawingContext().supportsTextAntialiasing())
			graphics.setTextAntialias(SWT.OFF);

	}

	/**
	 * 
	 * @return rectangle for text display.
	 */
	protected Rectangle getTextRectangle() {
		// Example: a client area (0,0,100,20) becomes (4,1,92,16); the top moves down one pixel
		// while the height shrinks by both VSPACE values.
		Rectangle rect = getClientArea();
		rect.x += HSPACE;
		rect.width -= 2 * HSPACE;
		//
		rect.y++;
		rect.height -= (VSPACE * 2);

		return rect;
	}

	/**
	 * @return Returns the parent to FooterFigure.
	 */
	public TableFigure getParent() {
		// Throws ClassCastException if the parent is not a TableFigure; returns null while the
		// footer has no parent.
		return (TableFigure) super.getParent();
	}

	// ---------------------------------------------------------------------------
	// Getter/setter.
	// ---------------------------------------------------------------------------
	/**
	 * @return Returns the text.
	 */
	public String getText() {
		// Null text is reported as the "#NULL" marker rather than returned as null.
		return (text != null) ? text : NULL_STRING;
	}

	/**
	 * @return Returns the text color.
	 */
	public RGB getTextColor() {
		return textColor;
	}

	/**
	 * @return Returns the color.
	 */
	public RGB getColor() {
		return color;
	}

	/**
	 * Sets the text.
	 * @param text
	 */
	public void setText(String text) {
		// Needs a parent TableFigure with a layout manager, since the parent is laid out at once
		// so its size matches the new text.
		this.text = (text != null) ? text : NULL_STRING;
		//
		getParent().getLayoutManager().layout(getParent());
		repaint();
	}

	/**
	 * Sets the text color to use.
	 * @param textColor
	 */
	public void setTextColor(RGB textColor) {
		// Only repaints: colours do not affect the preferred size, so no relayout is needed. Null
		// is accepted.
		this.textColor = textColor;
		repaint();
	}

	/**
	 * Sets the color to use.
	 * @param color
	 */
	public void setColor(RGB color) {
		// Null turns the background fill off in paintFigure.
		this.color = color;
		repaint();
	}
}
