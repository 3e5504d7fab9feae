package com.torvevia.bimodeler.bigf.figures.utilitary.dnd;

import com.torvevia.bimodeler.bigf.figures.interfaces.IDragFeedback;
import com.torvevia.bimodeler.bigf.helpers.SharedContext;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.RectangleFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * Base class for directly dragable figures...<br> 
 * 
 * @see IDragFeedback
 * @see AbstractDraggableFigure
 * @see RectangleFigure
 * 
 */
public abstract class DraggableFigure extends AbstractDraggableFigure { 

	/** Opacity alpha level during drag. */
	public static final int DRAG_OPACITY = 130;
	
	/**
	 * Creates the feedback figure shown while dragging.
	 */
	public IDragFeedback createDraggedFigure(Point where) {
		// The outline is used when the source has no shared context or its drawing context lacks
		// alpha. Sources without ISharedContextSupport always get the alpha ghost.
		boolean isFast = false;
		// If the context is not an alpha context, return the dumb implementation.
		if ( getDragSource() instanceof SharedContext.ISharedContextSupport) {
			SharedContext context = ((SharedContext.ISharedContextSupport) getDragSource()).getSharedContext();
			isFast = context == null || ( ! context.getDrawingContext().supportsAlpha());
		}
		return isFast ? 
				new SimpleRectangle(getDragSource()) :
				new DragFigure(getDragSource(), DRAG_OPACITY, null);
	}
	
	/**
	 * @return the figure used as drag source.
	 */
	protected IFigure getDragSource() {
		// Subclasses can override this to drag another figure. The feedback is then built from
		// that figure.
		return this;
	}
	
	/**
	 * Outline rectangle feedback, used for contexts without alpha support.
	 */
	public static class SimpleRectangle
		extends RectangleFigure
		implements IDragFeedback.IMoveDragFeedback {

		/**
		 * Copy the source bounds and set this figure bounds...
		 * 
		 * @param dragSource
		 */
		public SimpleRectangle(IFigure dragSource) {
			super();
			// A copy, so moving the feedback never changes the source's bounds.
			setBounds(dragSource.getBounds().getCopy());
		}

		/** @see IDragFeedback#allowsDrop() */
		public boolean allowsDrop() {
			return true;
		}

		/** @see IMoveDragFeedback#update(IFigure, Point, Dimension) */
		public void update(IFigure newRef, Point location, Dimension delta) {
			// translate changes the copy in place, and setBounds then applies it so the figure
			// repaints.
			Rectangle newBounds = bounds.getCopy();
			newBounds = newBounds.translate(delta.width, delta.height);
			setBounds(newBounds);
		}
		
		/** @see Figure#paintFigure(Graphics) */
		public void paintFigure(Graphics graphics) {
			// Overwrite the default fill rectangle only painting the contour...
			graphics.drawRectangle(getClientArea().getResized(-1,-1));
		}
	}
	
}
