/*
 * Returns null from createFigure and getParentFigure, and updateFigure does nothing, so a viewer
 * using this provider gets no figure and no parent figure for any element. The viewer only goes to
 * the superclass constructor.
 */
package com.torvevia.bimodeler.bigf.viewer.adapters;

import com.torvevia.bimodeler.bigf.viewer.abstracts.AbstractFigureProvider;
import com.torvevia.bimodeler.bigf.viewer.abstracts.AbstractViewer;

import org.eclipse.draw2d.IFigure;

/**
 * Placeholder before the first input: it creates no figures.
 */
public class DefaultFigureProvider<T> extends AbstractFigureProvider<T> {

	public DefaultFigureProvider(AbstractViewer<T, ?> viewer) {
		super(viewer);
	}

	protected IFigure createFigure(T element) {
		return null;
	}

	public IFigure getParentFigure(T element) {
		return null;
	}

	public void updateFigure(T element) {
	}
}
