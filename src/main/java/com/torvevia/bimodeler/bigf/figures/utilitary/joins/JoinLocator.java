/*
 * Places a join connection's end decoration as draw2d's ArrowLocator does, then shifts the point
 * horizontally by the width of the source or target connector, the direction set by that
 * connector's orientation.
 */
package com.torvevia.bimodeler.bigf.figures.utilitary.joins;

import com.torvevia.bimodeler.bigf.figures.interfaces.IConnectable;

import org.eclipse.draw2d.ArrowLocator;
import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;

public class JoinLocator extends ArrowLocator {

	public JoinLocator(Connection c, int align) {
		super(c, align);
	}

	/**
	 * Shift the location by the connector's width, depending on its orientation
	 */
	@Override
	protected Point getLocation(PointList points) {

		IConnectable.IConnecter connecter = getConnection() instanceof IConnectable.IConnecter ? (IConnectable.IConnecter) getConnection() : null;
		if (connecter != null) {

			IConnectable.IConnector connector;
			if (getAlignment() == SOURCE) {
				connector = connecter.getSourceConnector();
			} else {
				connector = connecter.getTargetConnector();
			}

			IFigure connectorFigure = (IFigure) connector;
			int offset = connectorFigure.getBounds().width;

			// LEFT moves x by +width; any other orientation, UNDEFINED included, moves x by 1 -
			// width, so a width of 8 gives -7.
			if (connector.getOrientation() == IConnectable.ConnectorOrientation.LEFT) {
				return super.getLocation(points).getTranslated(offset, 0);
			} else {
				return super.getLocation(points).getTranslated((-offset) + 1, 0);
			}
		}

		// Connections that are not IConnecter keep the unshifted ArrowLocator point.
		return super.getLocation(points);
	}

}
