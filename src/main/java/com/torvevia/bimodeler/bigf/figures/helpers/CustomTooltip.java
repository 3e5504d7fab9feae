package com.torvevia.bimodeler.bigf.figures.helpers;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.Panel;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.swt.graphics.Color;

/**
 * Tooltip Composed of a label as a title and a panel wich can contain any IFigure
 *
 */
class CustomTooltip extends Figure {

	private Label caption = null;
	private Panel placeholder = null;

	private static Color tooltipBg = null;

	/**
	 * Creates a tooltip that displays an IFigure
	 * @param text
	 * @param customFigure
	 */
	public CustomTooltip(String text, IFigure customFigure) {
		// The placeholder below gets a layout of its own: a layout keeps the preferred size of one
		// figure.
		ToolbarLayout figureLayout = new ToolbarLayout();
		// Children stretch across the full width of the tooltip.
		figureLayout.setStretchMinorAxis(true);
		figureLayout.setMinorAlignment(ToolbarLayout.ALIGN_CENTER);
		figureLayout.setSpacing(1);
		setLayoutManager(figureLayout);
		setOpaque(true);

		caption = new Label() {
			public Dimension getPreferredSize(int wHint, int hHint) {
				Dimension dim = super.getPreferredSize(wHint, hHint);
				// With no height hint (-1), the caption is forced to 16 pixels whatever its text.
				if (hHint == -1)
					dim.height = 16;
				return dim;
			}
		};
		caption.setOpaque(true);

		// Static, so the first value read is reused by every tooltip created afterwards.
		if    (tooltipBg == null) tooltipBg = ColorConstants.tooltipBackground;
		caption.setBackgroundColor(tooltipBg);

		caption.setForegroundColor(ColorConstants.tooltipForeground);
		caption.setBorder(new MarginBorder(0));
		add(caption);
		setCaption(text);

		placeholder = new Panel();
		// It holds one figure, which it stretches across its width.
		ToolbarLayout placeholderLayout = new ToolbarLayout();
		placeholderLayout.setStretchMinorAxis(true);
		placeholder.setLayoutManager(placeholderLayout);
		placeholder.setOpaque(true);
		placeholder.setBorder(new MarginBorder(1));
		add(placeholder);
		setContent(customFigure);
	}

	/**
	 * Set the IFigure wich is displayed in the tooltip
	 * @param customFigure
	 */
	public void setContent(IFigure customFigure) {
		// Clears the old content first, so the placeholder only ever holds one figure.
		placeholder.removeAll();
		placeholder.add(customFigure);
	}

	/**
	 * Set the caption
	 * @param text
	 */
	public void setCaption(String text) {
		caption.setText(text);
	}

}
