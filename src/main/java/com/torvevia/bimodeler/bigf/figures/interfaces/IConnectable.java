/*
 * Declares what a figure must offer to receive joins: listing its anchor points, choosing the one
 * nearest a point, and tracking attached JoinFigure instances. Nested types let a connection
 * expose its end connectors and anchors, and say which side each connector faces.
 */
package com.torvevia.bimodeler.bigf.figures.interfaces;

import com.torvevia.bimodeler.bigf.figures.JoinFigure;

import org.eclipse.draw2d.ConnectionAnchor;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;

/**
 * <p><strong>Title :</strong>Defines a set of methods and interfaces to be implemented
 * by figures capable of supporting connections.</p>
 */
public interface IConnectable
	extends IFigure
{
	public enum ConnectorOrientation{
		LEFT,
		RIGHT,
		UNDEFINED;
	}
	
	public interface IConnecter{
		IConnector getSourceConnector();
		IConnector getTargetConnector();
		boolean useConnectors();
		ConnectionAnchor getSourceAnchor();
		ConnectionAnchor getTargetAnchor();
	}
	
	public interface IConnector
	{
		/**
		 * DummyJoinFigure's anchors report LEFT when the chosen anchor's x is at or left of the
		 * column's bounds x, and RIGHT otherwise.
		 */
		ConnectorOrientation getOrientation();
	}
	
	Point[] getAnchors(boolean useConnectors, boolean global);
	Point getClosestAnchor(Point mousePoint, boolean useConnectors, boolean global);
	void addJoinFigure(JoinFigure joinFigure);
	void removeJoinFigure(JoinFigure joinFigure);
	boolean hasJoins();
}
