/*
 * Draws a join whose two ends attach to the joined columns of each table, or to the whole table
 * when a side has no columns. Each end anchor is built on its first request and cached in the
 * inherited sourceAnchor and targetAnchor fields, so later edits to the column lists do not
 * rebuild it. The table-level anchors take their single connectable from the subclass's
 * getLeftConnectable or getRightConnectable.
 */
package com.torvevia.bimodeler.bigf.figures;

import com.torvevia.bimodeler.bigf.figures.interfaces.IConnectable;
import com.torvevia.bimodeler.bigf.figures.utilitary.joins.ColumnAnchor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.IFigure;

public abstract class TableJoinFigure extends JoinFigure {

	public TableJoinFigure(List<ColumnFigure> leftColumns, List<ColumnFigure> rightColumns) {
		super(leftColumns, rightColumns);
	}
	
	/**
	 * Called each time the left table-level anchor needs its columns or owner, not just once.
	 */
	protected abstract IConnectable getLeftConnectable();
	
	protected abstract IConnectable getRightConnectable();
	
	@Override
	public ColumnAnchor getSourceAnchor() {
		if (sourceAnchor == null) {
			// if no columns, connect to table
			if (leftColumns.size() > 0)
				sourceAnchor = ColumnAnchor.createAnchor(leftColumns, this);
			else
				sourceAnchor = new LeftTableColumnAnchor(this);
		}
		return sourceAnchor;
	}
	
	@Override
	public ColumnAnchor getTargetAnchor() {
		// Built once and cached, like the source anchor.
		if (targetAnchor == null) {
			if (rightColumns.size() > 0)
				targetAnchor = ColumnAnchor.createAnchor(rightColumns, this);
			else
				targetAnchor = new RightTableColumnAnchor(this);
		}
		return targetAnchor;
	}
	
	private class LeftTableColumnAnchor extends TableColumnAnchor {
		public LeftTableColumnAnchor(IConnectable.IConnecter connecter) { super(connecter); }
		@Override protected IConnectable getConnectable() { return getLeftConnectable(); }
	}
	
	private class RightTableColumnAnchor extends TableColumnAnchor {
		public RightTableColumnAnchor(IConnectable.IConnecter connecter) { super(connecter); }
		@Override protected IConnectable getConnectable() { return getRightConnectable(); }
	}
	
	private abstract class TableColumnAnchor extends ColumnAnchor {
		public TableColumnAnchor(IConnectable.IConnecter connecter) { super(new ArrayList<IConnectable>(), connecter); }
		protected abstract IConnectable getConnectable();
		@Override
		public List<IConnectable> getColumns() {
			// After the first call the list holds the connectable fetched then, and later calls
			// return it without asking the subclass again.
			if (columns.size() > 0) return columns;
			columns.add(getConnectable());
			return columns;
		}
		@Override
		public IFigure getOwner() {
			IConnectable connectable = getConnectable();
			// When the connectable is not a figure, the owner falls back to ColumnAnchor's own
			// choice.
			if (connectable instanceof IFigure) return (IFigure) connectable;
			return super.getOwner();
		}
	}
}
