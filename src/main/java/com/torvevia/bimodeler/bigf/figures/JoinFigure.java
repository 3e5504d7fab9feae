/*
 * Draws a join between columns as a two-point connection, holding one list of left columns and one
 * of right columns. The setters for those lists register listeners on each column, so moves
 * trigger recomputeEndPoints and colour changes reach the end connectors. Connectors are created
 * lazily once a side has columns. Cardinality, outer type and the selected state choose the
 * decorations at each end, and dim/highlight spread an opacity to children that support it. Drag
 * support builds a DummyJoinFigure that keeps one end and detaches the other.
 */
package com.torvevia.bimodeler.bigf.figures;

import com.torvevia.bimodeler.bigf.figures.helpers.FiguresHelper;
import com.torvevia.bimodeler.bigf.figures.interfaces.IConnectable;
import com.torvevia.bimodeler.bigf.figures.interfaces.IHighlightable;
import com.torvevia.bimodeler.bigf.figures.interfaces.ISelectableFigure;
import com.torvevia.bimodeler.bigf.figures.utilitary.DummyJoinFigure;
import com.torvevia.bimodeler.bigf.figures.utilitary.IDecorable;
import com.torvevia.bimodeler.bigf.figures.utilitary.JoinSelectionFigure;
import com.torvevia.bimodeler.bigf.figures.utilitary.connection.AbstractDraggablePolyline;
import com.torvevia.bimodeler.bigf.figures.utilitary.joins.ColumnAnchor;
import com.torvevia.bimodeler.bigf.figures.utilitary.joins.JoinConnector;
import com.torvevia.bimodeler.bigf.figures.utilitary.joins.JoinLocator;
import com.torvevia.bimodeler.bigf.helpers.SharedContext;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.eclipse.draw2d.ArrowLocator;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.ConnectionAnchor;
import org.eclipse.draw2d.ConnectionLocator;
import org.eclipse.draw2d.ConnectionRouter;
import org.eclipse.draw2d.FigureListener;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.RotatableDecoration;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/**
 * This class represents a join between one or several left columns
 * and one or several right columns.
 */
public class JoinFigure extends AbstractDraggablePolyline 
	implements
		SharedContext.ISharedContextSupport, ISelectableFigure, IConnectable.IConnecter, IConnectable, IHighlightable, FiguresHelper.IClonableFigure {


	/**
	 * Join cardinality; a change triggers updateAppearance, which picks new end decorations.
	 */
	public enum Cardinality {
		CUnknown, C1_1, C1_N, CN_1, CN_N
	}
	
	/**
	 * Outer-join kind; like the cardinality, a change re-runs updateAppearance to swap the outer
	 * decorations.
	 */
	public enum OuterType {
		OuterLeft, OuterRight, OuterFull, OuterNone, OuterUnknown
	}
	
	/**
	 * Columns belonging to the left hand side of the join
	 */
	protected List<IConnectable> leftColumns = new ArrayList<IConnectable>();
	
	/**
	 * Columns belonging to the right hand side of the join
	 */
	protected List<IConnectable> rightColumns = new ArrayList<IConnectable>();

	/**
	 * Shared by every column this join listens to, so removeLeftColumn and removeRightColumn can
	 * detach the same instance that was added.
	 */
	private FigureListener columnMovedListener = null;


	/**
	 * The column that createDraggedFigure chose to keep during the last drag; it is null until the
	 * first drag.
	 */
	private IConnectable keptColumn = null;

	/**
	 * Created lazily by createSelectionFigure and cleared by disposeSelectionFigure.
	 */
	protected JoinSelectionFigure selectionFigure;

	/**
	 * Shared by all columns, like the move listener; it copies a column's new colour onto both
	 * connectors.
	 */
	private PropertyChangeListener propertyChangeListener = null;

	/**
	 * Both anchors are built lazily from the live column lists by getSourceAnchor and
	 * getTargetAnchor; the public anchor setters refuse changes.
	 */
	protected ColumnAnchor sourceAnchor;

	protected ColumnAnchor targetAnchor;

	/**
	 * Null until its side gains a first column; see updateConnectors.
	 */
	protected JoinConnector sourceConnector;

	protected JoinConnector targetConnector;
	
	/**
	 * These four decorations are child figures swapped in and out by the setAdditional*Decorations
	 * methods; each may be null.
	 */
	protected RotatableDecoration sourceOuter;
	
	protected RotatableDecoration targetOuter;
	
	protected RotatableDecoration sourceCardinality;
	
	protected RotatableDecoration targetCardinality;
	
	/**
	 * Passed to column anchor lookups to choose connector-based anchor points.
	 */
	private boolean useConnectors = true;
	
	/**
	 * Opacity used as the graphics alpha when the drawing context supports alpha; isHighlighted
	 * compares it with HIGHLIGHTED_VALUE.
	 */
	protected int opacity = HIGHLIGHTED_VALUE;
	
	protected boolean isShortcut = false;
	
	/**
	 * When false, paintFigure draws nothing at all.
	 */
	protected boolean canPaint = true;

	/**
	 * Both stay null until set; clone depends on this, see there.
	 */
	protected OuterType outerType;

	protected Cardinality cardinality;
	
	protected SharedContext sharedContext;
	
	/**
	 * Copies of the given lists are not kept; each element is added one by one through the column
	 * setters.
	 */
	public JoinFigure(List<? extends IConnectable> leftColumns, List<? extends IConnectable> rightColumns) {
		super();
		
		// Both listeners must exist before setLeftColumns and setRightColumns run, because
		// addLeftColumn and addRightColumn register them on each column.
		columnMovedListener = new FigureListener() {
			public void figureMoved(IFigure source) {
				recomputeEndPoints();
			}
		};
		
		propertyChangeListener = new PropertyChangeListener() {
			
			public void propertyChange(PropertyChangeEvent evt) {
				// Only the colour property is handled; its new value is expected to be an RGB, and
				// a missing connector is skipped.
				if ( evt.getPropertyName() == ColumnFigure.COLOR_PROP ) {
					RGB rgb = (RGB)evt.getNewValue();
					if ( sourceConnector != null ) {
						sourceConnector.setBackgroundRGB(rgb);
					}
					if ( targetConnector != null ) {
						targetConnector.setBackgroundRGB(rgb);
					}
				}
			}
		};
		
		setLeftColumns(leftColumns);
		setRightColumns(rightColumns);
		
		// Creates a connector for each side that already has columns, since the add methods only
		// do so when a column is added.
		updateConnectors();
		recomputeEndPoints();

	}
	
	/**
	 * As an IConnectable, a join reports no anchors, a null closest anchor and no joins, and
	 * ignores joins added or removed.
	 */
	public void addJoinFigure(JoinFigure joinFigure) {
	}
	
	public Point[] getAnchors(boolean useConnectors, boolean useOffet) {
		return new Point[0];
	}
	
	public Point getClosestAnchor(Point endPoint, boolean useConnectors, boolean useOffset) {
		return null;
	}
	
	public boolean hasJoins() {
		return false;
	}
	
	public void removeJoinFigure(JoinFigure joinFigure) {
	}
	
	/**
	 * Registers this join with every column when the figure enters the hierarchy, then relays out
	 * the owning tables later on the UI thread.
	 */
	public void addNotify() {
		super.addNotify();

		for(IConnectable leftColumn : leftColumns) {
			leftColumn.addJoinFigure(this);
		}
		
		for(IConnectable rightColumn : rightColumns) {
			rightColumn.addJoinFigure(this);
		}
		
		// For each side, the loop stops at the first column whose parent is a TableFigure, so at
		// most one table per side is relaid out, and only if that table is in JOINSONLY state.
		Display.getCurrent().asyncExec(new Runnable() {
			
			public void run() {
				for ( IConnectable columnFigure : leftColumns ) {
					IFigure parent = columnFigure.getParent();
					if ( parent instanceof TableFigure ) {
						TableFigure tableFigure = (TableFigure) columnFigure.getParent();
						if ( tableFigure != null && tableFigure.getState() == TableFigure.TableState.JOINSONLY ) {
							tableFigure.forceLayout();
						}
						break;
					}
				}
				for ( IConnectable columnFigure : rightColumns ) {
					IFigure parent = columnFigure.getParent();
					if ( parent instanceof TableFigure ) {
						TableFigure tableFigure = (TableFigure) columnFigure.getParent();
						if ( tableFigure != null && tableFigure.getState() == TableFigure.TableState.JOINSONLY ) {
							tableFigure.forceLayout();
						}
						break;				
					}
				}
			}
		});
		
	}
	
	/**
	 * Mirrors addNotify: unregisters from every column and relays out, once the UI thread is free,
	 * the first table per side that is in JOINSONLY state.
	 */
	public void removeNotify() {
		super.removeNotify();
		for(IConnectable leftColumn : leftColumns) {
			leftColumn.removeJoinFigure(this);
		}
		
		for(IConnectable rightColumn : rightColumns) {
			rightColumn.removeJoinFigure(this);
		}

		// Must run on the UI thread, since Display.getCurrent() is used to queue the runnable.
		Display.getCurrent().asyncExec(new Runnable() {
			
			public void run() {
				for ( IConnectable columnFigure : leftColumns ) {
					IFigure parent = columnFigure.getParent();
					if ( parent instanceof TableFigure ) {
						TableFigure tableFigure = (TableFigure) columnFigure.getParent();
						if ( tableFigure != null && tableFigure.getState() == TableFigure.TableState.JOINSONLY ) {
							tableFigure.forceLayout();
						}
						break;
					}
				}
				for ( IConnectable columnFigure : rightColumns ) {
					IFigure parent = columnFigure.getParent();
					if ( parent instanceof TableFigure ) {
						TableFigure tableFigure = (TableFigure) columnFigure.getParent();
						if ( tableFigure != null && tableFigure.getState() == TableFigure.TableState.JOINSONLY ) {
							tableFigure.forceLayout();
						}
						break;				
					}
				}
			}
		});
	}
	
	
	public SharedContext getSharedContext() {
		return sharedContext;
	}
	

	/**
	 * Set the shared context instance on this figure and its connectors
	 * @param sharedContext
	 */
	public void setSharedContext(SharedContext sharedContext) {
		
		this.sharedContext = sharedContext;
		

		// Connectors that do not yet exist will receive the context when updateConnectors creates
		// them.
		if ( sourceConnector instanceof SharedContext.ISharedContextSupport ) {
			((SharedContext.ISharedContextSupport)sourceConnector).setSharedContext(sharedContext);
		}
		if ( targetConnector instanceof SharedContext.ISharedContextSupport ) {
			((SharedContext.ISharedContextSupport)targetConnector).setSharedContext(sharedContext);
		}
	}
	
	/** 
	 * @return left columns of this join figure
	 */
	public List<IConnectable> getLeftColumns() {
		// A copy is returned, so callers cannot change the join's columns without going through
		// the add and remove methods.
		return new ArrayList<IConnectable>(leftColumns);
	}
	
	/** 
	 * @return right columns of this join figure
	 */
	public List<IConnectable> getRightColumns() {
		return new ArrayList<IConnectable>(rightColumns);
	}
	
	/**
	 * Adds the specified column to the list of left hand side columns
	 */
	public void addLeftColumn(IConnectable leftColumn) {
		
		// Duplicates are ignored, which keeps a column from getting the listeners twice.
		if (!leftColumns.contains(leftColumn)) {
			
			leftColumn.addFigureListener(columnMovedListener);
			leftColumn.addPropertyChangeListener(propertyChangeListener);
			leftColumn.addJoinFigure(this);
			leftColumns.add(leftColumn);

			// The first column added becomes the anchor owner when there is none; later columns
			// leave that owner alone.
			if ( getSourceAnchor().getOwner() == ColumnAnchor.NO_COLUMN ) {
				getSourceAnchor().setOwner(leftColumn);
			}
			getSourceAnchor().deferredUpdate();
			if ( sourceConnector != null ) {
				// The connector is drawn as complex when the side holds more than one column, for
				// example two left columns give setComplex(true).
				sourceConnector.setComplex(leftColumns.size() > 1);
			}
			// Creates the source connector when this is the first left column.
			updateConnectors();
		}
		
	}

	/**
	 * Adds the specified column to the list of right hand side columns
	 */
	public void addRightColumn(IConnectable rightColumn) {
		
		// Same steps as addLeftColumn, applied to the target side.
		if (!rightColumns.contains(rightColumn)) {
			
			rightColumn.addFigureListener(this.columnMovedListener);
			rightColumn.addPropertyChangeListener(propertyChangeListener);
			rightColumn.addJoinFigure(this);
			rightColumns.add(rightColumn);		
			if ( getTargetAnchor().getOwner() == ColumnAnchor.NO_COLUMN ) {
				getTargetAnchor().setOwner(rightColumn);
			}
			getTargetAnchor().deferredUpdate();
			if ( targetConnector != null ) {
				targetConnector.setComplex(rightColumns.size() > 1);
			}
			updateConnectors();
		}
		
	}

	/**
	 * Removes the specified left hand side column
	 */
	public void removeLeftColumn(IConnectable leftColumn) {
		
		// Unknown columns are ignored; the connector is not removed even when the side becomes
		// empty.
		if (leftColumns.contains(leftColumn)) {
	
			leftColumn.removeFigureListener(columnMovedListener);
			leftColumn.removePropertyChangeListener(propertyChangeListener);
			leftColumn.removeJoinFigure(this);
			leftColumns.remove(leftColumn);
			// If the removed column owned the anchor, the anchor falls back to NO_COLUMN; it is
			// not handed to another remaining column.
			if ( !leftColumns.contains(getSourceAnchor().getOwner()) ) {
				getSourceAnchor().setOwner(ColumnAnchor.NO_COLUMN);
			}
			getSourceAnchor().deferredUpdate();
			if ( sourceConnector != null ) {
				// With one column left, the connector goes back to simple.
				sourceConnector.setComplex(leftColumns.size() > 1);
			}
		}
		
	}

	/**
	 * Removes the specified right hand side column
	 */
	public void removeRightColumn(IConnectable rightColumn) {
		
		if (rightColumns.contains(rightColumn)) {
	
			rightColumn.removeFigureListener(columnMovedListener);
			rightColumn.removePropertyChangeListener(propertyChangeListener);
			rightColumn.removeJoinFigure(this);
			rightColumns.remove(rightColumn);
			// Same owner fallback as on the left side.
			if ( !rightColumns.contains(getTargetAnchor().getOwner()) ) {
				getTargetAnchor().setOwner(ColumnAnchor.NO_COLUMN);
			}
			getTargetAnchor().deferredUpdate();
			if ( targetConnector != null ) {
				targetConnector.setComplex(rightColumns.size() > 1);
			}
		}
		
	}
	
	/**
	 * Sets the specified list of column as the left hand side columns
	 */
	public void setLeftColumns(List<? extends IConnectable> newLeftColumns) {
		
		// Iterates over a copy because removeLeftColumn changes leftColumns during the loop.
		for (IConnectable column : new ArrayList<IConnectable>(leftColumns)) {
			removeLeftColumn(column);
		}

		for (IConnectable column : newLeftColumns) {
			addLeftColumn(column);
		}
		
		// Needed because the add and remove methods only defer anchor updates and never set the
		// points.
		recomputeEndPoints();
		
	}

	/**
	 * Sets the specified list of column as the right hand side columns
	 */
	public void setRightColumns(List<? extends IConnectable> newRightColumns) {
		
		// A copy is needed here too, since removeRightColumn shortens the list.
		for (IConnectable column : new ArrayList<IConnectable>(rightColumns)) {
			removeRightColumn(column);
		}

		for (IConnectable column : newRightColumns) {
			addRightColumn(column);
		}
		
		recomputeEndPoints();

	}
	
	public void setRedraw(boolean redraw) {
		this.canPaint = redraw;
	}
	
	/**
	 * Line style and width come from setShortcut; antialiasing is switched off again afterwards so
	 * later painters do not inherit it.
	 */
	public void paintFigure(Graphics graphics) {
		if ( canPaint ) {
			if ( sharedContext.getDrawingContext().supportsPaintAntialiasing() ) {
				graphics.setAntialias(SWT.ON);
			}	
			if ( sharedContext.getDrawingContext().supportsAlpha() ) {
				graphics.setAlpha(opacity);
			}
			graphics.setLineStyle(getLineStyle());
			graphics.setLineWidth(getLineWidth());
			super.paintFigure(graphics);
			if ( sharedContext.getDrawingContext().supportsPaintAntialiasing() ) {
				graphics.setAntialias(SWT.OFF);
			}	
		}
	}
	
	/**
	 * Adds a connector only for a side that has columns and no connector yet, placed by a
	 * JoinLocator at that end; it never removes one.
	 */
	private void updateConnectors() {
		boolean needsRefresh = false;
		
		if ( leftColumns.size() > 0 && sourceConnector == null ) {
			// The second constructor argument marks the connector complex when the side already
			// has several columns.
			add(sourceConnector = new JoinConnector(true, leftColumns.size() > 1), new JoinLocator(this, ConnectionLocator.SOURCE));
			if ( sourceConnector instanceof SharedContext.ISharedContextSupport ) {
				((SharedContext.ISharedContextSupport)sourceConnector).setSharedContext(sharedContext);
			}
			needsRefresh = true;
		}
		
		if ( rightColumns.size() > 0 && targetConnector == null ) {
			add(targetConnector = new JoinConnector(false, rightColumns.size() > 1), new JoinLocator(this, ConnectionLocator.TARGET));
			if ( targetConnector instanceof SharedContext.ISharedContextSupport ) {
				((SharedContext.ISharedContextSupport)targetConnector).setSharedContext(sharedContext);
			}
			needsRefresh = true;
		}

		// Points are recomputed only when a connector was added, so the new child gets placed.
		if ( needsRefresh ) {
			recomputeEndPoints();
		}
	}
	
	protected void recomputeEndPoints() {
		
		// The join figure is not anchored on both sides: no points
		if (leftColumns.size() == 0) {
			setPoints(new PointList());
			return;
		}
		
		if (rightColumns.size() == 0) {
			setPoints(new PointList());
			return;
		}

		// Only the first column of each side decides the endpoints, even when a side holds several
		// columns.
		IConnectable leftColumn = leftColumns.get(0);
		IConnectable rightColumn = rightColumns.get(0);
		
		Point[] leftAnchors = leftColumn.getAnchors(true, false);
		Point[] rightAnchors = rightColumn.getAnchors(true, false);

		
		// The two returned points become the whole point list: index 0 for the left side, index 1
		// for the right.
		Point[] closestAnchors = ColumnFigure.getClosestAnchors(leftAnchors, rightAnchors);
		
		PointList newPoints = new PointList();
		newPoints.addPoint(closestAnchors[0]);
		newPoints.addPoint(closestAnchors[1]);

		setPoints(newPoints);
		
		// Routing is skipped for the null router; the layout manager is then called directly,
		// because layout() below does nothing for that router.
		if (!(getConnectionRouter() instanceof ConnectionRouter.NullConnectionRouter)) {
			getConnectionRouter().invalidate(this);
			getConnectionRouter().route(this);
		}
		getLayoutManager().layout(this);
	}
	
	public void layout() {
		// With the null router the inherited layout is skipped, leaving placement of children to
		// the explicit call in recomputeEndPoints.
		if ( getConnectionRouter() instanceof ConnectionRouter.NullConnectionRouter ) {
			return;
		}
		super.layout();
	}
	
	/**
	 * Reuses one selection figure across calls and gives both connectors its foreground colour.
	 */
	public JoinSelectionFigure createSelectionFigure() {
		if ( selectionFigure == null ) {
			selectionFigure = new JoinSelectionFigure(this);	
		}
		if ( sourceConnector != null ) {
			sourceConnector.setForegroundColor(selectionFigure.getForegroundColor());
		}
		if ( targetConnector != null ) {
			targetConnector.setForegroundColor(selectionFigure.getForegroundColor());
		}
		return selectionFigure;
	}

	/**
	 * Restores the connectors to black, the colour used when the join is not selected.
	 */
	public void disposeSelectionFigure() {
		if ( selectionFigure != null ) {
			selectionFigure.dispose();
		}
		selectionFigure = null;
		if ( sourceConnector != null ) {
			sourceConnector.setForegroundColor(ColorConstants.black);
		}
		if ( targetConnector != null ) {
			targetConnector.setForegroundColor(ColorConstants.black);
		}
	}
	
	public IConnectable getKeptColumn() {
		return keptColumn;
	}

	/**
	 * Builds the temporary figure for dragging one end of the join, using the first column of each
	 * side and the first sub-anchor of each end. The end nearer the grab point is detached and the
	 * column at the other end is kept.
	 */
	public DummyJoinFigure createDraggedFigure(Point where) {
		
		// Current start and end locations 
		Point source = getSourceAnchor().getSubAnchors().getPoint(0);
		Point target = getTargetAnchor().getSubAnchors().getPoint(0);
		Rectangle r = new Rectangle(source, target);
		
		IConnectable leftColumn = (leftColumns.size() > 0) ? leftColumns.get(0) : ColumnAnchor.NO_COLUMN;
		IConnectable rightColumn = (rightColumns.size() > 0) ? rightColumns.get(0) : ColumnAnchor.NO_COLUMN;
		
		IConnectable[] columns = new ColumnFigure[2];
		
		// With several left columns, connectors are not used and the last argument asks for an
		// offset anchor.
		Point anchor = leftColumn.getClosestAnchor(where, (leftColumns.size() > 1) ? false : useConnectors(), (leftColumns.size() > 1));
		Point center = r.getCenter();
		
		// Orders the pair by screen position: columns[0] is whichever column's anchor lies left of
		// the centre of the rectangle spanned by the two ends.
		if ( anchor.x < center.x ) {
			columns[0] = leftColumn; 
			columns[1] = rightColumn;
		} else {
			columns[0] = rightColumn;
			columns[1] = leftColumn;
		}
		
		// Example: ends at (0,0) and (200,100) give centre (100,50); with the left anchor at x=10
		// and a grab at x=150, the left column is kept and the right end is dragged.
		keptColumn = (where.x > center.x) ? columns[0] : columns[1];
		IConnectable discardedColumn = (where.x > center.x) ? columns[1] : columns[0];
		
		// If no kept column has been found, then substitute with discarded column
		if ( ColumnAnchor.NO_COLUMN.equals(keptColumn) ) {
			keptColumn = discardedColumn;
		}

		Point startPoint = keptColumn.getClosestAnchor(where, useConnectors(), false);
		
		DummyJoinFigure result = new DummyJoinFigure(keptColumn, discardedColumn, startPoint);
 		result.setSharedContext(sharedContext);
 		
		return result;
		
	}

	/* (non-Javadoc)
	 * @see org.eclipse.draw2d.Connection#getSourceAnchor()
	 */
	public ColumnAnchor getSourceAnchor() {
		// Created on first use over the live leftColumns list, not a copy.
		if ( sourceAnchor == null ) {
			sourceAnchor = ColumnAnchor.createAnchor(leftColumns, this);
		}
		return sourceAnchor;
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.draw2d.Connection#getTargetAnchor()
	 */
	public ColumnAnchor getTargetAnchor() {
		if ( targetAnchor == null ) {
			targetAnchor = ColumnAnchor.createAnchor(rightColumns, this);
		}
		return targetAnchor;
	}

	public JoinConnector getSourceConnector() {
		return sourceConnector;
	}
	
	public JoinConnector getTargetConnector() {
		return targetConnector;
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.draw2d.Connection#setSourceAnchor()
	 */
	public void setSourceAnchor(ConnectionAnchor anchor) {
		// The source anchor always comes from the columns, so changing it directly is rejected
		// with a RuntimeException.
		throw new RuntimeException("JoinFigure.setSourceAnchor() should not be called from outside");
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.draw2d.Connection#setTargetAnchor()
	 */
	public void setTargetAnchor(ConnectionAnchor anchor) {
		throw new RuntimeException("JoinFigure.setTargetAnchor() should not be called from outside");
	}

	public boolean useConnectors() {
		return useConnectors;
	}

	
	/**
	 * Converts a point in this figure's coordinates into absolute ones, on a copy, so the caller's
	 * point is left unchanged.
	 */
	private Point toAbsolute(Point nonScrolledNonZoomed) {
		Point scrolledZoomed = nonScrolledNonZoomed.getCopy();
		translateToAbsolute(scrolledZoomed);
		return scrolledZoomed;
	}

	/**
	 * Needs at least one left column and a source connector, otherwise get(0) or the connector
	 * call fails. The connector is turned left when the anchor lies at or left of the column's
	 * left edge, and right otherwise.
	 */
	public Point getStartingPoint(Point reference) {
		Point where = leftColumns.get(0).getClosestAnchor(reference, useConnectors(),false);
		
		// If the join is anchored to the left, then the returned anchor
		// should tend to the left...
		if ( where.x <= leftColumns.get(0).getBounds().x ) {
			sourceConnector.getAnchor().setOrientation(IConnectable.ConnectorOrientation.LEFT);
		} else {
			sourceConnector.getAnchor().setOrientation(IConnectable.ConnectorOrientation.RIGHT);
		}
		return toAbsolute(where); 
	}

	/**
	 * The same rule for the target end, using the first right column and the target connector.
	 */
	public Point getEndingPoint(Point reference) {
		Point where = rightColumns.get(0).getClosestAnchor(reference, useConnectors(),false);
		if ( where.x <= rightColumns.get(0).getBounds().x ) {
			targetConnector.getAnchor().setOrientation(IConnectable.ConnectorOrientation.LEFT);
		} else {
			targetConnector.getAnchor().setOrientation(IConnectable.ConnectorOrientation.RIGHT);
		}
		return toAbsolute(where); 
	}

	public void setUseConnectors(boolean useConnectors) {
		this.useConnectors = useConnectors;
	}
	
	
	/**
	 * Setting the current value again does nothing; otherwise every IHighlightable child is dimmed
	 * to the same value before the repaint.
	 */
	public void dim(int value) {
		if ( this.opacity == value ) {
			return;
		}
		for ( Object child : getChildren() ) {
			if ( child instanceof IHighlightable ) {
				((IHighlightable)child).dim(value);
			}
		}
		this.opacity = value;
		repaint();
	}

	/**
	 * HIGHLIGHTED_VALUE is full opacity, the highlighted state that isHighlighted reports.
	 */
	public void highlight() {
		// Already at full opacity: children are not visited again.
		if ( this.opacity == HIGHLIGHTED_VALUE ) {
			return;
		}
		for ( Object child : getChildren() ) {
			if ( child instanceof IHighlightable ) {
				((IHighlightable)child).highlight();
			}
		}
		this.opacity = HIGHLIGHTED_VALUE;
		repaint();
	}
	
	/**
	 * Resetting means returning to full opacity.
	 */
	public void reset() {
		highlight();
	}

	
	/**
	 * Also true after dim(HIGHLIGHTED_VALUE), since only the opacity value is compared.
	 */
	public boolean isHighlighted() {
		if ( opacity == HIGHLIGHTED_VALUE ) {
			return true;
		}
		return false;
	}

	/** 
	 * Sets this join as a shortcut
	 * @param isShortcut whether this join is a shortcut or not 
	 */
	public void setShortcut(boolean isShortcut) {
		// A shortcut is drawn dashed with width 2, a normal join solid with width 1.
		if ( this.isShortcut != isShortcut ) {
			this.isShortcut = isShortcut;
			setLineStyle(isShortcut ? Graphics.LINE_DASH : Graphics.LINE_SOLID);
			setLineWidth(isShortcut ? 2 : 1);
		}
	}
	
	/**
	 * @return whether this join is a shortcut or not
	 */
	public boolean isShortcut() {
		return isShortcut;
	}

	public OuterType getOuterType() {
		return outerType;
	}

	public void setOuterType(OuterType outerType) {
		// Compares by identity, so setting the same value again skips updateAppearance.
		if ( this.outerType != outerType ) {
			this.outerType = outerType;
			updateAppearance();
		}
	}

	public Cardinality getCardinality() {
		return cardinality;
	}

	public void setCardinality(Cardinality cardinality) {
		// Same guard as setOuterType.
		if ( this.cardinality != cardinality ) {
			this.cardinality = cardinality;
			updateAppearance();
		}	
	}
	
	/**
	 * The clone starts with no columns, so it has no points and no connectors until columns are
	 * given to it. Attributes are copied, the clone is added to parent when one is given, and the
	 * pair is recorded in the map.
	 */
	public IFigure clone(IFigure parent, Hashtable<IFigure, IFigure> mapOriginalsToClones) {
		
		JoinFigure clone = new JoinFigure(new ArrayList<IConnectable>(), new ArrayList<IConnectable>());
		
		// Sets the shared context on the newly created figure
		clone.setSharedContext(sharedContext);
		
		// Copies the attributes of the original
		clone.setCardinality(this.cardinality);
		clone.setOuterType(outerType);
		clone.setShortcut(isShortcut);
		clone.setUseConnectors(useConnectors);
		
		// Needed because the setters skip updateAppearance when the copied value equals the
		// clone's default, for example a null cardinality.
		clone.updateAppearance();
		
		// Attach the clone to the parent hierarchy
		if ( parent != null ) {
			parent.add(clone);
		}
		
		// Add the mapping between the original and the clone
		mapOriginalsToClones.put(this, clone);
		
		
		return clone;
	}

	/**
	 * Updates the decorations on source and target of the join, for example
	 * if the cardinality or state of the outer decorations has changed.
	 */
	protected void updateAppearance() {
		// The selected state is passed in so the decorator lookup can choose decorations for a
		// selected join.
		boolean isSelected = FiguresHelper.isSelected(this);
		IDecorable.JoinDecorators.DecorationDescriptor sourceDecorations = IDecorable.JoinDecorators.getSourceDecorators(this, isSelected);
		IDecorable.JoinDecorators.DecorationDescriptor targetDecorations = IDecorable.JoinDecorators.getTargetDecorators(this, isSelected);
		setAdditionalSourceDecorations(sourceDecorations.getCardinalityDecorator(), sourceDecorations.getOuterDecorator());
		setAdditionalTargetDecorations(targetDecorations.getCardinalityDecorator(), targetDecorations.getOuterDecorator());
	}

	/**
	 * Swaps each decoration only when a different object is passed: the old child is removed, the
	 * shared context is pushed to the new one, and it is added with an ArrowLocator at the source
	 * end. Passing null just removes the current decoration.
	 */
	protected void setAdditionalSourceDecorations(
            RotatableDecoration cardinalityDecorator,
            RotatableDecoration outerDecorator) {
		
		// Cardinalities decorator
		if ( cardinalityDecorator != this.sourceCardinality ) {
			if ( this.sourceCardinality != null ) {
				remove(this.sourceCardinality);
			}
			this.sourceCardinality = cardinalityDecorator;
			if ( this.sourceCardinality instanceof SharedContext.ISharedContextSupport ) {
				((SharedContext.ISharedContextSupport)this.sourceCardinality).setSharedContext(sharedContext);
			}
			if ( this.sourceCardinality != null ) {
				add(this.sourceCardinality, new ArrowLocator(this, ConnectionLocator.SOURCE));
			}
			
		}
		
		// Outer join decorator
		if ( outerDecorator != this.sourceOuter ) {
			if ( this.sourceOuter != null ) {
				remove(this.sourceOuter);
			}
			this.sourceOuter = outerDecorator;
			
			if ( this.sourceOuter instanceof SharedContext.ISharedContextSupport ) {
				((SharedContext.ISharedContextSupport)this.sourceOuter).setSharedContext(sharedContext);
			}

			if ( this.sourceOuter != null ) {
				add(this.sourceOuter, new ArrowLocator(this, ConnectionLocator.SOURCE));
			}
			
		}
		
    }


	/**
	 * Same replacement rules as setAdditionalSourceDecorations, applied at the target end of the
	 * line.
	 */
	protected void setAdditionalTargetDecorations(
            RotatableDecoration cardinalityDecorator,
            RotatableDecoration outerDecorator) {
		// Cardinalities decorator
		if ( cardinalityDecorator != this.targetCardinality ) {
			if ( this.targetCardinality != null ) {
				remove(this.targetCardinality);
			}
			this.targetCardinality = cardinalityDecorator;
			if ( this.targetCardinality instanceof SharedContext.ISharedContextSupport ) {
				((SharedContext.ISharedContextSupport)this.targetCardinality).setSharedContext(sharedContext);
			}
			if ( this.targetCardinality != null ) {
				add(this.targetCardinality, new ArrowLocator(this, ConnectionLocator.TARGET));
			}
			
		}
		
		// Outer join decorator
		if ( outerDecorator != this.targetOuter ) {
			if ( this.targetOuter != null ) {
				remove(this.targetOuter);
			}
			this.targetOuter = outerDecorator;
			
			if ( this.targetOuter instanceof SharedContext.ISharedContextSupport ) {
				((SharedContext.ISharedContextSupport)this.targetOuter).setSharedContext(sharedContext);
			}

			if ( this.targetOuter != null ) {
				add(this.targetOuter, new ArrowLocator(this, ConnectionLocator.TARGET));
			}
			
		}
    }
	

}
