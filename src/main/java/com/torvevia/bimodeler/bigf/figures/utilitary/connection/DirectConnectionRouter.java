/*
 * Routes a connection as a single straight segment. Each end is where its anchor meets the line
 * toward the opposite anchor's reference point, and both ends are converted into the connection's
 * own coordinates before they are set as its two points.
 */
package com.torvevia.bimodeler.bigf.figures.utilitary.connection;

import org.eclipse.draw2d.AbstractRouter;
import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;

/**
 * Straight route: each anchor's location toward the other's reference point.
 */
public class DirectConnectionRouter extends AbstractRouter {

	public void route(Connection conn) {
		// The ends are copies, so translateToRelative below changes these points and not the ones
		// the anchors returned.
		Point start = conn.getSourceAnchor().getLocation(conn.getTargetAnchor().getReferencePoint()).getCopy();
		Point end = conn.getTargetAnchor().getLocation(conn.getSourceAnchor().getReferencePoint()).getCopy();
		// Anchor locations are in absolute coordinates, and a connection's points are relative to
		// the connection, so both ends are converted.
		conn.translateToRelative(start);
		conn.translateToRelative(end);

		PointList points = new PointList();
		points.addPoint(start);
		points.addPoint(end);
		conn.setPoints(points);
	}
}
