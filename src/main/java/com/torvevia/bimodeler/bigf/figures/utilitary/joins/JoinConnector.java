package com.torvevia.bimodeler.bigf.figures.utilitary.joins;

import com.torvevia.bimodeler.bigf.figures.AutoJoinFigure;
import com.torvevia.bimodeler.bigf.figures.ColumnFigure;
import com.torvevia.bimodeler.bigf.figures.JoinFigure;
import com.torvevia.bimodeler.bigf.figures.interfaces.IConnectable;
import com.torvevia.bimodeler.bigf.figures.interfaces.IHighlightable;
import com.torvevia.bimodeler.bigf.helpers.SharedContext;

import org.eclipse.draw2d.AncestorListener;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.PolygonDecoration;
import org.eclipse.draw2d.Polyline;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/**
 * The decoration figure drawn at an end of a join connection.
 */
public class JoinConnector extends PolygonDecoration implements IConnectable.IConnector, IHighlightable, SharedContext.ISharedContextSupport {

	/**
	 * Only set from the anchor in setRotation.
	 */
	private IConnectable.ConnectorOrientation orientation = IConnectable.ConnectorOrientation.UNDEFINED;

	private boolean isSource;
	private boolean isComplex;

	private PointList directPoints;

	private AncestorListener ancestorListener;

	// connector's opacity
	private int opacity = HIGHLIGHTED_VALUE;

	// background RGB used to fill the connector
	private RGB backRGB;
	private SharedContext sharedContext;

	/**
	 * Construct the connector
	 * 
	 * @param isSource
	 * @param isComplex
	 */
	public JoinConnector(boolean isSource, boolean isComplex) {
		this.isSource = isSource;
		this.isComplex = isComplex;

		this.setBackgroundColor(ColorConstants.white);

		// Create the ancestor listener: update the points when a column or join moves
		this.ancestorListener = new AncestorListener.Stub() {

			@Override
			public void ancestorMoved(IFigure ancestor) {

				// AutoJoinFigure is tested first, so such ancestors are ignored even if they also
				// match the types below.
				if (ancestor instanceof AutoJoinFigure) {
					return;
				} else if (ancestor instanceof ColumnFigure || ancestor instanceof JoinFigure) {
					updatePoints();
				}
			}
		};

		// Update points and scale
		updatePoints();
	}

	/**
	 * The requested angle is ignored and rotation follows the anchor's orientation. LEFT keeps 0;
	 * RIGHT or UNDEFINED turns the template by PI. This needs a ColumnAnchor on this end.
	 */
	@Override
	public void setRotation(double angle) {

		// Get the column's orientation
		this.orientation = getAnchor().getOrientation();

		// Set the rotation
		if (this.orientation != IConnectable.ConnectorOrientation.LEFT) {
			super.setRotation(Math.PI);
		} else {
			super.setRotation(0);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.draw2d.Shape#paintFigure(org.eclipse.draw2d.Graphics)
	 */
	@Override
	public void paintFigure(Graphics graphics) {

		// Save the old color
		Color oldFore = graphics.getForegroundColor();

		// setSharedContext must have been called before the first paint.
		if (sharedContext.getDrawingContext().supportsAlpha()) {
			graphics.setAlpha(opacity);
		}

		// set antialiasing
		if (sharedContext.getDrawingContext().supportsPaintAntialiasing()) {
			graphics.setAntialias(SWT.ON);
		}

		// set line width of connector
		graphics.setLineWidth(getLineWidth());

		// Complex connectors are only lines, so nothing is filled.
		if (!isComplex) {

			// set back color
			Color backColor = null;
			if (backRGB != null) {
				// A new SWT Color is made on each paint and disposed below, because it holds a
				// system resource.
				backColor = new Color(Display.getCurrent(), backRGB);
			}

			graphics.setBackgroundColor(backColor != null ? backColor : ColorConstants.white);
			graphics.fillPolygon(getPoints());

			if (backColor != null) {
				backColor.dispose();
			}
		}

		// set fore color
		if (backRGB == null) {
			graphics.setForegroundColor(ColorConstants.white);
		}

		// draw
		graphics.drawPolygon(getPoints());

		// Restore the previous color
		graphics.setForegroundColor(oldFore);

		// This is drawn after the foreground is restored, so the open outline is redrawn in the
		// original colour. Only the closing edge keeps the colour set above.
		graphics.drawPolyline(getPoints());

		// set antialiasing
		if (sharedContext.getDrawingContext().supportsPaintAntialiasing()) {
			// Antialiasing is switched off again so later painting with the same Graphics is
			// unaffected.
			graphics.setAntialias(SWT.OFF);
		}
	}

	/**
	 * get the connector's orientation
	 */
	public IConnectable.ConnectorOrientation getOrientation() {
		return this.orientation;
	}

	/**
	 * get the source or target anchor of the connecter
	 */
	public ColumnAnchor getAnchor() {

		// There is no connecter until this figure is added to a connecter parent.
		if (getConnecter() == null) {
			return null;
		}

		if (isSource) {
			return (ColumnAnchor) this.getConnecter().getSourceAnchor();
		} else {
			return (ColumnAnchor) this.getConnecter().getTargetAnchor();
		}
	}

	/**
	 * Overwrites. Connectors could be hidden if the parent (connecter) does not wants to show them
	 */
	public boolean isVisible() {

		boolean visible = super.isVisible();

		// check on parent
		if (getParent() instanceof IConnectable.IConnecter) {
			// The connector is hidden whenever the parent connecter does not use connectors.
			visible &= ((IConnectable.IConnecter) getParent()).useConnectors();
		}

		return visible;
	}

	/**
	 * Set the join as complex or not. Update the points position according to isComplex flag.
	 * @param isComplex
	 */
	public void setComplex(boolean isComplex) {

		if (this.isComplex != isComplex) {

			this.isComplex = isComplex;

			// The flag changes at once so isComplex() reflects it, but the points are rebuilt
			// later in the UI event loop. Display.getCurrent() is null off the UI thread, so this
			// must be called on it.
			Display.getCurrent().asyncExec(new Runnable() {
				public void run() {

					JoinConnector.this.isComplex = isComplex;

					// Update points
					updatePoints();
				}
			});
		}
	}

	/**
	 * Get the complex state.
	 */
	public boolean isComplex() {
		return this.isComplex;
	}

	/**
	 * Update the points: an arrow template if not complex, else lines from the median anchor to each column anchor.
	 */
	protected void updatePoints() {

		PointList pList = new PointList();

		// The template scaled by 7.4 x 7 gives a triangle (0,-7), (-7.4,0), (0,7): the base sits
		// on the anchor and the tip extends 7.4 pixels out.
		if (!isComplex) {

			// Change the points, in order to recompute the scale
			pList.addPoint(0, -1);
			pList.addPoint(-1, 0);
			pList.addPoint(0, 1);

			// Set those points to the connector
			this.setTemplate(pList);

			// Set the initial size as the magnitude
			setScale(7.4, 7);

			// Reset the points
			setDirectPoints(null);
		} else {

			// Get the anchor
			ColumnAnchor columnAnchor = getAnchor();

			// Without an anchor the list stays empty, but it still replaces the decoration points.
			if (columnAnchor != null) {

				// Source anchor is the connector's anchor
				PointList subAnchors = columnAnchor.getSubAnchors();

				// Median to anchors
				Point medianPoint = subAnchors.getPoint(0);
				// One median-to-column pair per column. Three columns (four sub-anchors) give six
				// points: M,C1,M,C2,M,C3.
				for (int i = 1; i < subAnchors.size(); i++) {
					pList.addPoint(medianPoint);
					pList.addPoint(subAnchors.getPoint(i));
				}
			}

			// Set the points
			setDirectPoints(pList);
		}
	}

	/**
	 * Perform hit check on composed joins point list
	 */
	@Override
	public boolean containsPoint(int x, int y) {

		// Hits are tested along the segments of the current points, not inside the filled
		// triangle.
		Polyline line = new Polyline();
		line.setPoints(this.getPoints());

		return line.containsPoint(x, y);
	}

	/**
	 * Set the joins points list, then repaint
	 */
	private void setDirectPoints(PointList directPoints) {
		this.directPoints = directPoints;
		this.repaint();
	}

	/**
	 * @return the directPoints, or the decoration points if none are set
	 */
	public PointList getPoints() {

		if (this.directPoints == null) {
			return super.getPoints();
		}

		return this.directPoints;
	}

	/**
	 * Return the parent if it is a connection, else null
	 */
	public Connection getConnection() {
		return getParent() instanceof Connection ? (Connection) getParent() : null;
	}

	/**
	 * Return the associated connecter
	 */
	public IConnectable.IConnecter getConnecter() {
		return getParent() instanceof IConnectable.IConnecter ? (IConnectable.IConnecter) getParent() : null;
	}

	/**
	 * @see org.eclipse.draw2d.Figure#addNotify()
	 */
	public void addNotify() {
		super.addNotify();
		// The listener goes on the parent so column or join moves rebuild the points. It is
		// removed below while the parent is still set.
		this.getParent().addAncestorListener(this.ancestorListener);
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.draw2d.Figure#removeNotify()
	 */
	public void removeNotify() {
		this.getParent().removeAncestorListener(this.ancestorListener);
		super.removeNotify();
	}

	@Override
	public void dim(int value) {
		// HIGHLIGHTED_VALUE is the fully opaque, highlighted state.
		if (opacity == value) {
			return;
		}
		this.opacity = value;
		repaint();
	}

	@Override
	public void highlight() {
		if (opacity == HIGHLIGHTED_VALUE) {
			return;
		}
		this.opacity = HIGHLIGHTED_VALUE;
		repaint();
	}

	@Override
	public void reset() {
		highlight();
	}

	@Override
	public boolean isHighlighted() {
		if (opacity == HIGHLIGHTED_VALUE) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Set the connector back RGB
	 * @param rgb
	 */
	public void setBackgroundRGB(RGB rgb) {
		// This compares references, so an equal RGB in a new instance still repaints.
		if (backRGB != rgb) {
			backRGB = rgb;
			repaint();
		}
	}

	@Override
	public SharedContext getSharedContext() {
		return sharedContext;
	}

	@Override
	public void setSharedContext(SharedContext sharedContext) {
		this.sharedContext = sharedContext;
	}
}
