/*
 * Registers one drag-and-drop mapping, from a dragged table onto a comment. Its gesture stores the
 * comment and the dragged element in initialize and writes the comment text in commit. Only
 * selections made entirely of tables are offered to gestures.
 */
package com.torvevia.bimodeler.bigf.example;

import com.torvevia.bimodeler.bigf.helpers.SelectionHelper;
import com.torvevia.bimodeler.bigf.viewer.adapters.dnd.DropTargetAdapterEx;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.dnd.DND;

/**
 * A table dropped on a comment writes its name into the comment instead of moving.
 */
public class ExampleDropTargetAdapter extends DropTargetAdapterEx {

	public ExampleDropTargetAdapter(ExampleViewer viewer) {
		super(viewer);
	}

	protected DNDMappings createDNDMappings() {
		DNDMappings mappings = new DNDMappings();
		mappings.add(ExampleModel.Table.class, ExampleModel.Comment.class, false, new DropGesture() {
			private ExampleModel.Comment comment;
			private Object table;

			public int getDropFeedback() {
				return DND.DROP_COPY;
			}

			public DropGesture initialize(Object dropElement, IStructuredSelection draggedElements) {
				comment = (ExampleModel.Comment) dropElement;
				// When several tables are dragged, only the first one is named.
				table = draggedElements.getFirstElement();
				return this;
			}

			public void commit(Point where) {
				// Going through setProperty makes this edit notify listeners like any other
				// change.
				comment.setProperty(ExampleModel.TEXT, "Notes on " + table);
			}
		});
		return mappings;
	}

	protected boolean isDropGestureCandidate(IStructuredSelection draggedElements) {
		return SelectionHelper.isSelectionHomogeneous(draggedElements, ExampleModel.Table.class);
	}
}
