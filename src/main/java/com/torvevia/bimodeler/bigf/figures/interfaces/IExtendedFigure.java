package com.torvevia.bimodeler.bigf.figures.interfaces;

import java.util.List;

import org.eclipse.draw2d.IFigure;

/**
 * <p><strong>Title :</strong>Extension point for a figure.</p>
 */
public interface IExtendedFigure extends IFigure {
	/**
	 * Returns the figures registered as extensions of this figure.
	 */
	List<IFigure> getExtensions();
}
