package com.torvevia.bimodeler.bigf.figures.utilitary.selection;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * Class dedicated to the light drawing of a selection rectangle around a figure.
 * 
 */
public class SelectionFigure extends AbstractSelectionFigure {
	
	/**
	 * This Dimension is shared by all instances, so it must not be mutated.
	 */
	private static final Dimension EXPANSION = new Dimension(5, 5);

	/**
	 * Creates a new selection around the source figure
	 * @param figure the figure for which to create the decoration
	 */
	public SelectionFigure(IFigure figure){
		super(figure);
	}
	
	/**
	 * For example, a client area of (10,20,100,50) with an expansion of 5 gives (5,15,110,60).
	 * Top-left is repeated to close the outline.
	 */
	@Override
	protected void computeLayout(IFigure source) {
		// the rectangle is defined in the coordinate system of the parent figure
		Dimension expansion = getExpansion();
		// This rectangle is modified in place, so overrides of getSourceBounds must return a
		// rectangle that nothing else holds.
		Rectangle rect = getSourceBounds();
		rect.x -= expansion.width;
		rect.width += 2 * expansion.width;
		rect.y -= expansion.height;
		rect.height += 2 * expansion.height;

		PointList pointList = new PointList();
		pointList.addPoint(rect.getTopLeft());
		pointList.addPoint(rect.getTopRight());
		pointList.addPoint(rect.getBottomRight());
		pointList.addPoint(rect.getBottomLeft());
		pointList.addPoint(rect.getTopLeft());
		setPoints(pointList);
	}

	/**
	 * Override this method in order to amplify the surrounding rectangle around the source figure.
	 * By default, this returns an expansion of 5 in x and y
	 * @return a dimension that corresponds to the desired expansion in both directions
	 */
	protected Dimension getExpansion(){
		return EXPANSION;
	}
	
	/**
	 * Computes the local coordinates for the source figure. This 
	 * method is called to calculate the current layout. Override this
	 * method to adjust the bounds of the figure being surrounded
	 * @return the rectangle to use to calculate the current layout
	 */
	protected Rectangle getSourceBounds(){
		return getSource().getClientArea();
	}
}
