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
	void resize(Dimension delta);
	void resize(Rectangle newBounds);
	void removeResizeListener(IResizeListener listener);
	void addResizeListener(IResizeListener listener);

	public interface IResizeListener
	{
		/**
		 * Listeners must implement both overloads: one gets the size change (null to reset the
		 * size), the other the new bounds.
		 */
		void resizeComplete(IFigure source, Dimension delta);
		void resizeComplete(IFigure source, Rectangle newBounds);
	}
}
