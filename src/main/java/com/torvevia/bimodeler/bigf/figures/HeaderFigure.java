/*
 * Draws the title bar of a table figure: a solid start-colour band ending in a gradient strip, an
 * optional image at each end, and centred text between them. Sizes come from the same padding
 * rules in getPreferredSize and the three rectangle helpers, so a change to one must be matched in
 * the others. Dragging, selection and error state all go through the parent TableFigure, which
 * must be set before the figure is painted or dragged. Left and right anchors at the middle of
 * each edge let connections attach, and a list of join figures records which joins use this
 * header.
 */
package com.torvevia.bimodeler.bigf.figures;

import com.torvevia.bimodeler.bigf.figures.helpers.Draw2DHelper;
import com.torvevia.bimodeler.bigf.figures.interfaces.Enums;
import com.torvevia.bimodeler.bigf.figures.interfaces.IConnectable;
import com.torvevia.bimodeler.bigf.figures.interfaces.ISelectableFigure;
import com.torvevia.bimodeler.bigf.figures.utilitary.dnd.DraggableFigure;
import com.torvevia.bimodeler.bigf.figures.utilitary.selection.AbstractSelectionFigure;
import com.torvevia.bimodeler.bigf.helpers.Fonts;
import com.torvevia.bimodeler.bigf.helpers.SharedContext;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.FigureUtilities;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

public class HeaderFigure extends DraggableFigure implements ISelectableFigure,
		IConnectable {

	// Internal variables.
	private final static String NULL_STRING = "#NULL";
	//
	private final static int HSPACE = 4;
	/**
	 * VSPACE pads above and below the tallest of text and images; HSPACE is the gap before,
	 * between and after each image and the text.
	 */
	private final static int VSPACE = 2;

	/** Black color. */
	public static RGB DEFAULT_START_COLOR = new RGB(0, 0, 0);

	/** Gray color. */
	public static RGB DEFAULT_END_COLOR = new RGB(150, 150, 150);

	/** White color. */
	public static RGB DEFAULT_TEXT_COLOR = ColorConstants.white.getRGB();

	// ---------------------------------------------------------------------------
	// Variables.
	// ---------------------------------------------------------------------------
	private String text = "";
	/**
	 * Either image may be null; the size and rectangle methods each branch on which of the two are
	 * set.
	 */
	private Image leftImage = null, rightImage = null;
	//
	private SharedContext sharedContext;
	/**
	 * startColor fills the main band and is the start of the right-hand gradient, which runs
	 * towards endColor.
	 */
	private RGB startColor = DEFAULT_START_COLOR;
	private RGB endColor = DEFAULT_END_COLOR;
	private RGB textColor = DEFAULT_TEXT_COLOR;
	//
	private boolean useDefaultFont = true;
	/**
	 * Join figures using this header, kept without duplicates by addJoinFigure; hasJoins reports
	 * whether any are held.
	 */
	private List<JoinFigure> joinFigures;
	//constructor
	
	public HeaderFigure(String text) {
		super();
		// Null text is replaced by the marker, so text is never null after construction.
		this.text = text != null ? text : NULL_STRING;
		setOpaque(true);
		joinFigures = new ArrayList<JoinFigure>();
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
		// Must be set before painting, since paintFigure reads the drawing context from it with no
		// null check.
		this.sharedContext = sharedContext;
	}

	// ---------------------------------------------------------------------------
	// IFigure.
	// ---------------------------------------------------------------------------
	/* (non-Javadoc)
	 * @see org.eclipse.draw2d.Figure#getMinimumSize(int, int)
	 */
	public Dimension getMinimumSize(int wHint, int hHint) {
		// Minimum equals preferred, so layouts never cut into the images or text.
		return getPreferredSize(wHint, hHint);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.draw2d.Figure#getPreferredSize(int, int)
	 */
	public Dimension getPreferredSize(int wHint, int hHint) {

		Dimension dimension = new Dimension();
		// getFont gives the default bold font unless setFont has been called, so the measure
		// follows the font actually used to paint.
		Dimension textDimension = FigureUtilities.getTextExtents(getText(),
				getFont());

		// With two images.
		if ((leftImage != null) && (rightImage != null)) {
			// Both images: 16x16 images and text 60x14 give width 4+16+4+60+4+16+4 = 108 and
			// height 2+max(16,16,14)+2 = 20.
			org.eclipse.swt.graphics.Rectangle leftImageBounds = leftImage.getBounds();
			org.eclipse.swt.graphics.Rectangle rightImageBounds = rightImage.getBounds();

			// Horizontal.
			dimension.width = HSPACE + (leftImageBounds.width) + HSPACE
					+ (textDimension.width) + HSPACE + (rightImageBounds.width)
					+ HSPACE;

			// Vertical.
			dimension.height = VSPACE
					+ max(leftImageBounds.height, rightImageBounds.height,
							textDimension.height) + VSPACE;
		} else if (leftImage != null) {
			// Left image only: the text is followed by a single HSPACE, e.g. a 16x16 image and
			// text 60x14 give 4+16+4+60+4 = 88 by 20.
			org.eclipse.swt.graphics.Rectangle leftImageBounds = leftImage.getBounds();
			// Horizontal.
			dimension.width = HSPACE + (leftImageBounds.width) + HSPACE
					+ (textDimension.width) + HSPACE;
			// Vertical.
			dimension.height = VSPACE
					+ max(leftImageBounds.height, textDimension.height)
					+ VSPACE;
		} else if (rightImage != null) {
			// Right image only: text 60x14 and a 16x16 image give 4+60+4+16+4 = 88 by 20; with no
			// image at all the same text gives 68 by 18.
			org.eclipse.swt.graphics.Rectangle rightImageBounds = rightImage.getBounds();
			// Horizontal.
			dimension.width = HSPACE + (textDimension.width) + HSPACE
					+ (rightImageBounds.width) + HSPACE;
			// Vertical.
			dimension.height = VSPACE
					+ max(rightImageBounds.height, textDimension.height)
					+ VSPACE;
		} else {
			// Horizontal.
			dimension.width = (HSPACE + (textDimension.width) + HSPACE);
			// Vertical.
			dimension.height = (VSPACE + (textDimension.height) + VSPACE);
		}
		//
		if (wHint != -1)
			dimension.width = wHint;
		// Any hint other than -1 overrides the computed value directly.
		if (hHint != -1)
			dimension.height = hHint;

		return dimension;
	}

	/* (non-Javadoc)
	 * @see com.torvevia.bimodeler.bigf.figures.utilitary.dnd.DraggableFigure#getDragSource()
	 */
	@Override
	public IFigure getDragSource() {
		// Dragging the header drags the parent, so the whole table moves.
		return getParent();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.draw2d.Figure#getFont()
	 */
	@Override
	public Font getFont() {
		// Bold default until setFont is called; nothing in this class sets useDefaultFont back to
		// true.
		return useDefaultFont ? Fonts.getDefaultBoldFont() : super.getFont();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.draw2d.Figure#setFont(org.eclipse.swt.graphics.Font)
	 */
	@Override
	public void setFont(Font f) {
		// The flag is cleared before the font is stored, so any later getFont returns the figure's
		// own font.
		useDefaultFont = false;
		super.setFont(f);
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
		//
		if (sharedContext.getDrawingContext().supportsInterpolation())
			graphics.setInterpolation(SWT.HIGH);

		// Main rectangle.
		int rightImageWidth = getRightImageRectangle().width;
		// The band stops short of a strip as wide as the right image plus 16; with no right image
		// the helper's 16-pixel fallback gives a 32-pixel strip. Example: client width 200 with a
		// 16-wide image gives a 168-wide band.
		Rectangle rect = getClientArea();
		rect.width -= (rightImageWidth + 16);

		// Fill rectangle.
		boolean isError = false;

		// These colours are disposed at the end of the method, after the last drawing call that
		// uses them.
		Color start = new Color(Display.getCurrent(), isError ? new RGB(240,240,240) : startColor);
		Color end = new Color(Display.getCurrent(), isError ? new RGB(240,240,240) : endColor);

		graphics.setBackgroundColor(start);
		graphics.fillRectangle(rect);

		// The strip starts where the band ends and runs to the right edge of the client area.
		rect.x += rect.width;
		rect.width = (rightImageWidth + 16);

		graphics.setForegroundColor(start);
		graphics.setBackgroundColor(end);
		// With vertical false the gradient runs left to right, from the start colour set as
		// foreground to the end colour set as background.
		graphics.fillGradient(rect, false);

		// Logo image.
		Rectangle leftImageRect = null;
		Rectangle rightImageRect = null;

		if (leftImage != null) {
			// The left image sits HSPACE in from the left edge, vertically centred.
			leftImageRect = getLeftImageRectangle();
			graphics.drawImage(leftImage, leftImageRect.getTopLeft());
		}

		// Draw text.
		Color foreground = new Color(Display.getCurrent(), isError ? ColorConstants.black.getRGB() : textColor);
		graphics.setForegroundColor(foreground);
		graphics.setFont(getFont());
		// The text rectangle excludes both image areas and their padding; the parent is asked for
		// its error state, so the header must have a parent when painted.
		Rectangle textRect = getTextRectangle();
		if (getParent().isError())
			Draw2DHelper.drawErrorText(graphics, text, textRect, Enums.HorizontalAlignment.CENTER, Enums.VerticalAlignment.CENTER);
		else Draw2DHelper.drawText(graphics, text, textRect, Enums.HorizontalAlignment.CENTER, Enums.VerticalAlignment.CENTER);
		
		// Logo image.
		if (rightImage != null) {
			// The right image is drawn after the text, HSPACE in from the right edge.
			rightImageRect = getRightImageRectangle();
			graphics.drawImage(rightImage, rightImageRect.getTopLeft());
		}
		//
		if (sharedContext.getDrawingContext().supportsInterpolation())
			graphics.setInterpolation(SWT.DEFAULT);

		// Disposed only after every draw call, since SWT colours must stay alive while the
		// Graphics still uses them.
		foreground.dispose();
		start.dispose();
		end.dispose();
	}

	/**
	 * 
	 * @return Left image rectangle.
	 */
	protected Rectangle getLeftImageRectangle() {
		// Call only when leftImage is set. Example: client (0,0,200,20) and a 16x16 image give
		// (4,2,16,16).
		Rectangle clientRect = getClientArea();
		org.eclipse.swt.graphics.Rectangle imageBounds = leftImage.getBounds();
		return new Rectangle(
				clientRect.x + HSPACE,
				clientRect.y
						+ ((clientRect.height - imageBounds.height) / 2),
				imageBounds.width, imageBounds.height);
	}

	/**
	 * 
	 * @return Right image rectangle.
	 */
	protected Rectangle getRightImageRectangle() {
		Rectangle clientRect = getClientArea();
		// Falls back to a 16x16 box when no right image is set, so paintFigure still reserves a
		// gradient strip. Example: client (0,0,200,20) gives (180,2,16,16).
		org.eclipse.swt.graphics.Rectangle imageBounds = rightImage != null ? rightImage
				.getBounds()
				: new org.eclipse.swt.graphics.Rectangle(0, 0, 16, 16);
		return new Rectangle(clientRect.x + (clientRect.width - HSPACE
				- imageBounds.width), clientRect.y
				+ ((clientRect.height - imageBounds.height) / 2),
				imageBounds.width, imageBounds.height);
	}

	/**
	 * 
	 * @return rectangle for text display.
	 */
	protected Rectangle getTextRectangle() {
		Rectangle clientRect = getClientArea();
		// Example with two 16-wide images and client width 200: x = 4+4+16 = 24 and width =
		// 200-16-32 = 152, so the text ends at 176, just clear of the right image at 180.
		if ((leftImage != null) && (rightImage != null)) {
			org.eclipse.swt.graphics.Rectangle leftImageBounds = leftImage
					.getBounds();
			org.eclipse.swt.graphics.Rectangle rightImageBounds = rightImage
					.getBounds();
			return new Rectangle(clientRect.x + HSPACE + HSPACE
					+ leftImageBounds.width, clientRect.y, clientRect.width
					- (HSPACE + HSPACE + HSPACE + HSPACE) - leftImageBounds.width
					- rightImageBounds.width, clientRect.height);
		} else if (leftImage != null) {
			org.eclipse.swt.graphics.Rectangle leftImageBounds = leftImage
					.getBounds();
			return new Rectangle(clientRect.x + HSPACE + HSPACE
					+ leftImageBounds.width, clientRect.y, clientRect.width
					- (HSPACE + HSPACE + HSPACE) - leftImageBounds.width,
					clientRect.height);
		} else if (rightImage != null) {
			org.eclipse.swt.graphics.Rectangle rightImageBounds = rightImage
					.getBounds();

			// With only a right image the text starts one HSPACE in and loses three HSPACE plus
			// the image width.
			return new Rectangle(clientRect.x + HSPACE, clientRect.y,
					clientRect.width - (HSPACE + HSPACE + HSPACE)
							- rightImageBounds.width, clientRect.height);
		} else {
			return new Rectangle(clientRect.x + HSPACE, clientRect.y,
					clientRect.width - (HSPACE + HSPACE), clientRect.height);
		}
	}

	// ---------------------------------------------------------------------------
	// ISelectableFigure.
	// ---------------------------------------------------------------------------
	/* (non-Javadoc)
	 * @see com.torvevia.bimodeler.bigf.figures.interfaces.ISelectableFigure#createSelectionFigure()
	 */
	public AbstractSelectionFigure createSelectionFigure() {
		// The selection figure is built for the parent table, so selecting the header selects the
		// whole table.
		return SelectableImpl.createSelectionFigure(getParent());
	}

	/* (non-Javadoc)
	 * @see com.torvevia.bimodeler.bigf.figures.interfaces.ISelectableFigure#disposeSelectionFigure()
	 */
	public void disposeSelectionFigure() {
		// Disposal is passed to the parent, which owns the selection figure.
		getParent().disposeSelectionFigure();
	}

	/**
	 * Returns the maximal value in the given array.
	 * @param values
	 * @return maximal value in the given array.
	 */
	private int max(int... values) {
		// Starts at -1, so with non-negative sizes the largest value is returned.
		int max = -1;

		for (int v : values)
			if (v > max)
				max = v;

		return max;
	}

	// ---------------------------------------------------------------------------
	// Getter/setter.
	// ---------------------------------------------------------------------------
	/**
	 * @return Returns the parent to HeaderFigure.
	 */
	public TableFigure getParent() {
		// Throws ClassCastException if the parent is not a TableFigure; returns null before the
		// header is added to one.
		return (TableFigure) super.getParent();
	}

	/**
	 * @return Returns the text.
	 */
	public String getText() {
		return (text != null) ? text : NULL_STRING;
	}

	/**
	 * @return Returns the start color.
	 */
	public RGB getStartColor() {
		return startColor;
	}

	/**
	 * @return Returns the end color.
	 */
	public RGB getEndColor() {
		return endColor;
	}

	/**
	 * @return Returns the text color.
	 */
	public RGB getTextColor() {
		return textColor;
	}

	/**
	 * @return Returns the left image.
	 */
	public Image getLeftImage() {
		return leftImage;
	}

	/**
	 * @return Returns the right image.
	 */
	public Image getRightImage() {
		return rightImage;
	}

	/**
	 * Sets the text.
	 * @param text
	 */
	public void setText(String text) {
		// The parent is re-laid out only when one exists, so text can be set before the header
		// joins a table.
		this.text = (text != null) ? text : NULL_STRING;
		if (getParent()!=null)
			getParent().getLayoutManager().layout(getParent());
		repaint();
	}

	/**
	 * Sets the start color to use.
	 * @param startColor
	 */
	public void setStartColor(RGB startColor) {
		// Colour setters only repaint, as colours do not change the size.
		this.startColor = startColor;
		repaint();
	}

	/**
	 * Sets the end color to use.
	 * @param endColor
	 */
	public void setEndColor(RGB endColor) {
		this.endColor = endColor;
		repaint();
	}

	/**
	 * Sets the text color to use.
	 * @param textColor
	 */
	public void setTextColor(RGB textColor) {
		this.textColor = textColor;
		repaint();
	}

	/**
	 * Sets the left image to use.
	 * @param leftImage
	 */
	public void setLeftImage(Image leftImage) {
		// An image changes the preferred size, so the parent is re-laid out. This class never
		// disposes the image it is given.
		this.leftImage = leftImage;
		if (getParent() != null)
			getParent().getLayoutManager().layout(getParent());
		repaint();
	}

	/**
	 * Sets the right image to use.
	 * @param rightImage
	 */
	public void setRightImage(Image rightImage) {
		this.rightImage = rightImage;
		if (getParent() != null)
			getParent().getLayoutManager().layout(getParent());
		repaint();
	}

	// ---------------------------------------------------------------------------
	// IConnectable.
	// ---------------------------------------------------------------------------
	/**
	 * @return Anchor at the middle of the left edge.
	 */
	public Point getLeftAnchor() {
		// Uses the bounds rather than the client area. Example: bounds (10,20,100,30) give (10,35)
		// here and (110,35) on the right.
		return new Point(bounds.x, bounds.getCenter().y);
	}

	/**
	 * @return Anchor at the middle of the right edge.
	 */
	public Point getRightAnchor() {
		return new Point(bounds.right(), bounds.getCenter().y);
	}

	/* (non-Javadoc)
	 * @see com.torvevia.bimodeler.bigf.figures.interfaces.IConnectable#getAnchors(boolean, boolean)
	 */
	public Point[] getAnchors(boolean useConnectors,
			boolean useOffset) {
		// Returns the same two anchors whatever the flag values.
		return new Point[] { getLeftAnchor(), getRightAnchor() };
	}

	/* (non-Javadoc)
	 * @see com.torvevia.bimodeler.bigf.figures.interfaces.IConnectable#getClosestAnchor(org.eclipse.draw2d.geometry.Point, boolean, boolean)
	 */
	public Point getClosestAnchor(Point endPoint, boolean useConnectors,
			boolean useOffset) {
		// An end point strictly left of the centre picks the left anchor; one exactly at the
		// centre x gets the right anchor.
		return (endPoint.x < bounds.getCenter().x) ? getLeftAnchor()
				: getRightAnchor();
	}

	/* (non-Javadoc)
	 * @see com.torvevia.bimodeler.bigf.figures.interfaces.IConnectable#hasJoins()
	 */
	@Override
	public boolean hasJoins() {
		if (joinFigures.size() > 0)
			return true;
		return false;
	}
	
	public void addJoinFigure(JoinFigure joinFigure) {
		// Duplicates by equals are ignored, so adding the same join twice keeps one entry.
		if(!joinFigures.contains(joinFigure)) joinFigures.add(joinFigure);
	}
	
	public void removeJoinFigure(JoinFigure joinFigure) {
		// Removing a join that is not held does nothing.
		if(joinFigures.contains(joinFigure)) joinFigures.remove(joinFigure);
	}
}
