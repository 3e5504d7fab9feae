package com.torvevia.bimodeler.bigf.figures.utilitary.dnd;

import com.torvevia.bimodeler.bigf.figures.interfaces.IDraggable;
import com.torvevia.bimodeler.bigf.figures.interfaces.ISelectableFigure;
import com.torvevia.bimodeler.bigf.figures.utilitary.selection.AbstractSelectionFigure;
import com.torvevia.bimodeler.bigf.figures.utilitary.selection.SelectionFigure;
import com.torvevia.bimodeler.bigf.helpers.SharedContext;

import org.eclipse.draw2d.Figure;

/**
 * Base class for figure that could be dragged by user...<br> 
 * 
 * @see IDraggable
 * @see ISelectableFigure
 * @see Figure
 * 
 */
public abstract class AbstractDraggableFigure extends Figure implements IDraggable, ISelectableFigure, SharedContext.ISharedContextSupport {

    /** Selection figure */
	protected SelectionFigure selectionFigure;

    /**
     * Indicates that the figure is the target for mouse events.
     * @see org.eclipse.draw2d.IFigure#isMouseEventTarget()
     */
    protected final boolean isMouseEventTarget() {
        // Final: draggable figures are always mouse event targets.
        return true;
    }

	/**
	 * Created lazily and reused. Repeated calls return the same figure until
	 * disposeSelectionFigure is called.
	 */
	public AbstractSelectionFigure createSelectionFigure() {
		if ( selectionFigure == null ) {
			selectionFigure = new SelectionFigure(this);
		}
		return selectionFigure;
	}

	/**
	 * Works when no selection figure exists. Afterwards the next createSelectionFigure builds a
	 * new one.
	 */
	public void disposeSelectionFigure() {
		if ( selectionFigure != null ) {
			selectionFigure.dispose();
		}
		selectionFigure = null;
	}

}
