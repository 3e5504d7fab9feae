/*
 * Answers the viewer's request for an element's children: a diagram gives a new array of its
 * tables, comments and joins, a table gives its columns, and anything else gives none.
 */
package com.torvevia.bimodeler.bigf.example;

import com.torvevia.bimodeler.bigf.viewer.abstracts.AbstractContentProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Tables, comments, then joins, so that a join's columns are loaded before it.
 */
public class ExampleContentProvider extends AbstractContentProvider<Object> {

	public Object[] getDisplayableChildren(Object element) {
		if (element instanceof ExampleModel.Diagram) {
			ExampleModel.Diagram diagram = (ExampleModel.Diagram) element;
			List<Object> children = new ArrayList<>(diagram.getTables());
			children.addAll(diagram.getComments());
			children.addAll(diagram.getJoins());
			return children.toArray();
		}
		if (element instanceof ExampleModel.Table) {
			return ((ExampleModel.Table) element).getColumns().toArray();
		}
		// Leaves get an empty array, never null.
		return new Object[0];
	}
}
