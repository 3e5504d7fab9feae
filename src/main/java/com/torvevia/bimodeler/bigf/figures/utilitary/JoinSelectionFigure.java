/*
 * Draws a 3 px antialiased copy of a join's polyline as its selection overlay, using the join's
 * line style and following its shape: a listener on the join's "points" property recopies the
 * points on every change. While the overlay exists the join's redraw flag is off. dispose turns it
 * back on and removes the listener, so dispose must run before the overlay is dropped. The overlay
 * ignores mouse hit testing.
 */
package com.torvevia.bimodeler.bigf.figures.utilitary;

import com.torvevia.bimodeler.bigf.figures.JoinFigure;
import com.torvevia.bimodeler.bigf.figures.utilitary.selection.AbstractSelectionFigure;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Polyline;
import org.eclipse.swt.SWT;

public class JoinSelectionFigure extends AbstractSelectionFigure {

	private PropertyChangeListener pointListListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent evt) {
			if (source != null) {
				computeLayout(JoinSelectionFigure.this.source);
			}
		}
	};
	
	public JoinSelectionFigure(Polyline source) {
		super(source);
		setLineWidth(3);
		if (source != null) {
			setLineStyle(source.getLineStyle());
			getSource().setRedraw(false);
			source.addPropertyChangeListener("points", pointListListener);
		}
	}
	
	@Override
	public void dispose() {
		if (source != null) {
			source.removePropertyChangeListener("points", pointListListener);
			getSource().setRedraw(true);
		}
		super.dispose();
	}
	
	@Override
	protected void computeLayout(IFigure source) {
		if (source instanceof Polyline) {
			// Sources that are not a Polyline are ignored, leaving the current points in place.
			setPoints(((Polyline)source).getPoints());
		}
	}

	@Override
	public void paintFigure(Graphics graphics) {
		graphics.setAntialias(SWT.ON);
		super.paintFigure(graphics);
		graphics.setAntialias(SWT.OFF);
	}
	
	@Override
	public JoinFigure getSource() {
		return (JoinFigure) super.getSource();
	}
	
	protected boolean isMouseEventTarget() {
		return false;
	}
	
	// this figure never takes part in mouse event hit testing
	public boolean containsPoint (int x, int y) {
		return false;
	}
}
