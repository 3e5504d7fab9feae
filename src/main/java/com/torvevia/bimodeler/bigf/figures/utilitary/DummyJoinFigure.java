package com.torvevia.bimodeler.bigf.figures.utilitary;

import com.torvevia.bimodeler.bigf.Icons;
import com.torvevia.bimodeler.bigf.figures.ColumnFigure;
import com.torvevia.bimodeler.bigf.figures.helpers.FiguresHelper;
import com.torvevia.bimodeler.bigf.figures.interfaces.IConnectable;
import com.torvevia.bimodeler.bigf.figures.interfaces.IConnectable.ConnectorOrientation;
import com.torvevia.bimodeler.bigf.figures.interfaces.IConnectable.IConnecter;
import com.torvevia.bimodeler.bigf.figures.interfaces.IDragFeedback.IConnectionDragFeedback;
import com.torvevia.bimodeler.bigf.figures.interfaces.IDummyConnectionFigure;
import com.torvevia.bimodeler.bigf.figures.utilitary.joins.ColumnAnchor;
import com.torvevia.bimodeler.bigf.figures.utilitary.joins.JoinConnector;
import com.torvevia.bimodeler.bigf.figures.utilitary.joins.JoinLocator;
import com.torvevia.bimodeler.bigf.helpers.SharedContext;
import com.torvevia.bimodeler.bigf.helpers.SharedContext.ISharedContextSupport;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.draw2d.ConnectionAnchor;
import org.eclipse.draw2d.ConnectionLocator;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.ImageFigure;
import org.eclipse.draw2d.MidpointLocator;
import org.eclipse.draw2d.PolygonDecoration;
import org.eclipse.draw2d.PolylineConnection;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;

/**
 * <p><strong>Title :</strong>Represents a temporary figure used when the user draws by hand a join
 * from one column to another</p>
 * 
 */
public class DummyJoinFigure
	extends PolylineConnection
	implements IDummyConnectionFigure, IConnecter, ISharedContextSupport, IConnectionDragFeedback
{
	private SharedContext sharedContext;
	private PolygonDecoration dummyJoinDecorator;
	private ImageFigure filterFigure, forbiddenFigure;
	private JoinConnector sourceConnector, targetConnector;
	private ConnectionAnchor sourceAnchor;
	private ConnectionAnchor targetAnchor;
	private MidpointLocator locator;
	/**
	 * Cleared by stopUpdating; while false, update(Point) does nothing until startUpdating is
	 * called.
	 */
	private boolean canUpdate=true;
	private Point startPoint;
	private Point endPoint;
	private IConnectable sourceColumn;
	//the target column can be null if the user didn't hook to any column
	private IConnectable targetColumn;
	private boolean useConnectors=true;
	/**
	 * Lets update detect when the figure under the pointer changes between drag events.
	 */
	private IFigure lastTarget;
	/**
	 * When set, the target column must lie in the table of the source column or in the table of
	 * this column.
	 */
	private IConnectable previousTargetColumn;
	/**
	 * Instantiates a dummyJoinFigure starting and ending at {@code start}.
	 * @param sourceColumn the column the join is drawn from.
	 * @param start the {@code Point} located at the starting position of the
	 * join being created.
	 */
	public DummyJoinFigure(IConnectable sourceColumn, Point start){
		this.sourceColumn=sourceColumn;
		// Copies keep the caller's point out of the join. Start and end coincide until the first
		// update.
		startPoint= start.getCopy();
		endPoint = start.getCopy();
		setStart(startPoint);
		setEnd(endPoint);
		setTargetDecoration(dummyJoinDecorator=new PolygonDecoration());
		setLineStyle(SWT.LINE_DASH);
		// The source connector shows from the start; the target connector stays hidden until the
		// join hooks onto a column.
		add(sourceConnector = new JoinConnector(true, false), new JoinLocator(this, ConnectionLocator.SOURCE));
		sourceConnector.setVisible(true);
		add(targetConnector = new JoinConnector(false, false), new JoinLocator(this, ConnectionLocator.TARGET));
		targetConnector.setVisible(false);
		forbiddenFigure = new ImageFigure(Icons.Misc.getForbidden(true));
		filterFigure = new ImageFigure(Icons.Misc.getFilter(true));
		
		previousTargetColumn=null;
	}
	
	/**
	 * Creates a dummy join whose target may only lie in the table of the
	 * source column or in the table of {@code previousTargetColumn}.
	 */
	public DummyJoinFigure(IConnectable sourceColumn, IConnectable previousTargetColumn,Point start){
		this(sourceColumn, start);
		this.previousTargetColumn=previousTargetColumn;
	}

	/**
	 * Translate the given point on inner feedback to the actual scrolled and zoomed location
	 * @param nonScrolledNonZoomed Point in the non zoomed & non scrolled coordinate space.
	 * @return {@code nonScrolledNonZoomed}Point relative to the current
	 * canvas's scroll/zoom state.
	 */
	private Point toAbsolute(Point nonScrolledNonZoomed){
		// translateToAbsolute changes its argument in place, so a copy keeps the caller's point
		// unscrolled and unzoomed.
		Point scrolledZoomed = nonScrolledNonZoomed.getCopy();
		translateToAbsolute(scrolledZoomed);
		return scrolledZoomed;
	}

	public boolean allowsDrop()
	{
		return true;
	}

	/**
	 * Dumb method which receives the new {@code endPoint} co ordinates of
	 * this dummy join.
	 * @param endPoint the new end {@code Point} of the join while being drawn
	 * by hand.
	 */
	public void update(Point endPoint)
	{
		if(!canUpdate)
			return;
		this.endPoint=endPoint;
		// The bounds are shrunk by one pixel in each dimension before the slope is taken. For
		// example, bounds of 101x51 give atan(50/100), about 0.46 rad.
		Rectangle r = bounds.getResized(-1, -1);
		double angle = Math.atan((double)r.height/(double)r.width);
		// Setting the same decoration again would be ignored. Clearing it first forces a remove
		// and re-add with the new rotation.
		setTargetDecoration(null);
		dummyJoinDecorator.setRotation(angle);
		setTargetDecoration(dummyJoinDecorator);
		
		// Without a hooked column the join cannot be created. Without a previous target, any
		// column is accepted.
		if (targetColumn == null)
			setCanExecute(false);
		else if (previousTargetColumn == null)
			setCanExecute(true);
		else
		{
			// The set absorbs the case where the source and the previous target share one table.
			Set<IFigure> allowedTables = new LinkedHashSet<IFigure>();
			allowedTables.add(sourceColumn.getParent());
			allowedTables.add(previousTargetColumn.getParent());
			setCanExecute(allowedTables.contains(targetColumn.getParent()));
		}
	}

	/**
	 * The {@code update} method receives each time the cursor goes over a figure.
	 * When the figure under the cursor changes, the join hooks to it if it is a column
	 * and unhooks otherwise. When it stays the same, the provided {@code location} is
	 * used as the new end point.
	 * @param behindFigure figure located under the {@code IDragFeedback} selected figures.
	 * @param location point representing the location where the user is gripping
	 * the {@code IDragFeedback}.
	 * @param deltaMove not used.
	 */
	public void update(IFigure behindFigure,Point location,Dimension deltaMove)
	{
		// Hooking and unhooking happen only when the figure under the pointer changes; otherwise
		// the end point just follows location.
		if (lastTarget != behindFigure) {
			lastTarget = behindFigure;
			// Only a ColumnFigure hooks the join. Any other figure, including null, unhooks it and
			// leaves the end at the pointer.
			if (behindFigure instanceof ColumnFigure) {
				ColumnFigure c = (ColumnFigure)behindFigure;
				onConnectionHooked(null);
				setTarget(c);
				// Returning here skips update(Point), so the execute marker is recomputed on the
				// next move over the same figure.
				return;
			}
			onConnectionUnhooked(null);
			setTarget(null);
			endPoint = location;
			return;
		}
		update(location);
	}

	@Override
	public void paintFigure(Graphics g)
	{
		// setSharedContext must be called before the first paint. Antialiasing is switched back
		// off so later figures painted with this Graphics are unaffected.
		if (sharedContext.getDrawingContext().supportsPaintAntialiasing())
			g.setAntialias(SWT.ON);
		super.paintFigure(g);
		if (sharedContext.getDrawingContext().supportsPaintAntialiasing())
			g.setAntialias(SWT.OFF);
	}

	/**
	 * Getters for the starting point of the dummyJoinFigure
	 * @return the join's {@code startPoint} which is a {@code Point} holding the position
	 * of the draw action start.
	 */
	public Point getStartingPoint(){
		return startPoint;
	}

	/**
	 * Allows flow modification in dummyJoin.
	 */
	public void startUpdating()
	{
		canUpdate = true;
	}

	/**
	 * Forbids the {@code dummyJoinFigure} to update itself while
	 * changes are occurring while its global life cycle.
	 */
	public void stopUpdating(){
		canUpdate = false;
	}

	public void setTarget(IFigure columnFigure) {
		// A non-null argument must be a ColumnFigure or the cast throws ClassCastException; null
		// clears the target.
		this.targetColumn=(ColumnFigure)columnFigure;
	}

	public IConnectable getTarget() {
		return targetColumn;
	}

	public ConnectionAnchor getSourceAnchor()
	{
		// Created lazily and cached; setSourceAnchor replaces it.
		if (sourceAnchor == null)
			sourceAnchor = new ColumnAnchor(Arrays.asList(sourceColumn), this)
			{
				@Override
				public Point getLocation(Point reference)
				{
					Point where = (endPoint == null) ? reference.getCopy() : endPoint;
					/*
					 * orientation can be left or right. this wherever the
					 * connection comes from. Note that the anchor can be created
					 * without any points.
					 */
					if (sourceColumn != null)
					{
						where = sourceColumn.getClosestAnchor(endPoint, useConnectors(), false);

						// An anchor at or left of the column's left edge faces LEFT, anything
						// further right faces RIGHT.
						if (where.x <= getColumns().get(0).getBounds().x)
							orientation = ConnectorOrientation.LEFT;
						else
							orientation = ConnectorOrientation.RIGHT;

						// getClosestAnchor was asked for non-global coordinates, so the point is
						// converted here.
						return toAbsolute(where);
					}
					else
						return where;
				}

				@Override
				public List<IConnectable> getColumns()
				{
					return Arrays.asList(sourceColumn);
				}

				@Override
				public IFigure getOwner()
				{
					// Fallback order: the owner set on the anchor unless it is NO_COLUMN, then the
					// source column, then the target column, then NO_COLUMN.
					IFigure owner = super.getOwner();

					if ((owner != null) && (owner != NO_COLUMN))
						return owner;

					owner = sourceColumn;
					if (owner != null)
						return owner;

					else
					{
						owner = targetColumn;
						if (owner != null)
							return owner;
						else
							return NO_COLUMN;
					}
				}
			};
		  return sourceAnchor;
	}

	public ConnectionAnchor getTargetAnchor()
	{
		if (targetAnchor == null) {
			// Built on the source column's root figure because the target column can still be
			// null.
			targetAnchor = new ColumnAnchor(FiguresHelper.getRootFigure(sourceColumn), this) {
				@Override
				public Point getLocation(Point reference) {
					// While no column is hooked, the end follows endPoint in absolute coordinates,
					// or the reference point when endPoint is null.
					Point where = (endPoint == null) ? reference.getCopy() : toAbsolute(endPoint);

					if (targetColumn != null) {
						where = targetColumn.getClosestAnchor(endPoint, useConnectors(), false);
						
						if (where.x <=  getColumns().get(0).getBounds().x) {
							orientation = ConnectorOrientation.LEFT;
						} else {
							orientation = ConnectorOrientation.RIGHT;
						}
						return toAbsolute(where);	
					}
					return where;
				}
				
				@Override
				public List<IConnectable> getColumns() {
					return Arrays.asList(targetColumn);
				}
				
				@Override
				public IFigure getOwner() {
					// Same fallback as the source anchor, except the target column is tried before
					// the source column.
					IFigure owner = super.getOwner();
					
					if (owner != null && owner != NO_COLUMN) {
						return owner;
					} 

					owner = targetColumn;
					if (owner != null) {
						return owner;
					} else {
						owner = sourceColumn;
						if (owner != null) {
							return owner;
						} else {
							return NO_COLUMN;
						}
					}
				}
			};
		}
		return targetAnchor;
	}

	public void setSourceAnchor(ConnectionAnchor anchor)
	{
		this.sourceAnchor = anchor;
	}

	public void setTargetAnchor(ConnectionAnchor anchor)
	{
		this.targetAnchor = anchor;
	}

	public void onConnectionHooked(IFigure source)
	{
		// The target connector appears only when connectors are in use.
		targetConnector.setVisible(useConnectors());
	}

	public void onConnectionUnhooked(IFigure source)
	{
		targetConnector.setVisible(false);
	}

	public JoinConnector getSourceConnector()
	{
		return sourceConnector;
	}

	public JoinConnector getTargetConnector()
	{
		return targetConnector;
	}

	public boolean useConnectors()
	{
		return useConnectors;
	}

	public void setUseConnectors(boolean useConnectors)
	{
		this.useConnectors = useConnectors;
	}

	public SharedContext getSharedContext()
	{
		return sharedContext;
	}

	public void setSharedContext(SharedContext sharedContext)
	{
		this.sharedContext = sharedContext;
		// Both connectors receive the same context as this figure.
		if (sourceConnector instanceof ISharedContextSupport)
			((ISharedContextSupport) sourceConnector).setSharedContext(sharedContext);
		if (targetConnector instanceof ISharedContextSupport)
			((ISharedContextSupport) targetConnector).setSharedContext(sharedContext);
	}
	/**
	 * Sets the ability to execute on the new edge on the canvas.
	 * @param canExecute boolean specifying if the execution of the request
	 * that will create the edge can be performed.
	 */
	public void setCanExecute(boolean canExecute)
	{
		// At most one marker sits at the midpoint: forbiddenFigure when the join cannot be
		// created, filterFigure when source and target are the same column.
		if(!canExecute) {
			if (filterFigure.getParent() == this)
				remove(filterFigure);
			if (locator == null)
				locator = new MidpointLocator(this, 0);
			// The parent check keeps the forbidden marker from being added twice, since update
			// calls this on every move.
			if (forbiddenFigure.getParent() != this) {
				add(forbiddenFigure, locator);
			}			
		} else if(canExecute) {
			if (forbiddenFigure.getParent() == this)
				remove(forbiddenFigure);
			if (sourceColumn == targetColumn) {
				if (locator == null)
					locator = new MidpointLocator(this, 0);
				add(filterFigure, locator);
			} else {
				if (filterFigure.getParent() == this)
					remove(filterFigure);
				// With no marker shown, the locator is dropped and rebuilt on demand.
				locator = null;
			}
		}
	}

}
