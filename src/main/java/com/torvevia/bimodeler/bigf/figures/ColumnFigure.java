package com.torvevia.bimodeler.bigf.figures;

import com.torvevia.bimodeler.bigf.figures.helpers.Draw2DHelper;
import com.torvevia.bimodeler.bigf.figures.helpers.FiguresHelper;
import com.torvevia.bimodeler.bigf.figures.interfaces.Enums;
import com.torvevia.bimodeler.bigf.figures.interfaces.IConnectable;
import com.torvevia.bimodeler.bigf.figures.interfaces.IDragFeedback;
import com.torvevia.bimodeler.bigf.figures.interfaces.IFocusable;
import com.torvevia.bimodeler.bigf.figures.interfaces.IHighlightable;
import com.torvevia.bimodeler.bigf.figures.interfaces.ISearchable;
import com.torvevia.bimodeler.bigf.figures.utilitary.DummyJoinFigure;
import com.torvevia.bimodeler.bigf.figures.utilitary.dnd.DraggableFigure;
import com.torvevia.bimodeler.bigf.figures.utilitary.selection.AbstractSelectionFigure;
import com.torvevia.bimodeler.bigf.figures.utilitary.selection.SelectionFigure;
import com.torvevia.bimodeler.bigf.helpers.Fonts;
import com.torvevia.bimodeler.bigf.helpers.SharedContext;

import java.util.ArrayList;
import java.util.Hashtable;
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
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/**
 * Representation of a column in the GUI.
 * <p>
 * Used in a TableFigure to represent a column.
 */
public class ColumnFigure extends DraggableFigure implements IConnectable,
		IHighlightable, FiguresHelper.IClonableFigure, IFocusable, ISearchable {
	/** Flag to define a null String. */
	private static final String NULL_STRING = "#NULL";

	/** Horizontal gap around the images and the text. */
	private static final int HSPACE = 4;

	/** Vertical gap above and below the content. */
	private static final int VSPACE = 1;

	/** Horizontal offset applied to the anchors when an offset is requested. */
	public static final int COMPLEX_OFFSET = 20;

	/** Reference to the opacity property. */
	public static final String OPACITY_PROP = "OPACITY";

	/** Reference to the color property. */
	public static final String COLOR_PROP = "COLOR";

	/** RGB values for a default border color. */
	public static final RGB DEFAULT_BORDER_COLOR = new RGB(200, 200, 200);

	/** No filter applied to the column. Column is drawn in NORMAL state. */
	public static final long FILTERING_NONE = 0;

	/** The column is being searched. */
	public static final long FILTERING_SEARCH = 1 << 1;

	/** Constant of the last possible filter. */
	public static final long FILTERING_LAST = FILTERING_SEARCH;

	/** Current opacity. */
	private int opacity = HIGHLIGHTED_VALUE;

	/** Current text. */
	private String text = null;

	/** Background color of the figure. */
	private RGB color = null;

	/** Text color of the column. */
	private RGB textColor = new RGB(0, 0, 0);

	/** Border color of the column. */
	private RGB borderColor = DEFAULT_BORDER_COLOR;

	/** The image to the left of the text. */
	private Image leftImage = null;

	/** The image to the right of the text. */
	private Image rightImage = null;

	/** The join figures attached to the column. */
	private List<JoinFigure> joinFigures = new ArrayList<>();

	/** Shared drawing context. */
	private SharedContext sharedContext;

	/** Filtered flag. */
	private boolean isFiltered;

	/** The minimum size. */
	private Dimension minimumSize;

	/** The filtering status. */
	private long filteringStatus;

	/** State that determines if the column has the focus or not. */
	private boolean hasFocus = false;

	/**
	 * Constructor.
	 *
	 * @param text
	 *            the text
	 */
	public ColumnFigure(final String text) {
		// A null text is stored as NULL_STRING, so the text is never null after construction and
		// setText(). The null check in getText() only covers the field being null.
		this.text = text != null ? text : NULL_STRING;
		this.isFiltered = false;
		this.filteringStatus = FILTERING_NONE;

		setForegroundColor(ColorConstants.black);
		setBackgroundColor(ColorConstants.white);
		setOpaque(true);
		// This call fills the minimum-size cache. With no parent, getFont() can be null, so the
		// text is measured with Fonts.getDefaultFont(). setParent() changes the font but does not
		// call resetCache().
		setBounds(new Rectangle(new Point(), getPreferredSize(-1, -1)));
	}

	/** {@inheritDoc} */
	@Override
	public SharedContext getSharedContext() {
		return this.sharedContext;
	}

	/** {@inheritDoc} */
	@Override
	public void setSharedContext(final SharedContext sharedContext) {
		this.sharedContext = sharedContext;
	}

	/**
	 * Get the text.
	 *
	 * @return the text, never {@code null}
	 */
	public String getText() {
		return this.text != null ? this.text : NULL_STRING;
	}

	/**
	 * Return the left anchor point.
	 *
	 * @return the point at the center of the left side of the figure.
	 */
	public Point getLeftAnchor() {
		return new Point(this.bounds.x, this.bounds.getCenter().y);
	}

	/**
	 * Return the right anchor point.
	 *
	 * @return the point at the center of the right side of the figure.
	 */
	public Point getRightAnchor() {
		return new Point(this.bounds.right(), this.bounds.getCenter().y);
	}

	/** {@inheritDoc} */
	@Override
	public IDragFeedback createDraggedFigure(final Point where) {
		final DummyJoinFigure result = new DummyJoinFigure(this, where);
		result.setSharedContext(this.sharedContext);
		return result;
	}

	/** {@inheritDoc} */
	@Override
	public Point[] getAnchors(final boolean useConnectors,
			final boolean useOffset) {
		final int offset = useOffset ? COMPLEX_OFFSET : 0;

		if (useConnectors) {
			// Connectors push the anchors 7 pixels left and 6 pixels right, on top of the optional
			// offset. For bounds x=10, width=100, height=18 with both flags set, this gives (-17,
			// 9) and (136, 9).
			return new Point[] {
					getLeftAnchor().getTranslated(-7 - offset, 0),
					getRightAnchor().getTranslated(6 + offset, 0) };
		}

		return new Point[] { getLeftAnchor().getTranslated(-offset, 0),
				getRightAnchor().getTranslated(offset, 0) };
	}

	/** {@inheritDoc} */
	@Override
	public Point getClosestAnchor(final Point refPoint,
			final boolean useConnectors, final boolean useOffset) {
		final int offset = useOffset ? COMPLEX_OFFSET : 0;

		if (useConnectors) {
			// A reference point exactly on the horizontal center counts as right, so the right
			// anchor is returned.
			if (refPoint.x < this.bounds.getCenter().x) {
				return getLeftAnchor().getTranslated(-7 - offset, 0);
			}

			return getRightAnchor().getTranslated(6 + offset, 0);
		}

		if (refPoint.x < this.bounds.getCenter().x) {
			return getLeftAnchor().getTranslated(-offset, 0);
		}

		return getRightAnchor().getTranslated(offset, 0);
	}

	/** {@inheritDoc} */
	@Override
	public TableFigure getParent() {
		// The parent must be a TableFigure or null. Any other parent makes this cast throw, and
		// paintFigure() and the search methods rely on it.
		return (TableFigure) super.getParent();
	}

	/** {@inheritDoc} */
	@Override
	public void setParent(final IFigure p) {
		super.setParent(p);

		if (p != null) {
			// The column takes its parent's font so its text matches the table.
			setFont(p.getFont());
		}
	}

	/** {@inheritDoc} */
	@Override
	public Dimension getMinimumSize(final int w, final int h) {
		// The first computed size is cached, and later hints are ignored until resetCache() runs.
		// With no images (16x16 each) and 50x13 text, the width is 4+16+4+50+4+16+4 = 98 and the
		// height is 1+max(16,13,16)+1 = 18.
		if (this.minimumSize == null) {
			final Dimension dimension = new Dimension(w, h);

			// A hint other than -1 is used as given for that axis. Only -1 triggers measuring the
			// content.
			if (w == -1 || h == -1) {
				final Dimension textR = getTextDimension();
				final Dimension leftImageR = getLeftImageDimension();
				final Dimension rightImageR = getRightImageDimension();

				if (w == -1) {
					dimension.width = HSPACE + leftImageR.width + HSPACE
							+ textR.width + HSPACE + rightImageR.width
							+ HSPACE;
				}
	
				if (h == -1) {
					dimension.height = VSPACE
							+ max(leftImageR.height, textR.height,
									rightImageR.height) + VSPACE;
				}
			}
			this.minimumSize = dimension;
		}

		// A copy is returned, so callers cannot change the cached dimension.
		return new Dimension(this.minimumSize);
	}

	/** {@inheritDoc} */
	@Override
	public Dimension getPreferredSize(final int wHint, final int hHint) {
		return getMinimumSize(wHint, hHint);
	}

	/**
	 * Return the dimension (width and height) of the current left-aligned image
	 * or assumes the image has a dimension of 16x16 if no image is currently
	 * used.
	 *
	 * @return the dimension to use for the left-aligned image.
	 */
	private Dimension getLeftImageDimension() {
		if (this.leftImage == null) {
			return new Dimension(16, 16);
		}

		final org.eclipse.swt.graphics.Rectangle imageBounds = this.leftImage
				.getBounds();

		return new Dimension(imageBounds.width, imageBounds.height);
	}

	/**
	 * Return the dimension (width and height) of the current right-aligned image
	 * or assumes the image has a dimension of 16x16 if no image is currently
	 * used.
	 *
	 * @return the dimension to use for the right-aligned image.
	 */
	private Dimension getRightImageDimension() {
		if (this.rightImage == null) {
			return new Dimension(16, 16);
		}

		final org.eclipse.swt.graphics.Rectangle imageBounds = this.rightImage
				.getBounds();

		return new Dimension(imageBounds.width, imageBounds.height);
	}

	/**
	 * Return the dimension (width and height) of the text.
	 *
	 * @return the dimension to use for the text.
	 */
	private Dimension getTextDimension() {
		return FigureUtilities.getTextExtents(getText(), getFont() != null ? getFont() : Fonts.getDefaultFont());
	}

	/**
	 * Return the Rectangle for the painting of the left-aligned image.
	 *
	 * @return the Rectangle for the image.
	 */
	protected Rectangle getLeftImageRectangle() {
		final Rectangle clientRect = getClientArea();
		// The image is centered vertically, and any fraction is truncated. A client height of 18
		// with a 16-pixel image gives an offset of 1.
		clientRect.translate(HSPACE,
				(int) ((clientRect.height - getLeftImageDimension().height) / 2d));
		clientRect.width = getLeftImageDimension().width;
		clientRect.height = getLeftImageDimension().height;
		return clientRect;
	}

	/**
	 * Return the Rectangle for the painting of the right-aligned image.
	 *
	 * @return the Rectangle for the image.
	 */
	protected Rectangle getRightImageRectangle() {
		final Rectangle clientRect = getClientArea();
		clientRect.translate(
				clientRect.width - HSPACE - getRightImageDimension().width,
				(int) ((clientRect.height - getRightImageDimension().height) / 2d));
		clientRect.width = getRightImageDimension().width;
		clientRect.height = getRightImageDimension().height;
		return clientRect;
	}

	/**
	 * Return the Rectangle for the painting of the text.
	 *
	 * @return the Rectangle for the text.
	 */
	protected Rectangle getTextRectangle() {
		final Rectangle textR = getClientArea();
		// The text area starts after the left image plus one gap and leaves room for the right
		// image and two gaps. A client width of 98 with 16-pixel images gives x+20 and a width of
		// 58.
		textR.translate(getLeftImageDimension().width + HSPACE, 0);
		textR.width -= (getRightImageDimension().width + HSPACE + HSPACE + getLeftImageDimension().width);

		return textR;
	}

	/** {@inheritDoc} */
	@Override
	protected void paintFigure(final Graphics graphics) {
		Color background = null;

		// paintFigure() needs a shared context and a parent. Both are dereferenced without checks.
		if (this.sharedContext.getDrawingContext().supportsAlpha()) {
			graphics.setAlpha(this.opacity);
		}

		if (this.sharedContext.getDrawingContext().supportsInterpolation()) {
			graphics.setInterpolation(SWT.HIGH);
		}

		final Rectangle clientRect = getClientArea();

		if (this.color != null) {
			// Every SWT color built here is disposed before paintFigure() returns, so nothing
			// leaks per repaint.
			background = new Color(Display.getCurrent(), this.color);
			graphics.setBackgroundColor(background);
			graphics.fillRectangle(clientRect);
		}

		if (this.leftImage != null) {
			graphics.drawImage(this.leftImage, getLeftImageRectangle()
					.getTopLeft());
		}

		final Color foreground = new Color(Display.getCurrent(), this.textColor);
		graphics.setFont(getFont());
		graphics.setForegroundColor(foreground);

		if (this.sharedContext.getDrawingContext().supportsTextAntialiasing()) {
			graphics.setTextAntialias(SWT.ON);
		}

		if (this.sharedContext.getDrawingContext().getColumnsJustification() == SWT.LEFT) {
			Draw2DHelper
					.drawText(graphics, getText(), getTextRectangle(),
							Enums.HorizontalAlignment.LEFT,
							Enums.VerticalAlignment.CENTER);
		}
		else {
			Draw2DHelper
					.drawText(graphics, getText(), getTextRectangle(),
							Enums.HorizontalAlignment.CENTER,
							Enums.VerticalAlignment.CENTER);
		}

		if (this.sharedContext.getDrawingContext().supportsTextAntialiasing()) {
			graphics.setTextAntialias(SWT.OFF);
		}

		foreground.dispose();

		if (this.rightImage != null) {
			graphics.drawImage(this.rightImage, getRightImageRectangle()
					.getTopLeft());
		}

		// The bottom delimiter line is drawn one pixel inside the client area, on its last row.
		if (!getParent().isError()) {
			// Draw the bottom line that delimits a column.
			final Color border = new Color(Display.getCurrent(),
					this.borderColor);
			graphics.setForegroundColor(border);

			graphics.drawLine(clientRect.x, clientRect.y + clientRect.height - 1,
					clientRect.x + clientRect.width - 1,
					clientRect.y + clientRect.height - 1);

			border.dispose();
		}

		if (background != null) {
			background.dispose();
		}

		if (this.sharedContext.getDrawingContext().supportsInterpolation()) {
			graphics.setInterpolation(SWT.DEFAULT);
		}

		// Colorize column in a bluish color.
		if (isFocused()) {
			// Apply some transparency to highlight.
			graphics.setAlpha(50);
			graphics.setBackgroundColor(ColorConstants.lightBlue);
			graphics.fillRectangle(this.bounds);
			graphics.drawRectangle(this.bounds.getResized(-1, -1));
		}
	}

	/** {@inheritDoc} */
	@Override
	public AbstractSelectionFigure createSelectionFigure() {
		// The selection outline cannot be clicked or resized and adds no margin. It sits one pixel
		// narrower and one pixel higher than the client area.
		this.selectionFigure = new SelectionFigure(this) {
			@Override
			protected boolean isMouseEventTarget() {
				return false;
			}

			@Override
			public boolean acceptResize() {
				return false;
			}

			@Override
			protected Dimension getExpansion() {
				return new Dimension(0, 0);
			}

			@Override
			protected Rectangle getSourceBounds() {
				final Rectangle clientRect = getSource().getClientArea();
				clientRect.width--;
				clientRect.y--;
				return clientRect;
			}
		};

		return this.selectionFigure;
	}

	/**
	 * Return the maximum value of the values passed as arguments.
	 *
	 * @param values
	 *            array containing the integer values to compare
	 * @return the maximum value. If the array is empty, -1 is returned.
	 */
	private int max(final int... values) {
		// The -1 result only appears for an empty call. Here max() always receives three image and
		// text heights.
		int max = -1;

		for (final int v : values) {
			if (v > max) {
				max = v;
			}
		}

		return max;
	}

	/**
	 * Get the color.
	 *
	 * @return the color
	 */
	public RGB getColor() {
		return this.color;
	}

	/**
	 * Get the text color.
	 *
	 * @return the color
	 */
	public RGB getTextColor() {
		return this.textColor;
	}

	/**
	 * Get the border color.
	 *
	 * @return the color
	 */
	public RGB getBorderColor() {
		return this.borderColor;
	}

	/**
	 * Get the image on the left.
	 *
	 * @return the image
	 */
	public final Image getLeftImage() {
		return this.leftImage;
	}

	/**
	 * Get the image on the right.
	 *
	 * @return the image
	 */
	public final Image getRightImage() {
		return this.rightImage;
	}

	/**
	 * Set the text color.
	 *
	 * @param textColor
	 *            the text color to set
	 */
	public void setTextColor(final RGB textColor) {
		this.textColor = textColor;
		repaint();
	}

	/**
	 * Set the color (for the background of a column).
	 *
	 * @param color
	 *            the color to set
	 */
	public void setColor(final RGB color) {
		// The comparison is by reference, so a new RGB equal to the current one still fires
		// COLOR_PROP and repaints.
		if (this.color != color) {
			final RGB oldColor = this.color;
			this.color = color;
			firePropertyChange(COLOR_PROP, oldColor, color);
			repaint();
		}
	}

	/**
	 * Set the border color.
	 *
	 * @param borderColor
	 *            the color to set
	 */
	public void setBorderColor(final RGB borderColor) {
		this.borderColor = borderColor;
		repaint();
	}

	/**
	 * Set the text.
	 *
	 * @param text
	 *            the text to set
	 */
	public void setText(final String text) {
		this.text = text != null ? text : NULL_STRING;
		// The cache must be cleared before the parent lays out again, or the old size would be
		// reused.
		resetCache();

		if (getParent() != null) {
			getParent().getLayoutManager().layout(getParent());
		}

		repaint();
	}

	/**
	 * Set the left-aligned image.
	 *
	 * @param leftImage
	 *            the left-aligned image to set
	 */
	public final void setLeftImage(final Image leftImage) {
		this.leftImage = leftImage;
		resetCache();

		if (getParent() != null) {
			getParent().getLayoutManager().layout(getParent());
		}

		repaint();
	}

	/**
	 * Set the right-aligned image.
	 *
	 * @param rightImage
	 *            the right-aligned image to set
	 */
	public final void setRightImage(final Image rightImage) {
		this.rightImage = rightImage;
		resetCache();

		if (getParent() != null) {
			getParent().getLayoutManager().layout(getParent());
		}

		repaint();
	}

	/** {@inheritDoc} */
	@Override
	public void addJoinFigure(final JoinFigure joinFigure) {
		// Duplicate join figures are ignored.
		if (!this.joinFigures.contains(joinFigure)) {
			this.joinFigures.add(joinFigure);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void removeJoinFigure(final JoinFigure joinFigure) {
		if (this.joinFigures.contains(joinFigure)) {
			this.joinFigures.remove(joinFigure);
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean hasJoins() {
		if (this.joinFigures.size() > 0) {
			return true;
		}
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public void dim(final int opacity) {
		// Dimming only clears the background color. The opacity argument is not used here.
		setColor(null);
	}

	/** {@inheritDoc} */
	@Override
	public void highlight() {
		setColor(ColorConstants.orange.getRGB());
	}

	/**
	 * Undo highlight.
	 */
	@Override
	public void reset() {
		dim(DIMMED_VALUE);
	}

	/** {@inheritDoc} */
	@Override
	public boolean isHighlighted() {
		// The column counts as highlighted exactly when its background equals orange's RGB.
		if (ColorConstants.orange.getRGB().equals(getColor())) {
			return true;
		}
		return false;
	}

	/**
	 * Set the opacity. A property change is only fired for the values
	 * {@link #DIMMED_VALUE} and {@link #HIGHLIGHTED_VALUE}.
	 *
	 * @param opacity
	 *            the new opacity
	 * @see #OPACITY_PROP
	 */
	public void setOpacity(final int opacity) {
		if (this.opacity != opacity) {
			this.opacity = opacity;

			// The event's old value is whether the new opacity is DIMMED_VALUE, and its new value
			// is whether it is HIGHLIGHTED_VALUE.
			if (opacity == DIMMED_VALUE || opacity == HIGHLIGHTED_VALUE) {
				firePropertyChange(OPACITY_PROP, opacity == DIMMED_VALUE,
						opacity == HIGHLIGHTED_VALUE);
			}

			repaint();
		}
	}

	/**
	 * Return, among two arrays of points, the two which are the closest from
	 * each other.
	 * 
	 * @param leftAnchors
	 *            the first array of points
	 * @param rightAnchors
	 *            the second array of points
	 * @return an array containing the two closest points, the one with the
	 *         smaller x first; its entries are {@code null} if one of the
	 *         arrays is empty
	 */
	public static Point[] getClosestAnchors(final Point[] leftAnchors, final Point[] rightAnchors) {
		Point[] closestAnchors = new Point[2];
		double distance = Double.MAX_VALUE;
		for (Point leftPt : leftAnchors) {
			for (Point rightPt : rightAnchors) {
				// Only a strictly shorter distance replaces the pair, so on ties the first pair
				// found is kept. When the x values are equal, the right-array point comes first.
				if (leftPt.getDistance(rightPt) < distance) {
					distance = leftPt.getDistance(rightPt);
					if (leftPt.x < rightPt.x) {
						closestAnchors[0] = leftPt;
						closestAnchors[1] = rightPt;
					}
					else {
						closestAnchors[0] = rightPt;
						closestAnchors[1] = leftPt;
					}
				}
			}
		}
		return closestAnchors;
	}

	/** {@inheritDoc} */
	@Override
	public IFigure clone(final IFigure parent, final Hashtable<IFigure, IFigure> mapOriginalsToClones) {
		// The clone copies the text, filters, shared context and images, but not the colors,
		// opacity or focus. Images are set before the clone is added to the parent, so no parent
		// layout runs for them.
		final ColumnFigure clone = new ColumnFigure(getText());
		clone.addFiltering(getFiltering());
		clone.setSharedContext(getSharedContext());

		clone.setLeftImage(getLeftImage());
		clone.setRightImage(getRightImage());

		if (parent != null) {
			parent.add(clone);
		}

		mapOriginalsToClones.put(this, clone);
		return clone;
	}

	/**
	 * Get the filtering status of the column. See the FILTERING_* constants for
	 * the possible values.
	 *
	 * @return the filtering status of the column.
	 */
	public long getFiltering() {
		return this.filteringStatus;
	}

	/**
	 * Add a filter to the column. A column can have several filters applied.
	 * See FILTERING_* constants for values.
	 *
	 * @param filteringStatus
	 *            the filter to add.
	 */
	public void addFiltering(final long filteringStatus) {
		// Nothing happens unless at least one new bit is added. FILTERING_SEARCH is bit 1, value
		// 2.
		if ((this.filteringStatus | filteringStatus) != this.filteringStatus) {
			this.filteringStatus |= filteringStatus;
			if (getParent() != null) {
				getParent().forceLayout();
			}
			repaint();
		}
	}

	/**
	 * Remove a filter. See FILTERING_* constants for values.
	 * 
	 * @param filteringStatus
	 *            the filter to remove.
	 */
	public void removeFiltering(final long filteringStatus) {
		// Nothing happens unless at least one currently set bit is cleared.
		if ((this.filteringStatus & ~filteringStatus) != this.filteringStatus) {
			this.filteringStatus &= ~filteringStatus;
			if (getParent() != null) {
				getParent().forceLayout();
			}
			repaint();
		}
	}

	/**
	 * Set the filtering to a list of filters. The default filtering status is
	 * {@code FILTERING_NONE} that means the column is visible and drawn in
	 * NORMAL state.
	 * 
	 * @param filteringStatus
	 *            the filters that are applied
	 */
	public void setFiltering(final long filteringStatus) {
		if (this.filteringStatus != filteringStatus) {
			this.filteringStatus = filteringStatus;
			if (getParent() != null) {
				getParent().forceLayout();
			}
			repaint();
		}
	}

	/** {@inheritDoc} */
	@Override
	public void killFocus() {
		this.hasFocus = false;
		repaint();
	}

	/** {@inheritDoc} */
	@Override
	public void setFocus() {
		this.hasFocus = true;
		repaint();
	}

	/**
	 * Return the value of the focus on the column.
	 * 
	 * @return a boolean value that describes whether or not the column has the
	 *         focus.
	 */
	@Override
	public boolean isFocused() {
		return this.hasFocus;
	}

	@Override
	public int doIncrementalSearch(final int keyCode, final char character) {
		// Search state is held by the parent table, so every search call needs a parent.
		return getParent().doIncrementalSearch(keyCode, character);
	}

	@Override
	public void initSearching() {
		getParent().initSearching();
	}

	@Override
	public boolean isSearching() {
		return getParent().isSearching();
	}

	@Override
	public void stopSearching() {
		getParent().stopSearching();
	}

	@Override
	public void updateSearch() {
		getParent().updateSearch();
	}

	/** {@inheritDoc} */
	@Override
	public void setVisible(final boolean visible) {
		super.setVisible(visible);
	}

	/**
	 * Reset internal caches.
	 */
	protected void resetCache() {
		this.minimumSize = null;
	}
}
