/*
 * Places a figure's children in rows from left to right and starts a new row when the next child
 * would reach the client width minus the right margin. calcLayout does the work for both paths:
 * layout calls it with bSetBounds true to place the children, and calculatePreferredSize calls it
 * with false only to measure. Children of type TooltipFigure.LFCommentLabel always start a new row
 * and add no horizontal gap after themselves.
 */
package com.torvevia.bimodeler.bigf.figures.utilitary;

import java.util.Iterator;

import org.eclipse.draw2d.AbstractLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * Wrapped layout handler, lay the child figures sequentially from left and to right in a 
 * wrapped way (wrap when reach the right border).<br>
 * It could be used for toolbar lile palette.<br><br>
 * 
 */
public class WrappedLayout extends AbstractLayout {

	public int leftMargin = 3;
	public int rightMargin = 3;
	public int topMargin = 3;
	public int bottomMargin = 3; 

	public int itemsHorizontalMargin = 3;
	public int itemsVerticalMargin = 2;

	private Dimension calcLayout(IFigure owner, Boolean bSetBounds){
		Iterator<?> items = owner.getChildren().iterator();
		Point offset = getOrigin(owner);
		int xPos = leftMargin;
		int yPos = topMargin;
		int rowHeigth = 0;
		int rowNbItems = 0;
		int totalWidth = 0;

		while (items.hasNext()) {
			Object next = items.next();
			if (next instanceof IFigure) {
				IFigure f = (IFigure) next;
				Dimension d = f.getPreferredSize(-1,-1);
				// The rowNbItems check keeps an oversized child on a row of its own instead of
				// wrapping before it. Example: client width 100 with xPos 60 and child width 40
				// gives 100 >= 97, so the child wraps.
				if ( (xPos + d.width >= owner.getClientArea().width - rightMargin && rowNbItems != 0) || f instanceof TooltipFigure.LFCommentLabel ) {
					// Wrap to next row...
					xPos = leftMargin;    // move to left
					yPos += rowHeigth + itemsVerticalMargin; // increment yPos with max row height
					// rollback...
					rowHeigth = 0;
					rowNbItems = 0;
				}
				Point newPoint = new Point(xPos,yPos);
				Rectangle rect = new Rectangle(newPoint, d);
				// Positions are computed relative to the client area, then shifted by its origin
				// into the owner's coordinates.
				Rectangle absoluteBounds = rect.getTranslated(offset);
				if ( bSetBounds == true ) {
					f.setBounds(absoluteBounds);
				}
				rowNbItems++;
				rowHeigth = Math.max(rowHeigth, d.height);
				xPos += d.width + ( f instanceof TooltipFigure.LFCommentLabel ? 0 : itemsHorizontalMargin);
				// The width includes the gap after the last item but not the right margin.
				if ( xPos > totalWidth ) {
					totalWidth = xPos;
				}
			}
		}
		// With no children this gives width 0 and height topMargin + bottomMargin, which is 6 with
		// the defaults.
		return new Dimension(totalWidth, yPos + rowHeigth + bottomMargin);
	}
    
    protected Dimension calculatePreferredSize(IFigure container, int wHint, int hHint) {

        Dimension dim = calcLayout(container, false);
        
        // A hint of -1 means unconstrained, so the measured value is used; any other hint is
        // returned unchanged.
        return new Dimension(
        		wHint == -1 ? dim.width : wHint,
        		hHint == -1 ? dim.height : hHint);
         
    }  
    
	public Point getOrigin(IFigure parent) {
		return parent.getClientArea().getLocation();
	}
	
	public void layout(IFigure owner) {
		calcLayout(owner, true );
	}
	
	public Dimension getPreferredSize(IFigure container, int wHint, int hHint) {
        return calculatePreferredSize(container, wHint, hHint);
	}
	
}
