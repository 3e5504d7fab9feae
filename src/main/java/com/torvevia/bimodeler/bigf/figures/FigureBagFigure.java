/*
 * Keeps a set of figures sorted by their top edge and paints a translucent polygon around them.
 * setFigures copies the given figures into the internal list in ascending top order, then rebuilds
 * the outline points from that list and repaints. The points are traced down the left side of the
 * figures whose x is not greater than that of the topmost figure, and paintFigure draws and fills
 * the polygon those points form.
 */
package com.torvevia.bimodeler.bigf.figures;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Polyline;
import org.eclipse.draw2d.geometry.Point;

public class FigureBagFigure extends Figure {
	/**
	 * try to keep all figures in order to compute
	 * points
	 */
	private List<IFigure> figures = null;
	/**
	 * Used as a list of points: recomputePoints clears and refills it, and paintFigure reads its
	 * points to draw the polygon.
	 */
	private Polyline outline = null;

	/**
	 * default constructor
	 */
	public FigureBagFigure() {
		figures = new ArrayList<IFigure>();
		outline = new Polyline();
	}

	/**
	 * Sorts the given figures by their top coordinate and recomputes the outline.
	 * @param figures
	 */
	public void setFigures(List<IFigure> figures) {
		reorder(figures);
		recomputePoints();
	}

	/**
	 * Insertion sort by top y. Each figure goes before the first placed figure whose top is at or
	 * below its own, so tops 30, 10, 20 end as 10, 20, 30, and figures with equal tops end in the
	 * reverse of their given order.
	 */
	private void reorder(List<IFigure> figures) {
		List<IFigure> reorderedFigures = new ArrayList<IFigure>();
					
		for (IFigure figure : figures) {
			int currentTop = figure.getBounds().y;			
			int insertionIndex = -1;
			
			for (int i = 0; i < reorderedFigures.size(); i++) {
				if(reorderedFigures.get(i).getBounds().y >= currentTop) {
					insertionIndex = i;
					break;
				}
			}
			
			if (insertionIndex > -1) {
				reorderedFigures.add(insertionIndex, figure);
			} else {
				reorderedFigures.add(figure);
			}
		}
		
		// The same list instance is kept and refilled, so the caller's list is not held by this
		// figure.
		this.figures.clear();
		this.figures.addAll(reorderedFigures);
	}
	
	/**
	 * Rebuilds the outline points from the left-aligned figures.
	 */
	private void recomputePoints() {
		outline.removeAllPoints();
		
		List<IFigure> leftFigures = new ArrayList<IFigure>();
		List<IFigure> rightFigures = new ArrayList<IFigure>();
		
		for (IFigure figure : figures) {
			// The topmost figure sets the reference x, so it always lands in leftFigures, as does
			// any figure with an equal or smaller x. An empty list skips this loop and leaves the
			// outline without points.
			int referenceX = figures.get(0).getBounds().x;
			
			if (figure.getBounds().x > referenceX) {
				rightFigures.add(figure);
			} else {
				leftFigures.add(figure);
			}
		}
		
		for (int i = 0; i < leftFigures.size(); i++) {
			IFigure figure = leftFigures.get(i);
			IFigure nextFigure = (i + 1 < leftFigures.size() ? leftFigures.get(i + 1) : null);
			
			// Each left figure adds its top-right, its top-left, then a point down its left edge
			// that stops at the next figure's top if that comes first; e.g. (0,0,50,20) followed
			// by a figure at y 15 gives (50,0), (0,0), (0,15).
			outline.addPoint(figure.getBounds().getTopRight());
			outline.addPoint(figure.getBounds().getTopLeft());
			
			if (nextFigure == null) {
				outline.addPoint(figure.getBounds().getBottomLeft());
			} else {
				outline.addPoint(new Point(figure.getBounds().x, Math.min(figure.getBounds().getBottomLeft().y, nextFigure.getBounds().y)));
			}
		}
				
		for (int i = rightFigures.size() - 1; i >= 0; i--) {
		}
		
		repaint();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.draw2d.Figure#paintFigure(org.eclipse.draw2d.Graphics)
	 */
	@Override
	protected void paintFigure(Graphics graphics) {
		// Alpha 25 of 255 keeps the fill and edge mostly see-through, and it is set back to 255
		// afterwards so later painting with the same Graphics is not faded.
		graphics.setAlpha(25);
		
		graphics.setLineWidth(1);
		graphics.setForegroundColor(ColorConstants.darkGray);
		graphics.setBackgroundColor(ColorConstants.lightBlue);

		graphics.drawPolygon(outline.getPoints());
		graphics.fillPolygon(outline.getPoints());
		
		graphics.setAlpha(255);
	}
}
