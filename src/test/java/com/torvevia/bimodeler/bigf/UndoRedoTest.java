/*
 * Checks the undo/redo manager through keyboard shortcuts and direct model calls. It covers
 * deleting a selection with its joins, read-only mode, losing redo steps after a new change,
 * skipping equal values, merging nested atomic blocks and swapping the manager on the viewer.
 * Results are checked in the model's lists and names and, where it matters, in the figures.
 */
package com.torvevia.bimodeler.bigf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvevia.bimodeler.bigf.example.ExampleModel;
import com.torvevia.bimodeler.bigf.example.ExampleUndoRedoManager;
import com.torvevia.bimodeler.bigf.figures.TableFigure;
import com.torvevia.bimodeler.bigf.model.abstracts.AbstractUndoRedoManager;
import com.torvevia.bimodeler.bigf.viewer.abstracts.AbstractViewer;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.junit.jupiter.api.Test;

class UndoRedoTest extends ExampleTestBase {

	private AbstractUndoRedoManager<Object, String> manager() {
		return app.model.getUndoRedoManager();
	}

	@Test
	void deleteRemovesTheSelectionWithItsJoinsAsOneStepThatUndoAndRedoReplay() {
		List<String> heard = new ArrayList<>();
		// Records notifications in order, so the final assertion shows exactly one notification
		// per step.
		manager().addUndoRedoListener(new AbstractUndoRedoManager.IUndoRedoListener<Object, String>() {
			public void undoPerformed() {
				heard.add("undo");
			}

			public void doPerformed() {
				heard.add("do");
			}
		});
		ExampleModel.Table customers = table(0);
		app.viewer.setSelection(customers, true);
		// Deleting CUSTOMERS also drops the ID to CUSTOMER_ID join, while the ORDERS to PRODUCTS
		// join stays: 2 tables, 1 join and 1 connection figure remain.
		type(SWT.DEL);
		assertEquals(2, app.model.getDiagram().getTables().size());
		assertEquals(1, app.model.getDiagram().getJoins().size());
		assertNull(figure(customers));
		assertEquals(1, app.viewer.getRootFigure().getLayer("CONNECTIONS_LAYER").getChildren().size());

		type('z', SWT.CTRL);
		assertEquals(3, app.model.getDiagram().getTables().size());
		assertNotNull(figure(customers));
		assertEquals(2, app.viewer.getRootFigure().getLayer("CONNECTIONS_LAYER").getChildren().size());
		// Nothing is left to undo, so the delete and its join removal were recorded as a single
		// step.
		assertFalse(manager().canUndo());
		assertTrue(manager().canRedo());

		type('y', SWT.CTRL);
		assertNull(figure(customers));
		assertEquals(List.of("do", "undo", "do"), heard);
	}

	@Test
	void deleteRemovesNothingInReadOnlyMode() {
		app.viewer.setMode(AbstractViewer.READ_ONLY);
		app.viewer.setSelection(table(0), true);
		type(SWT.DEL);
		assertEquals(3, app.model.getDiagram().getTables().size());
		assertFalse(manager().canUndo());
	}

	@Test
	void aChangeAfterUndoDropsTheRedoStepsAndEqualValuesAreNotRecorded() {
		ExampleModel.Table customers = table(0);
		customers.setProperty(ExampleModel.NAME, "A");
		customers.setProperty(ExampleModel.NAME, "B");
		// Trace: A and B are recorded and the repeated B is not. Undo gives A, then C replaces the
		// redo of B. Two undos reach CUSTOMERS with nothing left, so a further undo changes
		// nothing.
		customers.setProperty(ExampleModel.NAME, "B");
		app.model.undo();
		assertEquals("A", customers.toString());
		assertEquals("A", ((TableFigure) figure(customers)).getName());
		customers.setProperty(ExampleModel.NAME, "C");
		assertFalse(manager().canRedo());
		app.model.undo();
		app.model.undo();
		assertEquals("CUSTOMERS", customers.toString());
		assertFalse(manager().canUndo());
		app.model.undo();
		assertEquals("CUSTOMERS", customers.toString());
	}

	@Test
	void executeAtomicMakesOneStepOfNestedChangesAndDropsAnEmptyOne() {
		ExampleModel.Table customers = table(0);
		app.model.executeAtomic(() -> {
			customers.setProperty(ExampleModel.NAME, "A");
			app.model.executeAtomic(() -> table(1).setProperty(ExampleModel.NAME, "B"), "inner");
			customers.setProperty(ExampleModel.NAME, "C");
		}, "outer");
		// If this empty block were recorded, the single undo below would undo it and leave the
		// names at C and B.
		app.model.executeAtomic(() -> {
		}, "nothing");
		// One undo reverts the outer block together with the inner one.
		app.model.undo();
		assertEquals("CUSTOMERS", customers.toString());
		assertEquals("ORDERS", table(1).toString());
		assertFalse(manager().canUndo());
		app.model.redo();
		assertEquals("C", customers.toString());
		assertEquals("B", table(1).toString());
	}

	@Test
	void setUndoRedoManagerSwapsTheRecorderAndReturnsThePreviousOne() {
		AbstractUndoRedoManager<Object, String> first = manager();
		// A manager built with a null model is registered by hand as an engine listener before it
		// replaces the first one.
		ExampleUndoRedoManager second = new ExampleUndoRedoManager(null);
		app.model.addEngineListener(second);
		assertSame(first, app.viewer.setUndoRedoManager(second));
		table(0).setProperty(ExampleModel.NAME, "A");
		app.model.undo();
		assertEquals("CUSTOMERS", table(0).toString());
		// The assertions expect the previous manager to still hold an undoable step and the new
		// one to have none after the undo.
		assertTrue(first.canUndo());
		assertFalse(second.canUndo());
	}
}
