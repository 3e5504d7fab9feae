package com.torvevia.bimodeler.bigf.figures.interfaces;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;

/**
 * <p><strong>Title :</strong>Defines a set of behaviours which should be respected
 * by all figures served as feedbacks to user's dragging actions throughout the
 * graphical user interface.</p></br>
 * The {@code IDragFeedback} interface defines 3 sub-interfaces :{@link IMoveDragFeedback},
 * {@link IConnectionDragFeedback} and <strong>IMarqueeDragFeedback</strong>.They respectively
 * cope with drag actions concerning figure which need to be moved on the canvas, their
 * connections with other figures and selecting a bunch of figures so they get added
 * to a list of selected elements.
 */
public interface IDragFeedback
	extends IFigure
{
	public interface IMoveDragFeedback
		extends IDragFeedback
    {
    }
	
	public interface IConnectionDragFeedback
		extends IDragFeedback
	{
	}
	
	/**
	 * Marker interface used to identify marquee drag feedback figures.
	 */
	public interface IMarqueeDragFeedback
		extends IDragFeedback
	{
	}
	
    /**
     * Receives the figure under the pointer, the grip location and the move delta; the dummy join
     * ignores deltaMove.
     */
    void update(IFigure dragTargets, Point location, Dimension deltaMove);
    /**
     * Reports whether a drop at the current position is accepted; the dummy join always returns
     * true.
     */
    boolean allowsDrop();
}
