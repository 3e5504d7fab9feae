package com.torvevia.bimodeler.bigf.figures.interfaces;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;

/**
 * <p><strong>Title :</strong>Defines a temporary connection figure used to represent
 * any kind of connections.(Join, navigation, context)</p>
 */
public interface IDummyConnectionFigure 
{
	/**
	 * A null target means the connection is not hooked to any figure.
	 */
	void setTarget(IFigure dropTarget);
	IFigure getTarget();
	Point getStartingPoint();
	void update(Point endPoint);
}
