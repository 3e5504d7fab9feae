/*
 * Drives the example viewer's keyboard handling with key presses simulated by ExampleTestBase,
 * then checks selection, focus, figure state and the bounds stored in the model. It covers Tab
 * cycling, arrow nudging and Ctrl-arrow resizing with undo and reset, moving between a table and
 * its columns, Space toggling, the example's own F2 mapping, and modifier tracking. The last test
 * uses KeyboardNavigationMappings directly to show how a mapping is matched on figure type, on the
 * exact modifiers and on single or multiple selection.
 */
package com.torvevia.bimodeler.bigf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvevia.bimodeler.bigf.example.ExampleModel;
import com.torvevia.bimodeler.bigf.figures.ColumnFigure;
import com.torvevia.bimodeler.bigf.figures.CommentFigure;
import com.torvevia.bimodeler.bigf.figures.TableFigure;
import com.torvevia.bimodeler.bigf.figures.utilitary.navigation.KeyboardNavigationManager;
import com.torvevia.bimodeler.bigf.figures.utilitary.navigation.KeyboardNavigationMappings;
import com.torvevia.bimodeler.bigf.viewer.abstracts.AbstractEventProvider;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;
import org.junit.jupiter.api.Test;

class KeyboardNavigationTest extends ExampleTestBase {

	/**
	 * Only the first element is read; tests that check several selected elements use toList
	 * instead.
	 */
	private Object selected() {
		return app.viewer.getSelection().getFirstElement();
	}

	/**
	 * Model bounds are read from the element's BOUNDS property rather than from its figure.
	 */
	private Rectangle bounds(ExampleModel.Element element) {
		return (Rectangle) element.get(ExampleModel.BOUNDS);
	}

	@Test
	void tabCyclesTheTopLevelElementsAndWrapsAround() {
		// Tables, then comments, then joins is the Tab order that the assertions expect.
		List<Object> top = new ArrayList<>(app.model.getDiagram().getTables());
		top.addAll(app.model.getDiagram().getComments());
		top.addAll(app.model.getDiagram().getJoins());

		// Starting with the diagram selected, Tab goes to the first element, Shift+Tab from the
		// first wraps to the last, and Tab from the last wraps back to the first.
		app.viewer.setSelection(app.model.getDiagram(), true);
		type(SWT.TAB);
		assertEquals(top.get(0), selected());
		type(SWT.TAB, SWT.SHIFT);
		assertEquals(top.get(top.size() - 1), selected());
		type(SWT.TAB);
		assertEquals(top.get(0), selected());

		// from a column, the next top level element after its table; CTRL keeps to tables
		app.viewer.setSelection(table(1).getColumn("AMOUNT"), true);
		// From the AMOUNT column of table(1), Tab lands on table(2), the next top-level element
		// after table(1).
		type(SWT.TAB);
		assertEquals(table(2), selected());
		// With three tables, Ctrl+Tab from table(2) wraps to table(0) instead of moving on to a
		// comment.
		type(SWT.TAB, SWT.CTRL);
		assertEquals(table(0), selected());
	}

	@Test
	void arrowsNudgeTablesOrCommentsAsOneUndoableStep() {
		app.viewer.setSelection(List.of(table(0), table(1)), true);
		type(SWT.ARROW_RIGHT);
		type(SWT.ARROW_DOWN, SWT.SHIFT);
		// Both selected tables moved together, and each stored width and height stays -1.
		assertEquals(new Rectangle(40, 31, -1, -1), bounds(table(0)));
		assertEquals(new Rectangle(310, 61, -1, -1), bounds(table(1)));
		// The figure's location follows the model bounds.
		assertEquals(new org.eclipse.draw2d.geometry.Point(40, 31), figure(table(0)).getBounds().getLocation());
		// Ctrl+Z takes back a single step that moved both tables together: each goes 1 pixel back
		// up, from y 31 to 30 and from 61 to 60.
		type('z', SWT.CTRL);
		assertEquals(new Rectangle(40, 30, -1, -1), bounds(table(0)));
		assertEquals(new Rectangle(310, 60, -1, -1), bounds(table(1)));

		ExampleModel.Comment comment = app.model.getDiagram().getComments().get(0);
		app.viewer.setSelection(comment, true);
		type(SWT.ARROW_LEFT);
		assertEquals(new Rectangle(30, 220, 160, 60), figure(comment).getBounds());

		// a table and a comment together match no mapping
		app.viewer.setSelection(List.of(table(0), comment), true);
		// Table(0) stays at (40, 30), so the key changed nothing.
		type(SWT.ARROW_LEFT);
		assertEquals(new Rectangle(40, 30, -1, -1), bounds(table(0)));
	}

	@Test
	void ctrlArrowsResizeAndBackspaceResetsATable() {
		TableFigure customers = (TableFigure) figure(table(0));
		int width = customers.getBounds().width;
		app.viewer.setSelection(table(0), true);
		// The two presses add a net 9 pixels of width, in both the figure and the stored bounds.
		type(SWT.ARROW_RIGHT, SWT.CTRL);
		type(SWT.ARROW_LEFT, SWT.CTRL, SWT.SHIFT);
		assertEquals(width + 9, customers.getBounds().width);
		assertEquals(width + 9, bounds(table(0)).width);
		// Backspace restores the width the table had before the resize.
		type(SWT.BS);
		assertEquals(width, customers.getBounds().width);

		ExampleModel.Comment comment = app.model.getDiagram().getComments().get(0);
		app.viewer.setSelection(comment, true);
		// The comment was 60 high before this press and is 70 after it.
		type(SWT.ARROW_DOWN, SWT.CTRL);
		assertEquals(70, ((CommentFigure) figure(comment)).getBounds().height);
	}

	@Test
	void altArrowsSelectChildAndParentAndArrowsWalkTheColumns() {
		app.viewer.setSelection(table(0), true);
		// Alt+Down enters the table at its first column, and plain Down then moves to the next
		// one.
		type(SWT.ARROW_DOWN, SWT.ALT);
		assertEquals(table(0).getColumn("ID"), selected());
		type(SWT.ARROW_DOWN);
		assertEquals(table(0).getColumn("NAME"), selected());
		// Two Up presses from NAME pass ID and wrap to CITY, the last column.
		type(SWT.ARROW_UP);
		type(SWT.ARROW_UP);
		assertEquals(table(0).getColumn("CITY"), selected());

		app.viewer.setSelection(table(0).getColumn("ID"), true);
		// Shift+Down extends the selection, so two presses from ID select all three columns;
		// Shift+Up then drops the last one again.
		type(SWT.ARROW_DOWN, SWT.SHIFT);
		type(SWT.ARROW_DOWN, SWT.SHIFT);
		assertEquals(table(0).getColumns(), app.viewer.getSelection().toList());
		type(SWT.ARROW_UP, SWT.SHIFT);
		assertEquals(table(0).getColumns().subList(0, 2), app.viewer.getSelection().toList());

		// Alt+Up goes back from a column to its table.
		type(SWT.ARROW_UP, SWT.ALT);
		assertEquals(table(0), selected());
	}

	@Test
	void focusAndCollectMovesFromATableWithoutFocusableSiblingsAreNotProcessed() {
		KeyboardNavigationManager<Object> manager = app.viewer.getEventProvider().getKeyboardNavigationManager();
		// Both calls return false and the focus stays null, because table(0) has no focusable
		// siblings.
		assertFalse(manager.doFocusNavigation(List.<Object>of(table(0)), KeyboardNavigationMappings.KeyboardNavigationBehavior.FOCUS_NEXT));
		assertFalse(manager.doSelectNavigation(List.<Object>of(table(0)), KeyboardNavigationMappings.KeyboardNavigationBehavior.SELECT_NEXT_COLLECT));
		assertEquals(null, app.viewer.getFocus());
	}

	@Test
	void spaceTogglesTheFocusedColumn() {
		ExampleModel.Column id = table(0).getColumn("ID");
		ExampleModel.Column name = table(0).getColumn("NAME");
		// ID is selected while NAME holds the focus; Space adds the focused column to the
		// selection, and a second Space removes it.
		app.viewer.setSelection(id, true);
		app.viewer.setFocus(name);
		type(' ');
		assertEquals(List.of(id, name), app.viewer.getSelection().toList());
		assertTrue(((ColumnFigure) figure(name)).isFocused());
		type(' ');
		assertEquals(List.of(id), app.viewer.getSelection().toList());
	}

	@Test
	void theExamplesOwnMappingStepsTheTableStates() {
		app.viewer.setSelection(table(1), true);
		// Each F2 press steps the table to its next state: JOINSONLY shows only the column used by
		// a join, and COLLAPSED hides that column too.
		type(SWT.F2);
		assertEquals(TableFigure.TableState.JOINSONLY, ((TableFigure) figure(table(1))).getState());
		assertTrue(figure(table(1).getColumn("CUSTOMER_ID")).isVisible());
		assertFalse(figure(table(1).getColumn("AMOUNT")).isVisible());
		type(SWT.F2);
		assertEquals(TableFigure.TableState.COLLAPSED, ((TableFigure) figure(table(1))).getState());
		assertFalse(figure(table(1).getColumn("CUSTOMER_ID")).isVisible());
	}

	@Test
	void modifiersAreTrackedFromTheirOwnKeys() {
		AbstractEventProvider<Object> events = app.viewer.getEventProvider();
		events.updateModifiersStatusOnPressed(SWT.CTRL);
		// Pressing and releasing a key that is not a modifier leaves the CTRL flag set.
		events.updateModifiersStatusOnPressed('a');
		events.updateModifiersStatusOnReleased('a');
		assertTrue(events.isCTRLPressed());
		events.updateModifiersStatusOnPressed(SWT.SHIFT);
		// Releasing CTRL clears only CTRL, while SHIFT stays pressed.
		events.updateModifiersStatusOnReleased(SWT.CTRL);
		assertFalse(events.isCTRLPressed());
		assertTrue(events.isSHIFTPressed());
		assertFalse(events.isALTPressed());
	}

	@Test
	void mappingsMatchExactModifiersCountAndKind() {
		List<String> calls = new ArrayList<>();
		KeyboardNavigationMappings mappings = new KeyboardNavigationMappings();
		// The single mapping matches one TableFigure with exactly CTRL; the multi mapping matches
		// any figures with no modifier.
		mappings.addSingle(TableFigure.class, 'x', SWT.CTRL, KeyboardNavigationMappings.KeyboardNavigationBehavior.NONE, (f, b) -> calls.add("single") );
		mappings.addMulti(IFigure.class, 'x', SWT.NONE, KeyboardNavigationMappings.KeyboardNavigationBehavior.NONE, (f, b) -> calls.add("multi"));
		IFigure t0 = figure(table(0)), t1 = figure(table(1)), comment = figure(app.model.getDiagram().getComments().get(0));

		// Extra SHIFT, two tables, a comment or an empty list each fail to match; a table with a
		// comment matches the multi mapping.
		assertTrue(mappings.navigate(List.of(t0), 'x', SWT.CTRL));
		assertFalse(mappings.navigate(List.of(t0), 'x', SWT.CTRL | SWT.SHIFT));
		assertFalse(mappings.navigate(List.of(t0, t1), 'x', SWT.CTRL));
		assertFalse(mappings.navigate(List.of(comment), 'x', SWT.CTRL));
		assertFalse(mappings.navigate(List.of(), 'x', SWT.NONE));
		assertTrue(mappings.navigate(List.of(t0, comment), 'x', SWT.NONE));
		// Only the two successful navigations ran their actions, in call order.
		assertEquals(List.of("single", "multi"), calls);
		// remove returns true, and the same key no longer matches afterwards.
		assertTrue(mappings.remove(TableFigure.class, 'x', SWT.CTRL));
		assertFalse(mappings.navigate(List.of(t0), 'x', SWT.CTRL));
	}
}
