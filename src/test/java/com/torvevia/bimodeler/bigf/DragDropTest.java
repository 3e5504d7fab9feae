/*
 * Drives the example diagram with real pointer drags through the drag of DragTestBase, then checks
 * the model and the figures. It covers moving a table by its header with undo, adding a join and
 * moving one of its ends by dragging columns, and resizing comments and tables by the sides of
 * their selection outline, also on a scrolled view. It also covers dropping a table onto a comment
 * at two scales, dropping a name from another shell, and scrolling near the edge. A few tests call
 * figure methods such as getResizedBounds and DummyJoinFigure.update directly instead of dragging.
 * Every point handed to drag is in canvas coordinates, as at, header, along and grip return them.
 */
package com.torvevia.bimodeler.bigf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvevia.bimodeler.bigf.example.ExampleModel;
import com.torvevia.bimodeler.bigf.figures.ColumnFigure;
import com.torvevia.bimodeler.bigf.figures.CommentFigure;
import com.torvevia.bimodeler.bigf.figures.TableFigure;
import com.torvevia.bimodeler.bigf.figures.interfaces.IDragFeedback;
import com.torvevia.bimodeler.bigf.figures.utilitary.DummyJoinFigure;
import com.torvevia.bimodeler.bigf.figures.utilitary.selection.SelectionFigure;
import com.torvevia.bimodeler.bigf.figures.utilitary.selection.AbstractSelectionFigure;

import java.awt.event.InputEvent;
import java.util.List;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.ImageFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/**
 * Each test starts from a new example window, so the bounds and joins asserted are the example's
 * initial ones unless an earlier step of the same test changed them.
 */
class DragDropTest extends DragTestBase {

	/**
	 * The centre of the table's header in canvas coordinates: a press there moves the whole table.
	 */
	private Point header(int table) {
		return at(((TableFigure) figure(table(table))).getHeaderFigure());
	}

	/**
	 * The model keeps a table's bounds with a width and height of -1, as the assertions below
	 * expect, while comments keep their full size.
	 */
	private Rectangle bounds(ExampleModel.Element element) {
		return (Rectangle) element.get(ExampleModel.BOUNDS);
	}

	private ExampleModel.Join join(int index) {
		return app.model.getDiagram().getJoins().get(index);
	}

	/**
	 * A point on the join's line, a fraction of the way from its start.
	 */
	private Point along(ExampleModel.Join join, double fraction) {
		IFigure line = figure(join);
		// The point interpolates between the first and last points only, so it lies on the drawn
		// line only while the route is straight. For example, from (0, 0) to (100, 40) at 0.9 it
		// gives (90, 36), truncated by the int casts.
		PointList points = ((org.eclipse.draw2d.Polyline) line).getPoints();
		Point a = points.getFirstPoint(), b = points.getLastPoint();
		Point p = new Point((int) (a.x + (b.x - a.x) * fraction), (int) (a.y + (b.y - a.y) * fraction));
		// The polyline's points are in the line's own coordinates, and translateToAbsolute gives
		// the canvas coordinates that drag expects.
		line.translateToAbsolute(p);
		return p;
	}

	@Test
	void draggingATableByItsHeaderMovesItAsOneUndoableStep() {
		Point from = header(0);
		// drag runs the check after the fifth of its ten steps. With a path of about 180 pixels
		// and the first 15 taken a pixel at a time, that is (15 + 165 / 2) / 180, about 54% of the
		// way: roughly (54, 81) from the header.
		drag(from, from.getTranslated(100, 150), () -> {
			// the ghost follows the pointer while the table stays
			IFigure ghost = (IFigure) app.viewer.getRootFigure().getLayer("FEEDBACK_LAYER").getChildren().get(0);
			assertTrue(ghost.getBounds().x > 50 && ghost.getBounds().y > 60);
			// The table itself stays at (30, 30) until the release.
			assertEquals(new Point(30, 30), figure(table(0)).getBounds().getLocation());
		});
		// The drop moves the table by exactly the drag: (30, 30) + (100, 150) = (130, 180).
		assertEquals(new Rectangle(130, 180, -1, -1), bounds(table(0)));
		assertEquals(new Point(130, 180), figure(table(0)).getBounds().getLocation());
		// One undo brings the table back, so the whole move was a single undoable step.
		app.model.undo();
		assertEquals(new Point(30, 30), figure(table(0)).getBounds().getLocation());

		// rested on until its tooltip shows, then released where the tooltip stood
		moveTo(from);
		// Each flush waits at least 250 ms, so the tooltip gets about five seconds to appear
		// before the assertion fails.
		for (int i = 0; i < 20 && popups().isEmpty(); i++) {
			flush();
		}
		assertFalse(popups().isEmpty());
		// The release lands where the tooltip shell stood, and the table still moves by (0, 35),
		// from (30, 30) to (30, 65).
		drag(from, from.getTranslated(0, 35));
		assertEquals(new Point(30, 65), figure(table(0)).getBounds().getLocation());
	}

	@Test
	void draggingAColumnOntoAColumnOfAnotherTableAddsAJoin() {
		// Dropping the NAME column of CUSTOMERS on the LABEL column of PRODUCTS appends a third
		// join, written left column first.
		drag(at(figure(table(0).getColumn("NAME"))), at(figure(table(2).getColumn("LABEL"))));
		assertEquals(3, app.model.getDiagram().getJoins().size());
		assertEquals("CUSTOMERS.NAME = PRODUCTS.LABEL", join(2).toString());
		// The drag's ghost figure is gone from the feedback layer once the drop ends.
		assertTrue(app.viewer.getRootFigure().getLayer("FEEDBACK_LAYER").getChildren().isEmpty());

		// onto a column of its own table: nothing
		drag(at(figure(table(0).getColumn("NAME"))), at(figure(table(0).getColumn("CITY"))));
		assertEquals(3, app.model.getDiagram().getJoins().size());
	}

	/**
	 * Two joins exist at the start. The first joins CUSTOMERS.ID to an ORDERS column, and the
	 * second joins the headers of ORDERS and PRODUCTS.
	 */
	@Test
	void draggingAnEndOfAJoinMovesThatEndAndKeepsTheOther() {
		// The point 0.9 of the way along lies near the target end, so the drop replaces only that
		// end and CUSTOMERS.ID stays. The edited join then comes after the header join in the
		// list.
		drag(along(join(0), 0.9), at(figure(table(1).getColumn("AMOUNT"))));
		assertEquals(List.of("ORDERS = PRODUCTS", "CUSTOMERS.ID = ORDERS.AMOUNT"), List.of(join(0).toString(), join(1).toString()));

		// a join between two tables keeps no column: it stays
		drag(along(join(0), 0.9), at(figure(table(2).getColumn("LABEL"))));
		assertEquals("ORDERS = PRODUCTS", join(0).toString());
		assertEquals(2, app.model.getDiagram().getJoins().size());
	}

	/**
	 * Selects the element and gives the middle of its outline's side, one of NORTH, WEST, EAST or
	 * SOUTH, in canvas coordinates.
	 */
	private Point grip(Object element, AbstractSelectionFigure.Direction side) {
		// Selecting the element and flushing puts its outline into the selection layer. With one
		// element selected, that outline is the layer's only child.
		app.viewer.setSelection(element, true);
		flush();
		IFigure outline = (IFigure) app.viewer.getRootFigure().getLayer("SELECTION_LAYER").getChildren().get(0);
		Rectangle r = outline.getBounds();
		// The order of the grips matches the ordinals of NORTH, WEST, EAST and SOUTH. right() and
		// bottom() lie one pixel outside the rectangle, hence 2 inside there and 1 inside at the
		// top and left. For r = (10, 10, 100, 50) the grips are (60, 11), (11, 35), (108, 35) and
		// (60, 58).
		Point[] grips = { new Point(r.getCenter().x, r.y + 1), new Point(r.x + 1, r.getCenter().y), new Point(r.right() - 2, r.getCenter().y),
				new Point(r.getCenter().x, r.bottom() - 2) };
		Point grip = grips[side.ordinal()];
		outline.translateToAbsolute(grip);
		return grip;
	}

	/**
	 * Drags the element's outline by the middle of the side by the distance, outwards for a
	 * positive one.
	 */
	private void dragOutline(Object element, AbstractSelectionFigure.Direction side, int distance) {
		// The vectors are indexed by ordinal like the grips: WEST with 20 gives (-20, 0), which
		// widens the outline leftwards.
		Point[] outwards = { new Point(0, -distance), new Point(-distance, 0), new Point(distance, 0), new Point(0, distance) };
		Point grip = grip(element, side);
		drag(grip, grip.getTranslated(outwards[side.ordinal()]));
	}

	@Test
	void draggingTheSelectionOutlineResizesACommentOnEverySideAndATableSideways() {
		ExampleModel.Comment comment = app.model.getDiagram().getComments().get(0);
		// a press just off the outline selects the diagram: the drag leaves the comment, and no
		// exception reaches the event loop
		Point west = grip(comment, AbstractSelectionFigure.Direction.WEST);
		// The press lands 3 pixels west of the west grip, off the outline, so the 20-pixel drag
		// leaves the comment at (40, 220, 160, 60).
		drag(west.getTranslated(-3, 0), west.getTranslated(-23, 0));
		assertEquals(new Rectangle(40, 220, 160, 60), bounds(comment));

		// Each drag moves only its side. WEST 20 moves x from 40 to 20 and width from 160 to 180,
		// keeping the right edge at 200. NORTH 20 then gives y 200 and height 80, and SOUTH 40
		// gives height 120.
		dragOutline(comment, AbstractSelectionFigure.Direction.WEST, 20);
		assertEquals(new Rectangle(20, 220, 180, 60), bounds(comment));
		dragOutline(comment, AbstractSelectionFigure.Direction.NORTH, 20);
		assertEquals(new Rectangle(20, 200, 180, 80), bounds(comment));
		dragOutline(comment, AbstractSelectionFigure.Direction.SOUTH, 40);
		assertEquals(new Rectangle(20, 200, 180, 120), bounds(comment));

		// the refused north side cancels its drag, and the sides after it still resize
		Rectangle table = figure(table(0)).getBounds().getCopy();
		int header = ((TableFigure) figure(table(0))).getHeaderFigure().getBounds().width;
		// A table refuses a resize from the north, so its bounds stay exactly as copied.
		dragOutline(table(0), AbstractSelectionFigure.Direction.NORTH, 20);
		assertEquals(table, figure(table(0)).getBounds());
		// a drop from another control is no resize of that outline
		dropInvoicesFromPalette();
		assertEquals("INVOICES", table(3).toString());
		assertEquals(table, figure(table(0)).getBounds());
		dragOutline(table(0), AbstractSelectionFigure.Direction.WEST, 20);
		// WEST 20 moves the left edge out by 20. EAST 30 then adds 30 more, 50 in all, and the
		// header widens by the same 50.
		assertEquals(new Rectangle(table.x - 20, table.y, table.width + 20, table.height), figure(table(0)).getBounds());
		dragOutline(table(0), AbstractSelectionFigure.Direction.EAST, 30);
		assertEquals(table.width + 50, figure(table(0)).getBounds().width);
		assertEquals(header + 50, ((TableFigure) figure(table(0))).getHeaderFigure().getBounds().width);

		// on a scrolled view
		app.shell.setSize(400, 300);
		flush();
		app.viewer.getCanvas().scrollToY(60);
		flush();
		dragOutline(comment, AbstractSelectionFigure.Direction.EAST, 30);
		assertEquals(new Rectangle(20, 200, 210, 120), bounds(comment));
	}

	@Test
	void aTableDroppedOnTheCommentTakesTheMappedGestureInsteadOfMoving() {
		ExampleModel.Comment comment = app.model.getDiagram().getComments().get(0);
		// Dropping the ORDERS header on the comment changes the comment's text and leaves the
		// table's bounds where they were, at (300, 60).
		drag(header(1), at(figure(comment)));
		assertEquals("Notes on ORDERS", comment.toString());
		assertEquals(new Rectangle(300, 60, -1, -1), bounds(table(1)));

		// zoomed
		app.viewer.setScale(1.5);
		flush();
		drag(header(2), at(figure(comment)));
		assertEquals("Notes on PRODUCTS", comment.toString());
		assertEquals(new Rectangle(300, 250, -1, -1), bounds(table(2)));
	}

	/**
	 * Drags the name INVOICES from a label in a shell of its own to (600, 400).
	 */
	private void dropInvoicesFromPalette() {
		Shell palette = new Shell(display);
		// The palette stands 820 pixels to the right of the example window's left edge, in a shell
		// of its own, so the drag starts in a control other than the canvas.
		palette.setBounds(app.shell.getBounds().x + 820, app.shell.getBounds().y, 120, 60);
		Label label = new Label(palette, SWT.NONE);
		label.setText("INVOICES");
		label.setBounds(0, 0, 120, 60);
		DragSource source = new DragSource(label, DND.DROP_MOVE | DND.DROP_COPY);
		source.setTransfer(new Transfer[] { LocalSelectionTransfer.getTransfer() });
		source.addDragListener(new DragSourceAdapter() {
			public void dragStart(DragSourceEvent event) {
				// LocalSelectionTransfer carries the selection inside this process, and it is set
				// when the drag starts so that the drop can read it.
				LocalSelectionTransfer.getTransfer().setSelection(new StructuredSelection("INVOICES"));
			}
		});
		palette.open();
		flush();
		try {
			// drag takes canvas coordinates, so the label's centre (60, 30) is converted into them
			// and may lie outside the canvas's client area.
			org.eclipse.swt.graphics.Point from = app.viewer.getCanvas().toControl(label.toDisplay(60, 30));
			drag(new Point(from.x, from.y), new Point(600, 400));
		} finally {
			// The palette is disposed even when the drag throws, so later tests do not count it
			// among popups().
			palette.dispose();
		}
	}

	@Test
	void aNameDraggedFromAnotherControlBecomesATable() {
		dropInvoicesFromPalette();
		assertEquals(4, app.model.getDiagram().getTables().size());
		assertEquals("INVOICES", table(3).toString());
		// The new table sits at or within 5 pixels of the drop point, (600, 400).
		assertTrue(figure(table(3)).getBounds().contains(new Point(600, 400)) || figure(table(3)).getBounds().getLocation().getDistance(new Point(600, 400)) < 5);

		// a viewer with no drag source of its own takes the drop too
		app.viewer.setDragSourceAdapter(null);
		dropInvoicesFromPalette();
		assertEquals(5, app.model.getDiagram().getTables().size());
	}

	@Test
	void resizedBoundsFollowTheGrippedSideAndATableRefusesNorthAndSouth() {
		// The comment's bounds are (40, 220, 160, 60). With a delta of (10, 5), NORTH moves y by 5
		// and takes 5 off the height, WEST moves x by 10 and takes 10 off the width, EAST adds 10
		// to the width, SOUTH adds 5 to the height, and the last direction leaves the bounds
		// unchanged.
		CommentFigure comment = (CommentFigure) figure(app.model.getDiagram().getComments().get(0));
		Dimension delta = new Dimension(10, 5);
		Rectangle[] expected = { new Rectangle(40, 225, 160, 55), new Rectangle(50, 220, 150, 60), new Rectangle(40, 220, 170, 60),
				new Rectangle(40, 220, 160, 65), new Rectangle(40, 220, 160, 60) };
		AbstractSelectionFigure.Direction[] directions = AbstractSelectionFigure.Direction.values();
		for (int i = 0; i < directions.length; i++) {
			AbstractSelectionFigure.Direction gripped = directions[i];
			// The anonymous subclass sets the gripped direction in an instance initializer, so
			// getResizedBounds is checked without any pointer drag.
			SelectionFigure outline = new SelectionFigure(comment) {
				{
					direction = gripped;
				}
			};
			assertEquals(expected[i], outline.getResizedBounds(delta), gripped.name());
		}

		TableFigure customers = (TableFigure) figure(table(0));
		SelectionFigure outline = customers.createSelectionFigure();
		// A table's outline refuses resizing, and its ghost keeps its bounds when updated with a
		// delta.
		assertFalse(outline.acceptResize());
		IDragFeedback.IMoveDragFeedback ghost = (IDragFeedback.IMoveDragFeedback) outline.createDraggedFigure(new Point());
		Rectangle before = ((IFigure) ghost).getBounds().getCopy();
		ghost.update(null, new Point(), delta);
		assertEquals(before, ((IFigure) ghost).getBounds());
	}

	private boolean marked(DummyJoinFigure dummy, Image icon) {
		for (Object child : dummy.getChildren()) {
			// Markers are matched by Image instance, with ==, and not by equal content.
			if (child instanceof ImageFigure && ((ImageFigure) child).getImage() == icon) {
				return true;
			}
		}
		return false;
	}

	@Test
	void aDummyJoinIsForbiddenOffTargetFilteredOnItselfAndBoundToTheTablesOfAMovedEnd() {
		ColumnFigure id = (ColumnFigure) figure(table(0).getColumn("ID"));
		ColumnFigure amount = (ColumnFigure) figure(table(1).getColumn("AMOUNT"));
		ColumnFigure label = (ColumnFigure) figure(table(2).getColumn("LABEL"));
		Image forbidden = Icons.Misc.getForbidden(true), filter = Icons.Misc.getFilter(true);

		// Each position is given by both kinds of update, the one naming the column under the
		// pointer and then the one with a point only, before the markers are checked. Over nothing
		// the forbidden marker shows, over its own column the filter marker shows, and over a
		// column of another table neither shows.
		DummyJoinFigure dummy = (DummyJoinFigure) id.createDraggedFigure(new Point(50, 50));
		dummy.update(null, new Point(60, 60), new Dimension());
		dummy.update(new Point(70, 70));
		assertTrue(marked(dummy, forbidden));
		dummy.update(id, new Point(50, 60), new Dimension());
		dummy.update(new Point(50, 61));
		assertTrue(marked(dummy, filter));
		dummy.update(label, new Point(320, 300), new Dimension());
		dummy.update(new Point(321, 300));
		assertFalse(marked(dummy, forbidden) || marked(dummy, filter));

		// moving the ORDERS end of a join: only CUSTOMERS and ORDERS columns are allowed
		DummyJoinFigure moved = new DummyJoinFigure(id, amount, new Point(50, 50));
		moved.update(label, new Point(320, 300), new Dimension());
		moved.update(new Point(321, 300));
		assertTrue(marked(moved, forbidden));
		moved.update(amount, new Point(320, 130), new Dimension());
		moved.update(new Point(321, 130));
		assertFalse(marked(moved, forbidden));
	}

	@Test
	void draggingNearTheRightEdgeScrollsTheCanvas() {
		// a window smaller than the diagram, so that there is room to scroll
		app.shell.setSize(400, 300);
		flush();
		Point from = header(0);
		int right = app.viewer.getCanvas().getClientArea().width - 8;
		moveTo(from);
		// The button is pressed by hand rather than through drag, since drag would release it
		// before the scroll could be checked.
		robot().mousePress(InputEvent.BUTTON1_DOWN_MASK);
		try {
			for (int i = 1; i <= 10; i++) {
				moveTo(new Point(from.x + (right - from.x) * i / 10, from.y));
			}
			for (int i = 0; i < 3; i++) {
				// Alternating between right and right + 1 keeps motion events coming while the
				// pointer stays 8 pixels inside the right edge.
				moveTo(new Point(right + i % 2, from.y));
			}
			// A horizontal range value above zero means the view has scrolled right.
			assertTrue(app.viewer.getCanvas().getViewport().getHorizontalRangeModel().getValue() > 0);
		} finally {
			// The release in finally keeps a failed assertion from leaving the button held for the
			// next test.
			robot().mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
			flush();
		}
	}
}
