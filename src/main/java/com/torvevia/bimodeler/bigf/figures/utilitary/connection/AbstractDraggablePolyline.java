package com.torvevia.bimodeler.bigf.figures.utilitary.connection;

import com.torvevia.bimodeler.bigf.figures.interfaces.IDraggable;

import org.eclipse.draw2d.PolylineConnection;

/**
 * Base class and interface for connection that could be dragged by user to modify link path.<br> 
 * 
 * @see PolylineConnection
 */
public abstract class AbstractDraggablePolyline extends PolylineConnection implements IDraggable {

    /**
     * Indicates that this figure is the target for mouse events.
     * @see org.eclipse.draw2d.IFigure#isMouseEventTarget()
     */
    protected final boolean isMouseEventTarget() {
        // Final so subclasses cannot opt out: the connection always receives mouse events, which
        // dragging its path relies on.
        return true;
    }


}
