package com.torvevia.bimodeler.bigf.viewer.abstracts;

import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.swt.widgets.Composite;

/**
 * The canvas a viewer draws on; the root figure sets its contents.
 */
public abstract class AbstractViewerCanvas<T, P> extends FigureCanvas {

	public AbstractViewerCanvas(Composite parent, int style) {
		super(parent, style);
	}

	public Point getViewLocation() {
		return getViewport().getViewLocation();
	}
}
