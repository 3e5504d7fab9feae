package com.torvevia.bimodeler.bigf.figures.interfaces;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * <p>Specifies a set of methods for managing the concerning object's resizing</p>
 *
 */
public interface IResizable
{
	void resize(Dimension newSize);
	void resize(Rectangle r);
	void removeResizeListener(IResizeListener listener);
	void addResizeListener(IResizeListener listener);

	public interface IResizeListener
	{
		/**
		 * Listeners must implement both overloads: one gets the old size, the other the old
		 * bounds.
		 */
		void resizeComplete(IFigure modif, Dimension oldSize);
		void resizeComplete(IFigure modif, Rectangle oldBounds);
	}
}
