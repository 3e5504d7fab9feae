/*
 * Walks a figure's parent chain to its enclosing RootFigure and uses that root to turn local
 * points into screen coordinates and to answer whether a figure is selected.
 */
package com.torvevia.bimodeler.bigf.figures.helpers;

import com.torvevia.bimodeler.bigf.figures.RootFigure;

import java.util.Hashtable;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;

public class FiguresHelper {

	public interface IClonableFigure extends IFigure{

		public IFigure clone(IFigure parentToCloneChildren, Hashtable<IFigure,IFigure> figureToCloneFigure);
	}

	public static RootFigure getRootFigure(IFigure figure){
		IFigure currentChild = figure;
		// Stops at the figure itself if it is a RootFigure, and yields null if no ancestor is one.
		while(currentChild != null && !(currentChild instanceof RootFigure)) {
			currentChild = currentChild.getParent();
		}
		return (RootFigure)currentChild;
	}

	public static Point getAbsolute(IFigure requestingFigure, Point localPoint) {
		// Requires a RootFigure ancestor: the point is mapped by the root, made absolute by the
		// figure, then converted from canvas to display coordinates.
		RootFigure rootFigure =  getRootFigure(requestingFigure);
		Point where = rootFigure.getAbsolutePoint(localPoint);

		requestingFigure.translateToAbsolute(where);
		org.eclipse.swt.graphics.Point swtWhere = new org.eclipse.swt.graphics.Point(where.x,where.y);
		swtWhere = rootFigure.getFigureCanvas().getDisplay().map(rootFigure.getFigureCanvas(), null, swtWhere);
		return new Point(swtWhere.x,swtWhere.y);
	}

	public static boolean isSelected(IFigure figure){
		RootFigure root = getRootFigure(figure);
		if(root == null) return false;
		return root.isSelected(figure);
	}
}
