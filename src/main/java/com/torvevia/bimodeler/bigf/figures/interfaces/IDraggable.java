package com.torvevia.bimodeler.bigf.figures.interfaces;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;

/**
 * <p><strong>Title :</strong>Defines one method called when a drag action is being made
 * onto the present figure.</p>
 */
public interface IDraggable 
	extends IFigure
{
    /**
     * Builds the feedback figure for a drag starting at mouseStart.
     */
    IDragFeedback createDraggedFigure(Point mouseStart);
}
