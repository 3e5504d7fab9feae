package com.torvevia.bimodeler.bigf.figures.interfaces;

import org.eclipse.draw2d.IFigure;

/**
 * <p>This interface lists a set of listeners used to observe drag & drop actions.
 * These listeners can be used on both source and target figures with respect to
 * the current drag & drop operation.</p> </br>
 * Implementors of this interface should implement each method specified on how
 * the present listener to cope with brought about event.
 *
 */
public interface IDragListener
{
	/**
	 * Notifies the listener which is interested in a drag event each time the 
	 * pointer of the feedback figure is hovering a determined {@code target}
	 * during a drag and drop operation.
	 * @param source  the feedback figure involved through drag and drop.
	 * @param target  the graphical element located under the present feedback's
	 * pointer.
	 */
    void dragMove(IFigure source, IFigure target);
    /**
	 * Notifies the listener which is interested in a drag event each time the 
	 * pointer of the feedback figure has entered a determined {@code target}
	 * in the focus of the feedback's load.
	 * @param source  the feedback figure involved through drag and drop.
	 * @param target  the graphical element located under the present 
	 * focused feedback's pointer.
	 */
	void dragEnter(IFigure source, IFigure target);
	/**
	 * Notifies the listener which is interested in a drag event each time the 
	 * pointer of the feedback figure has left a determined {@code target}
	 * that was previously in the focus of the feedback's load.
	 * @param source  the feedback figure involved through drag and drop.
	 * @param target  the graphical element located under the present un-focused
	 * feedback's pointer.
	 */
	void dragLeave(IFigure source, IFigure target);
	/**
	 * Notifies the listener which is interested in a drag event each time 
	 * an action/request brought about during the present drag and drop 
	 * operation has finished executing.
	 * @param source  the feedback figure involved through drag and drop.
	 * @param target  the graphical element located under the present 
	 * focused feedback's pointer.
	 */
	void dragComplete(IFigure source, IFigure target);
}
