/*
 * Checks selection in the example viewer, by mouse and by API, along with the outlines it draws on
 * SELECTION_LAYER and a standalone AbstractSelectionProvider. Later tests cover dimming and
 * highlighting, snapping the zoom to listed scales, revealing and centring, moving the column
 * focus with the keyboard, hover tooltips, and the right-click menu. Clicks, key presses and mouse
 * events are simulated through ExampleTestBase helpers. The tests call flush wherever the result
 * appears only after the display has handled pending work.
 */
package com.torvevia.bimodeler.bigf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvevia.bimodeler.bigf.example.ExampleModel;
import com.torvevia.bimodeler.bigf.figures.ColumnFigure;
import com.torvevia.bimodeler.bigf.figures.RootFigure;
import com.torvevia.bimodeler.bigf.figures.TableFigure;
import com.torvevia.bimodeler.bigf.figures.helpers.FiguresHelper;
import com.torvevia.bimodeler.bigf.figures.utilitary.selection.AbstractSelectionFigure;
import com.torvevia.bimodeler.bigf.model.interfaces.ISelectableModel;
import com.torvevia.bimodeler.bigf.viewer.abstracts.AbstractSelectionProvider;
import com.torvevia.bimodeler.bigf.viewer.abstracts.AbstractViewer.SelectionChangedEventEx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.junit.jupiter.api.Test;

class SelectionAndViewTest extends ExampleTestBase {

	/**
	 * Returns the display point of the table's header figure, which click and mouse use as a hit
	 * location.
	 */
	private Point header(int table) {
		return at(((TableFigure) figure(table(table))).getHeaderFigure());
	}

	/**
	 * Each child of the selection layer is an AbstractSelectionFigure, so collecting their sources
	 * gives the figures that are outlined now, in layer order.
	 */
	private List<IFigure> outlined() {
		List<IFigure> sources = new ArrayList<>();
		for (Object child : app.viewer.getRootFigure().getLayer("SELECTION_LAYER").getChildren()) {
			sources.add(((AbstractSelectionFigure) child).getSource());
		}
		return sources;
	}

	@Test
	void clickSelectsCtrlClickTogglesAndTheBackgroundSelectsTheInput() {
		List<SelectionChangedEventEx> events = new ArrayList<>();
		app.viewer.addSelectionChangedListener(e -> events.add((SelectionChangedEventEx) e));

		// The second argument is the mouse button and the third the modifier mask.
		click(header(0), 1, 0);
		assertEquals(List.of(table(0)), app.viewer.getSelection().toList());
		assertEquals(List.of(figure(table(0))), outlined());
		assertTrue(FiguresHelper.isSelected(figure(table(0))));

		click(header(1), 1, SWT.CTRL);
		assertEquals(List.of(table(0), table(1)), app.viewer.getSelection().toList());
		assertEquals(List.of(table(0)), events.get(events.size() - 1).getOldSelection().toList());

		// Ctrl-clicking a selected table removes it from the selection, and its outline goes with
		// it.
		click(header(0), 1, SWT.CTRL);
		assertEquals(List.of(table(1)), app.viewer.getSelection().toList());
		assertEquals(List.of(figure(table(1))), outlined());
		assertFalse(app.viewer.isSelected(table(0)));
		assertFalse(FiguresHelper.isSelected(figure(table(0))));

		// The point (700, 500) hits the background, so the diagram itself becomes the selection
		// and nothing is outlined.
		click(new Point(700, 500), 1, 0);
		assertEquals(List.of(app.model.getDiagram()), app.viewer.getSelection().toList());
		assertTrue(outlined().isEmpty());
	}

	@Test
	void shiftClickSelectsTheEnclosingAreaOfTheSameKind() {
		// Shift-click from table(0) to table(2) selects every table in the area between them, all
		// three here.
		click(header(0), 1, 0);
		click(header(2), 1, SWT.SHIFT);
		assertEquals(new HashSet<>(app.model.getDiagram().getTables()), new HashSet<>(app.viewer.getSelection().toList()));

		// from the background, the area is the clicked element's alone
		click(new Point(700, 500), 1, 0);
		click(header(2), 1, SWT.SHIFT);
		assertEquals(List.of(table(2)), app.viewer.getSelection().toList());
	}

	@Test
	void setSelectionMergesWithoutDuplicatesAndDropsTheInput() {
		// Passing true replaces the selection; passing false merges into it, but the diagram is
		// dropped once a table joins it.
		app.viewer.setSelection(app.model.getDiagram(), true);
		app.viewer.setSelection(table(0), false);
		assertEquals(List.of(table(0)), app.viewer.getSelection().toList());
		// Merging a list that already contains table(0) keeps a single copy of it.
		app.viewer.setSelection(Arrays.asList(table(0), table(1)), false);
		assertEquals(List.of(table(0), table(1)), app.viewer.getSelection().toList());
		// null with false clears the selection entirely.
		app.viewer.setSelection(null, false);
		assertTrue(app.viewer.isSelectionEmpty());
		app.viewer.select(table(2), false);
		assertTrue(app.viewer.isSelected(table(2)));
	}

	/**
	 * Minimal selectable model that only stores the flag the provider sets on it.
	 */
	static class Selectable implements ISelectableModel {
		boolean selected;

		public boolean isSelected() {
			return selected;
		}

		public void setSelected(boolean selected) {
			this.selected = selected;
		}
	}

	@Test
	void selectionProviderFlagsOnlyWhatChangesAndIgnoresAnEqualList() {
		List<AbstractSelectionProvider.SelectionChangedEventEx> events = new ArrayList<>();
		List<List<Object>> changes = new ArrayList<>();
		// The override records each change as a deselected list followed by a selected list.
		AbstractSelectionProvider<Object> provider = new AbstractSelectionProvider<Object>(app.viewer) {
			protected void onSelectionChanged(List<Object> deselected, List<Object> selected) {
				changes.add(deselected);
				changes.add(selected);
			}
		};
		provider.addSelectionChangedListener(e -> events.add((AbstractSelectionProvider.SelectionChangedEventEx) e));
		Selectable a = new Selectable(), b = new Selectable(), c = new Selectable();

		// The second call deselects only a and selects only c; b stays selected and is reported in
		// neither list.
		provider.setSelection(new StructuredSelection(List.of(a, b)));
		provider.setSelection(new StructuredSelection(List.of(b, c)));
		assertFalse(a.isSelected());
		assertTrue(b.isSelected() && c.isSelected());
		assertEquals(List.of(List.of(), List.of(a, b), List.of(a), List.of(c)), changes);
		assertEquals(List.of(a, b), events.get(1).getOldSelection().toList());

		// Setting an equal list fires no event, so the count stays at 2.
		provider.setSelection(new StructuredSelection(List.of(b, c)));
		assertEquals(2, events.size());
		assertEquals(List.of(b, c), provider.getSelection().toList());
	}

	@Test
	void selectionOnMouseUpWaitsForTheRelease() {
		// With selection on mouse-up, a MouseDown leaves the selection empty even after flush;
		// only the MouseUp selects the table.
		app.viewer.getEventProvider().setSelectionOnMouseUp(true);
		mouse(SWT.MouseDown, header(1), 1, 0);
		flush();
		assertTrue(app.viewer.isSelectionEmpty());
		mouse(SWT.MouseUp, header(1), 1, 0);
		assertEquals(List.of(table(1)), app.viewer.getSelection().toList());
	}

	@Test
	void dimLowersTheOpacityUntilHighlightOrReset() {
		TableFigure customers = (TableFigure) figure(table(0));
		TableFigure orders = (TableFigure) figure(table(1));
		// Dimming sets the figures' opacity to getDimmedValue, highlighting marks only the listed
		// elements, and reset restores full opacity 255 and empties the dimmed list.
		app.viewer.dimElements(List.of(table(0), table(1)));
		assertEquals(app.viewer.getDimmedValue(), orders.getOpacity());
		assertFalse(customers.isHighlighted());
		app.viewer.highlightElements(List.of(table(0)));
		assertTrue(customers.isHighlighted());
		assertFalse(orders.isHighlighted());
		app.viewer.resetAppearance();
		assertEquals(255, orders.getOpacity());
		assertTrue(app.viewer.getDimmedElements().isEmpty());
	}

	@Test
	void scaleSnapsToTheListedValuesAndCtrlWheelStepsThroughThem() {
		List<Double> zooms = new ArrayList<>();
		app.viewer.getRootFigure().addZoomListener(zooms::add);
		// 1.3 snaps down to 1.0, and 3 is capped at 2.0.
		app.viewer.setScale(1.3);
		assertEquals(1.0, app.viewer.getScale());
		app.viewer.setScale(3);
		assertEquals(2.0, app.viewer.getScale());

		Event wheel = new Event();
		wheel.stateMask = SWT.CTRL;
		// With CTRL held, a wheel count of -3 steps down by one listed scale, from 2.0 to 1.5; a
		// count of +3 steps back up.
		wheel.count = -3;
		app.viewer.getCanvas().notifyListeners(SWT.MouseWheel, wheel);
		assertEquals(1.5, app.viewer.getScale());
		wheel.count = 3;
		app.viewer.getCanvas().notifyListeners(SWT.MouseWheel, wheel);
		// The list has no 1.0 entry: only the call that set 2.0 and the two wheel steps reached
		// the listener.
		assertEquals(List.of(2.0, 1.5, 2.0), zooms);
	}

	@Test
	void closestScaleTakesTheLowerOrUpperNeighbour() {
		RootFigure root = app.viewer.getRootFigure();
		// 0.8 lies between 0.75 and 1.0, so the flag picks the lower or the upper one; 0.1 is
		// raised to the smallest listed scale 0.25, 9 is lowered to 2.0, and an exact 1.5 is
		// returned as it is.
		assertEquals(0.75, root.getClosestScale(0.8, true));
		assertEquals(1.0, root.getClosestScale(0.8, false));
		assertEquals(0.25, root.getClosestScale(0.1, true));
		assertEquals(2.0, root.getClosestScale(9, false));
		assertEquals(1.5, root.getClosestScale(1.5, true));
	}

	@Test
	void revealKeepsTheZoomWhenTheSelectionFitsAndCentringScrolls() {
		app.viewer.setScale(2);
		// Selecting a table that fits at 2x leaves the zoom unchanged, whereas reveal(null) zooms
		// out below 2.0.
		click(header(2), 1, 0);
		assertEquals(2.0, app.viewer.getScale());

		app.viewer.reveal(null);
		assertTrue(app.viewer.getScale() < 2.0);

		app.viewer.setScale(2);
		// Centring on table(2) at 2x scrolls away from the origin.
		app.viewer.centerOnSelection(table(2));
		flush();
		assertNotEquals(new org.eclipse.draw2d.geometry.Point(0, 0), app.viewer.getScrolledLocation());
		assertTrue(app.viewer.getDimensions().width > 400);
	}

	@Test
	void ctrlArrowsMoveTheColumnFocusAndEscapeKillsIt() {
		ExampleModel.Column id = table(0).getColumn("ID");
		ExampleModel.Column name = table(0).getColumn("NAME");
		app.viewer.setSelection(id, true);
		app.viewer.setFocus(id);
		assertTrue(((ColumnFigure) figure(id)).isFocused());

		// Ctrl+Down moves the focus from ID to NAME, and the focused flag on both figures follows.
		type(SWT.ARROW_DOWN, SWT.CTRL);
		assertEquals(name, app.viewer.getFocus());
		assertTrue(((ColumnFigure) figure(name)).isFocused());
		assertFalse(((ColumnFigure) figure(id)).isFocused());

		// From NAME, two Ctrl+Up presses pass ID and wrap to CITY.
		type(SWT.ARROW_UP, SWT.CTRL);
		type(SWT.ARROW_UP, SWT.CTRL);
		assertEquals(table(0).getColumn("CITY"), app.viewer.getFocus());

		type(SWT.ESC);
		assertEquals(null, app.viewer.getFocus());

		// the focused column is unloaded with its table: the focus moves on all the same
		app.viewer.setFocus(table(1).getColumn("ORDER_ID"));
		// Unloading table(1) while its ORDER_ID column holds the focus must not stop setFocus from
		// moving to NAME.
		app.viewer.unloadFromUI(table(1));
		app.viewer.setFocus(name);
		assertEquals(name, app.viewer.getFocus());
	}

	@Test
	void hoveringAnElementShowsItsTooltipAndTheBackgroundNone() {
		// Hovering over the background opens no tooltip; moving to a column and hovering there
		// opens one, and moving back to the background closes it again.
		mouse(SWT.MouseHover, new Point(700, 500), 0, 0);
		flush();
		assertTrue(popups().isEmpty());

		mouse(SWT.MouseMove, at(figure(table(0).getColumn("NAME"))), 0, 0);
		mouse(SWT.MouseHover, at(figure(table(0).getColumn("NAME"))), 0, 0);
		flush();
		assertEquals(1, popups().size());

		mouse(SWT.MouseMove, new Point(700, 500), 0, 0);
		flush();
		assertTrue(popups().isEmpty());
	}

	@Test
	void rightClickGivesTheMenuTheContributedEntriesForTheClickedElement() {
		// Table(0) is selected first, then table(1) is right-clicked.
		click(header(0), 1, 0);
		click(header(1), 3, 0);
		Menu menu = app.viewer.getCanvas().getMenu();
		// The menu items are read only after an SWT.Show event is sent, as when the menu opens.
		menu.notifyListeners(SWT.Show, new Event());
		List<String> texts = new ArrayList<>();
		for (MenuItem item : menu.getItems()) {
			texts.add(item.getText());
		}
		assertEquals(List.of("Undo", "Redo", "Delete"), texts.subList(0, 3));
		assertTrue(menu.getItems()[2].getEnabled());

		// Delete removes the right-clicked table: CUSTOMERS and PRODUCTS remain, so table(0),
		// selected before, survives.
		menu.getItems()[2].notifyListeners(SWT.Selection, new Event());
		flush();
		assertEquals(2, app.model.getDiagram().getTables().size());
		assertEquals("CUSTOMERS", table(0).toString());
		assertEquals("PRODUCTS", table(1).toString());
	}
}
