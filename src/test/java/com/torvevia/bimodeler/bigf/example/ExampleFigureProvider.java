/*
 * Maps each example model element to a figure: tables, columns, comments, and one of three join
 * figures chosen from the join's sides. Columns are placed inside their table's figure and
 * everything but the diagram goes under the root figure. updateFigure copies element properties
 * such as name, state, bounds and join style onto figures that already exist.
 */
package com.torvevia.bimodeler.bigf.example;

import com.torvevia.bimodeler.bigf.figures.AutoJoinFigure;
import com.torvevia.bimodeler.bigf.figures.ColumnFigure;
import com.torvevia.bimodeler.bigf.figures.CommentFigure;
import com.torvevia.bimodeler.bigf.figures.JoinFigure;
import com.torvevia.bimodeler.bigf.figures.RichCommentFigure;
import com.torvevia.bimodeler.bigf.figures.TableFigure;
import com.torvevia.bimodeler.bigf.figures.TableJoinFigure;
import com.torvevia.bimodeler.bigf.figures.interfaces.IConnectable;
import com.torvevia.bimodeler.bigf.viewer.abstracts.AbstractFigureProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Rectangle;

public class ExampleFigureProvider extends AbstractFigureProvider<Object> {

	public ExampleFigureProvider(ExampleViewer viewer) {
		super(viewer);
	}

	/**
	 * Elements of any other class get no figure.
	 */
	protected IFigure createFigure(Object element) {
		if (element instanceof ExampleModel.Diagram) {
			return ((ExampleViewer) viewer).new DiagramFigure();
		}
		if (element instanceof ExampleModel.Table) {
			// No error at creation; updateFigure sets one from the ERROR property.
			return new TableFigure(new TableFigure.TableName(element.toString(), null));
		}
		if (element instanceof ExampleModel.Column) {
			return new ColumnFigure(element.toString());
		}
		if (element instanceof ExampleModel.Join) {
			ExampleModel.Join join = (ExampleModel.Join) element;
			// Collects the figures of each side's columns; a side that names only a table yields
			// an empty list.
			List<ColumnFigure> left = columns(join.getLeft()), right = columns(join.getRight());
			// When either side names only its table, as ORDERS to PRODUCTS does in the sample,
			// both ends attach to the tables' header figures.
			if (left.isEmpty() || right.isEmpty()) {
				return new TableJoinFigure(left, right) {
					protected IConnectable getLeftConnectable() {
						return ((TableFigure) getFigure(ExampleModel.Join.tableOf(join.getLeft()))).getHeaderFigure();
					}

					protected IConnectable getRightConnectable() {
						return ((TableFigure) getFigure(ExampleModel.Join.tableOf(join.getRight()))).getHeaderFigure();
					}
				};
			}
			// Both sides on the same table get an AutoJoinFigure.
			if (ExampleModel.Join.tableOf(join.getLeft()) == ExampleModel.Join.tableOf(join.getRight())) {
				return new AutoJoinFigure(left, right);
			}
			return new JoinFigure(left, right);
		}
		if (element instanceof ExampleModel.Comment) {
			// Text containing "<" selects the rich figure, so the sample comment with its bold and
			// italic tags gets one.
			return element.toString().contains("<") ? new RichCommentFigure(element.toString()) : new CommentFigure(element.toString());
		}
		return null;
	}

	private List<ColumnFigure> columns(List<ExampleModel.Element> side) {
		List<ColumnFigure> columns = new ArrayList<>();
		for (ExampleModel.Element e : side) {
			if (e instanceof ExampleModel.Column) {
				columns.add((ColumnFigure) getFigure(e));
			}
		}
		return columns;
	}

	/**
	 * A column's parent is its table's figure, the diagram has no parent, and everything else goes
	 * under the root figure.
	 */
	public IFigure getParentFigure(Object element) {
		if (element instanceof ExampleModel.Column) {
			return getFigure(((ExampleModel.Column) element).getTable());
		}
		if (element instanceof ExampleModel.Diagram) {
			return null;
		}
		return viewer.getRootFigure();
	}

	/**
	 * A table takes its preferred size unless its bounds give a width.
	 */
	public void updateFigure(Object element) {
		// Only an existing figure is updated; an element without one matches no branch and nothing
		// changes.
		IFigure figure = getFigureNoCreate(element);
		ExampleModel.Element e = (ExampleModel.Element) element;
		if (figure instanceof TableFigure) {
			TableFigure table = (TableFigure) figure;
			Rectangle bounds = (Rectangle) e.get(ExampleModel.BOUNDS);
			String error = (String) e.get(ExampleModel.ERROR);
			table.setName(new TableFigure.TableName(e.toString(), error == null ? null : new Exception(error)));
			table.setState((TableFigure.TableState) e.get(ExampleModel.STATE));
			// For CUSTOMERS the footer reads "3 columns".
			table.setFooterText(((ExampleModel.Table) e).getColumns().size() + " columns");
			// Trace: bounds (30, 30, -1, -1) place the table at (30, 30) at its preferred size. A
			// stored width of 200 instead sets the width to 200, keeps the laid-out height and
			// lays the table out again.
			table.setLocation(bounds.getLocation());
			table.forceLayout();
			if (bounds.width > 0) {
				table.setSize(bounds.width, table.getSize().height);
				table.getLayout().layout(table);
			}
			table.repaint();
		} else if (figure instanceof CommentFigure) {
			CommentFigure comment = (CommentFigure) figure;
			comment.setText(e.toString());
			// Comments take the stored rectangle as is, width and height included.
			comment.setBounds((Rectangle) e.get(ExampleModel.BOUNDS));
		} else if (figure instanceof JoinFigure) {
			JoinFigure join = (JoinFigure) figure;
			join.setCardinality((JoinFigure.Cardinality) e.get(ExampleModel.CARDINALITY));
			join.setOuterType((JoinFigure.OuterType) e.get(ExampleModel.OUTER));
			join.setShortcut((Boolean) e.get(ExampleModel.SHORTCUT));
		} else if (figure instanceof ColumnFigure) {
			((ColumnFigure) figure).setText(e.toString());
		}
	}
}
