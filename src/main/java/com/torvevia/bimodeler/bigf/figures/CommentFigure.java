package com.torvevia.bimodeler.bigf.figures;

import com.torvevia.bimodeler.bigf.figures.helpers.Draw2DHelper;
import com.torvevia.bimodeler.bigf.figures.interfaces.Enums;
import com.torvevia.bimodeler.bigf.figures.interfaces.IResizable;
import com.torvevia.bimodeler.bigf.figures.interfaces.ISelectableFigure;
import com.torvevia.bimodeler.bigf.figures.utilitary.border.DropShadowBorder;
import com.torvevia.bimodeler.bigf.figures.utilitary.dnd.DraggableFigure;
import com.torvevia.bimodeler.bigf.helpers.SharedContext;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.services.IDisposable;

/**
 * Representation of a comment in the GUI.
 * <p>
 * Represented as a multi-line label with a gradient fill and a drop shadow
 * border.
 */
public class CommentFigure extends DraggableFigure
		implements ISelectableFigure, IResizable, IDisposable {

	/** Widget's opacity level. */
	private int opacity;

	/** Gradient start color. */
	private RGB startColor;

	/** Gradient end color. */
	private RGB endColor;

	/** Text color. */
	private RGB textColor;

	/** Border color. */
	private RGB borderColor;

	/** Current contents. */
	private String text;

	/** Figure dedicated to drawing a drop shadow. */
	private DropShadowBorder dropShadowBorder = null;

	/** Resize listeners. */
	private Set<IResizable.IResizeListener> resizeListeners = new LinkedHashSet<>();

	/** The shared drawing context. */
	private SharedContext sharedContext;

	/** Creates a new instance with a yellow gradient, black text and a black border. */
	public CommentFigure(final String text) {
		this.opacity = 255;
		this.startColor = new RGB(255, 255, 0);
		this.endColor = new RGB(255, 255, 0);
		setTextColor(new RGB(0, 0, 0));
		this.borderColor = new RGB(0, 0, 0);

		this.text = text;

		setOpaque(true);

		this.dropShadowBorder = new DropShadowBorder();
		setBorder(this.dropShadowBorder);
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

	@Override
	public boolean containsPoint(final int x, final int y) {
		// A point inside the comment counts only if no sibling covers it, except other comments
		// and the drag layer. This lets comments behind other figures let clicks through. Needs a
		// parent whenever the point is inside the bounds.
		if (this.bounds.contains(x, y)) {
			final List<?> children = getParent().getChildren();

			for (final Object child : children) {
				if (child != this && !(child instanceof CommentFigure)) {
					if (((IFigure) child).containsPoint(x, y)
							&& !(child instanceof RootFigure.DragLayer)) {
						return false;
					}
				}
			}

			return true;
		}

		return false;
	}

	/**
	 * Hook called with the new foreground color when the text color changes.
	 * Does nothing by default.
	 *
	 * @param textColor a SWT color
	 */
	protected void initializeColor(final Color textColor) {}

	/** {@inheritDoc} */
	@Override
	protected void paintFigure(final Graphics graphics) {
		/* Fill the area with the gradient. */
		final Rectangle rect = getClientArea();
		// The fill is grown by one pixel on each side so the gradient also covers the client
		// area's edges.
		rect.x--;
		rect.y--;
		rect.width += 2;
		rect.height += 2;

		final Color start = new Color(Display.getCurrent(), this.startColor);
		final Color end = new Color(Display.getCurrent(), this.endColor);

		if (this.sharedContext.getDrawingContext().supportsAlpha()) {
			graphics.setAlpha(this.opacity);
		}

		graphics.setForegroundColor(start);
		graphics.setBackgroundColor(end);

		// The fill runs vertically from the foreground (start) color to the background (end)
		// color.
		graphics.fillGradient(rect, true);

		if (this.sharedContext.getDrawingContext().supportsAlpha()) {
			// Opacity is reset to 255 so the text is drawn fully opaque over a translucent fill.
			graphics.setAlpha(255);
		}

		// The text is painted with the current foreground color, which setTextColor() keeps in
		// step with textColor.
		graphics.setForegroundColor(getForegroundColor());
		if (this.sharedContext.getDrawingContext().supportsTextAntialiasing()) {
			graphics.setTextAntialias(SWT.ON);
		}

		graphics.setFont(getFont());
		Draw2DHelper.drawText(graphics, getPaintText(), getClientArea(),
				Enums.HorizontalAlignment.LEFT,
				Enums.VerticalAlignment.TOP);
		if (this.sharedContext.getDrawingContext().supportsTextAntialiasing()) {
			graphics.setTextAntialias(SWT.OFF);
		}

		start.dispose();
		end.dispose();
	}

	/**
	 * Get the text to paint on the comment.
	 *
	 * @return the text
	 */
	protected String getPaintText() {
		return getText();
	}

	/**
	 * Get the text.
	 *
	 * @return the text, never {@code null}
	 */
	public String getText() {
		// setText() stores null as is, and it is only replaced by "#NULL" when read.
		return this.text != null ? this.text : "#NULL";
	}

	/**
	 * Get the opacity.
	 *
	 * @return the opacity
	 */
	public int getOpacity() {
		return this.opacity;
	}

	/**
	 * Get the start color.
	 *
	 * @return the color
	 */
	public RGB getStartColor() {
		return this.startColor;
	}

	/**
	 * Get the end color.
	 *
	 * @return the color
	 */
	public RGB getEndColor() {
		return this.endColor;
	}

	/**
	 * Get the text color.
	 *
	 * @return the text color
	 */
	public RGB getTextColor() {
		return this.textColor;
	}

	/**
	 * Get the border color.
	 *
	 * @return the border color
	 */
	public RGB getBorderColor() {
		return this.borderColor;
	}

	/**
	 * Set the opacity.
	 *
	 * @param opacity
	 *            the opacity to set (between 0 and 255 inclusive)
	 */
	public void setOpacity(final int opacity) {
		this.opacity = opacity;

		// The opacity is always stored, but a repaint happens only when alpha is supported. A
		// shared context must be set.
		if (this.sharedContext.getDrawingContext().supportsAlpha()) {
			repaint();
		}
	}

	/**
	 * Set the text.
	 *
	 * @param contents
	 *            the contents to set
	 */
	public void setText(final String contents) {
		this.text = contents;
		repaint();
	}

	/**
	 * Set the start color.
	 *
	 * @param startColor
	 *            the RGB color to set
	 */
	public void setStartColor(final RGB startColor) {
		this.startColor = startColor;
		repaint();
	}

	/**
	 * Set the end color.
	 *
	 * @param endColor
	 *            the RGB color to set
	 */
	public void setEndColor(final RGB endColor) {
		this.endColor = endColor;
		repaint();
	}

	/**
	 * Set the text color.
	 *
	 * @param textColor
	 *            the RGB color to set
	 */
	public void setTextColor(final RGB textColor) {
		// A null color is ignored. A color whose RGB matches the current foreground is a no-op.
		if (textColor == null) {
			return;
		}

		Color foreground = getLocalForegroundColor();

		if (foreground != null && textColor.equals(foreground.getRGB())) {
			return;
		}

		this.textColor = textColor;
		// The previous foreground is disposed only after the new one is installed. Only a color
		// set on this figure is disposed, never one it inherits from its parent.
		final Color colorToDispose = foreground;
		foreground = new Color(Display.getCurrent(), textColor);
		setForegroundColor(foreground);
		initializeColor(foreground);

		if (colorToDispose != null && !colorToDispose.isDisposed()) {
			colorToDispose.dispose();
		}
	}

	/**
	 * Set the border color.
	 *
	 * @param color
	 *            the RGB color to set
	 */
	public void setBorderColor(final RGB color) {
		this.borderColor = color;
		this.dropShadowBorder.setBorderColor(color);
		repaint();
	}

	/** {@inheritDoc} */
	public void addResizeListener(final IResizeListener listener) {
		// Listeners are kept in insertion order, and a listener added twice is notified once.
		if (this.resizeListeners == null) {
			this.resizeListeners = new LinkedHashSet<>();
		}

		this.resizeListeners.add(listener);
	}

	/** {@inheritDoc} */
	public void removeResizeListener(final IResizeListener listener) {
		if (this.resizeListeners == null) {
			return;
		}

		this.resizeListeners.remove(listener);
	}

	/** {@inheritDoc} */
	public void resize(final Rectangle newBounds) {
		if (this.resizeListeners == null) {
			return;
		}

		// Resizing only notifies listeners. The bounds are not changed here.
		for (final IResizeListener listener : this.resizeListeners) {
			listener.resizeComplete(this, newBounds);
		}
	}

	/** {@inheritDoc} */
	public void resize(final Dimension delta) {
		if (this.resizeListeners == null) {
			return;
		}

		for (final IResizeListener listener : this.resizeListeners) {
			listener.resizeComplete(this, delta);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void dispose() {
		// This frees the foreground color created by setTextColor().
		final Color colorToDispose = getLocalForegroundColor();

		if (colorToDispose != null && !colorToDispose.isDisposed()) {
			colorToDispose.dispose();
		}
	}
}
