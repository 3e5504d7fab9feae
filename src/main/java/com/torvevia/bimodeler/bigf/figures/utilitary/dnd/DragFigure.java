package com.torvevia.bimodeler.bigf.figures.utilitary.dnd;

import com.torvevia.bimodeler.bigf.figures.interfaces.IDragFeedback;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.KeyEvent;
import org.eclipse.draw2d.SWTGraphics;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PrecisionRectangle;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/**
 * Drag feedback figure painting a ghost copy of the source figure, moved along with the drag.
 * 
 * 
 */
public class DragFigure extends Figure implements IDragFeedback.IMoveDragFeedback {

    /** Figure used the ghost image instance. */
	protected IFigure source = null;
	
	/** Alpha state. */
	protected int alpha = -1;
	
	/** Image data for ghost. */
	protected ImageData ghostImageData; 
		
	/**
	 * @return reference figure.
	 */
	public IFigure getSource() {
		return source;
	}
	
    
    /** @see IMoveDragFeedback#allowsDrop() */
    public boolean allowsDrop() {
        return true;
    }
    
    /**
	 * Instantiate a default drag figure for move operation.<br>
	 * 
	 * @param source figure used as ghost instance.
	 * @param alpha alpha level
	 * @param transparency transparency color, or <code>null</code>
	 */
	public DragFigure(IFigure source, int alpha, RGB transparency) {
    	// The ghost is a snapshot taken once, here. Later changes to the source do not show in it.
    	super();
    	this.source = source;
    	this.alpha = alpha;

		// Get source figure bounds
		Rectangle bounds = source.getClientArea().getExpanded(1,1);
		PrecisionRectangle rectangle = new PrecisionRectangle(bounds.getCopy());
		setBounds(bounds);
		
		// Create an offscreen image to paint the source into
		Image offscreenImage = new Image(Display.getCurrent(), rectangle.width, rectangle.height);
		GC gc = new GC(offscreenImage);
		SWTGraphics swtGraphics = new SWTGraphics(gc);
		
		// This is necessary to get a proper clipping (eg autoscroll)
		swtGraphics.translate(- rectangle.x, - rectangle.y);
		
		// Paint the source figure.
		source.paint(swtGraphics);
		
		// Get the source figure pixel data.
		ghostImageData = offscreenImage.getImageData();

		// Set the transparency pixel if not <code>null</code>
		if ( transparency != null) {
			// The RGB is mapped through the image palette to a pixel value, and that colour is
			// treated as transparent.
			ghostImageData.transparentPixel = ghostImageData.palette.getPixel(transparency);	
		}

		// Dispose the offscreen resources.
		offscreenImage.dispose();
		swtGraphics.dispose();
		gc.dispose();
	}
    
    /** @see org.eclipse.draw2d.IFigure#handleKeyPressed(KeyEvent) */
    public void handleKeyPressed(KeyEvent event) {
        // void
    }
    

    /** @see IMoveDragFeedback#update(IFigure,Point,Dimension) */
    public void update(IFigure newReference, Point location, Dimension dragMoveDelta) {
        // Only translate for now.
    	translate(dragMoveDelta.width, dragMoveDelta.height);
    }


    /** @see Figure#paintFigure(Graphics) */
	protected void paintFigure(Graphics graphics) {	
		
		// Create a pseudo draggable image (a copy of the intial source image...)
		Image feedbackImage = new Image(Display.getCurrent(), ghostImageData);

		// Get the source figure bounding box.
		Rectangle bounds = getBounds().getCopy();
		
		// Since we modify the graphics, push it's state...
		graphics.pushState();
				
		// Set the alpha and the clip to avoid bleeding.
		graphics.setAlpha(alpha);
		graphics.setClip(bounds);
		
		// Use high quality interpolation when stretching the image.
		graphics.setInterpolation(SWT.HIGH);
		
		// Draw the initial image in the new clipping box...
		graphics.drawImage(
				feedbackImage,
				0,
				0,
				ghostImageData.width,
				ghostImageData.height,
				bounds.x,
				bounds.y,
				bounds.width,
				bounds.height);
		
		// Dispose of transient data.
		feedbackImage.dispose();
		// Retrieve and apply the overlay.
		Color overlay = getOverlay();
		// The overlay is disposed after every paint, so getOverlay must return a new color on each
		// call.
		if (overlay != null ) {
			// Overlay uses a third of the figure alpha.
			graphics.setAlpha((int)((double)alpha / 3));	
			graphics.setBackgroundColor(overlay);
			graphics.fillRectangle(bounds);
			disposeOverlay();
		}
		
		// Restore the state.
		graphics.popState();
		
	}
	
	/**
	 * Subclass could override this method to implement different drop feedback. Overlays are added
	 * on top of painting.
	 * 
	 * @return overlay color, or <code>null</code>.
	 */
	protected Color getOverlay() {
		// The default of null means no overlay is painted.
		return null;
	}

	/**
	 * Subclass could implement this method to dispose the overlay.
	 */
	protected void disposeOverlay() {
		// void
	}
	
}
