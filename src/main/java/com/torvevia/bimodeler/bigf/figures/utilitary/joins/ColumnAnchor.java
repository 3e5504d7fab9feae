package com.torvevia.bimodeler.bigf.figures.utilitary.joins;

import com.torvevia.bimodeler.bigf.figures.ColumnFigure;
import com.torvevia.bimodeler.bigf.figures.RootFigure;
import com.torvevia.bimodeler.bigf.figures.helpers.FiguresHelper;
import com.torvevia.bimodeler.bigf.figures.interfaces.IConnectable;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.AbstractConnectionAnchor;
import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;

/**
 * Connection anchor based on a list of column figures.
 */
public class ColumnAnchor extends AbstractConnectionAnchor {

	protected IConnectable.ConnectorOrientation orientation = IConnectable.ConnectorOrientation.UNDEFINED;

	protected IConnectable.IConnecter connecter;

	// list of columns which needs to be linked to
	protected List<IConnectable> columns = new ArrayList<IConnectable>();

	// median point followed by the columns' centered anchors
	protected PointList subAnchors = new PointList();

	/**
	 * No columns defined yet...
	 */
	public static ColumnFigure NO_COLUMN = new ColumnFigure("[NULL]");

	/**
	 * Init the anchor using a list of ordered ColumnFigure.
	 * 
	 * @param columns
	 *            the list of column; could be missing
	 */
	protected ColumnAnchor(List<IConnectable> columns, IConnectable.IConnecter connecter) {
		// The first column becomes the draw2d owner; a null or empty list falls back to the shared
		// NO_COLUMN figure, and a null list keeps the empty column list.
		super(columns != null && columns.size() > 0 ? columns.get(0) : NO_COLUMN);
		if (columns != null) {
			this.columns = columns;
		}
		this.connecter = connecter;
	}

	/**
	 * Init the anchor using the given owner, or NO_COLUMN if it is null
	 */
	protected ColumnAnchor(IFigure owner, IConnectable.IConnecter connecter) {
		// This constructor keeps the empty column list, so getLocation returns (0,0) for anchors
		// built this way.
		super(owner == null ? NO_COLUMN : owner);
		this.connecter = connecter;
	}

	/**
	 * Return a ColumnAnchor if columns exist else a MissingColumnAnchor
	 */
	public static ColumnAnchor createAnchor(List<IConnectable> columns, IConnectable.IConnecter connecter) {
		// Both null and empty lists produce a MissingColumnAnchor.
		if (columns != null && columns.size() > 0) {
			return new ColumnAnchor(columns, connecter);
		}
		return new MissingColumnAnchor(columns, connecter);
	}

	@Override
	public void setOwner(IFigure owner) {
		// The owner is never null, so getOwner() calls elsewhere need no null check.
		super.setOwner(owner != null ? owner : NO_COLUMN);
	}

	@Override
	public Point getReferencePoint() {
		// Callers get (0,0) instead of null when the base class has no reference point.
		Point refPt = super.getReferencePoint();
		if (refPt == null) {
			refPt = new Point();
		}
		return refPt;
	}

	/**
	 * Compute the anchor's location from the referenced columns and update the orientation accordingly.
	 */
	public Point getLocation(Point reference) {

		// No columns: empty location
		if (getColumns().size() == 0) {
			return new Point();
		}

		// make the reference relative to the root figure
		reference = reference.getCopy();
		// NO_COLUMN is not inside any figure tree, so no root figure is looked up for it.
		if (getOwner() != NO_COLUMN) {

			RootFigure rootFigure = FiguresHelper.getRootFigure(getOwner());
			if (rootFigure != null) {
				rootFigure.translateToRelative(reference);
			}
		}

		Point closestAnchor = getClosestAnchor(reference);
		// Compared in root-relative coordinates, before the point is made absolute below. A point
		// at or left of the first column's left edge means LEFT; anything else means RIGHT.
		if (closestAnchor.x <= (getColumns().get(0)).getBounds().x) {
			this.orientation = IConnectable.ConnectorOrientation.LEFT;
		} else {
			this.orientation = IConnectable.ConnectorOrientation.RIGHT;
		}

		getOwner().translateToAbsolute(closestAnchor);

		return closestAnchor;
	}

	/**
	 * Get the median of the columns' shifted anchors, and store it with the columns' centered anchors in subAnchors.
	 */
	private Point getClosestAnchor(Point reference) {

		// Median anchor for disciminant point
		Point medianAnchor = new Point();
		// Rebuilt on every call. Index 0 holds the median, followed by one centered point per
		// column in column order. JoinConnector.updatePoints relies on this layout.
		this.subAnchors.removeAllPoints();

		// With several columns, each column shifts its anchor for a complex join.
		boolean isComplex = (getColumns().size() > 1) ? true : false;

		for (IConnectable columnFigure : getColumns()) {

			// Get the real anchor shifted
			Point anchorWithOffset = columnFigure.getClosestAnchor(reference, getConnecter().useConnectors(), isComplex);

			// Get the centered anchor (needed for median link)
			Point anchorWithoutOffset = columnFigure.getClosestAnchor(reference, false, false);

			// subAnchors are the ones attached to column's center
			this.subAnchors.addPoint(anchorWithoutOffset);

			// Cumulate centroid shifted
			medianAnchor.x += anchorWithOffset.x;
			medianAnchor.y += anchorWithOffset.y;
		}

		// Divide with the number of columns
		if (getColumns().size() != 0) {
			// Integer division truncates. For example, x values 10 and 15 give 25 / 2 = 12.
			medianAnchor.x /= getColumns().size();
			medianAnchor.y /= getColumns().size();
		}

		// Insert the discriminant anchor point also (first)
		this.subAnchors.insertPoint(medianAnchor, 0);

		return medianAnchor;
	}

	/**
	 * Get the orientation
	 */
	public IConnectable.ConnectorOrientation getOrientation() {
		return this.orientation;
	}

	/**
	 * Set the orientation
	 */
	public void setOrientation(IConnectable.ConnectorOrientation orientation) {
		this.orientation = orientation;
	}

	/**
	 * Get the list of referenced columns
	 */
	public List<IConnectable> getColumns() {
		return columns;
	}

	/**
	 * Get the connecter
	 */
	public IConnectable.IConnecter getConnecter() {
		return connecter;
	}

	/**
	 * Reroute the connection, or repaint it if it has no router
	 */
	public void deferredUpdate() {
		// The connecter must also be a Connection, or this cast fails.
		Connection connection = (Connection) getConnecter();
		if (connection.getConnectionRouter() != null) {
			// The router's state for this connection is invalidated before routing it again.
			connection.getConnectionRouter().invalidate(connection);
			connection.getConnectionRouter().route(connection);
		} else {
			connection.repaint();
		}
	}

	/**
	 * @return the subAnchors
	 */
	public PointList getSubAnchors() {
		// This is the live list, and each getLocation call rewrites it.
		return this.subAnchors;
	}

	/**
	 * Built by createAnchor for null or empty column lists. Its behaviour is inherited unchanged;
	 * only its type differs.
	 */
	public static class MissingColumnAnchor extends ColumnAnchor {

		protected MissingColumnAnchor(List<IConnectable> columns, IConnectable.IConnecter connecter) {
			super(columns, connecter);
		}

		protected MissingColumnAnchor(IFigure owner, IConnectable.IConnecter connecter) {
			super(owner, connecter);
		}
	}
}
