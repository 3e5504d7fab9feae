/*
 * Builds tooltip text by element kind, and gives null for any other element.
 */
package com.torvevia.bimodeler.bigf.example;

import com.torvevia.bimodeler.bigf.viewer.abstracts.AbstractTooltipProvider;

public class ExampleTooltipProvider extends AbstractTooltipProvider<Object> {

	public String getTooltipText(Object element) {
		if (element instanceof ExampleModel.Table) {
			return "Table " + element;
		}
		if (element instanceof ExampleModel.Column) {
			// A column is qualified by its table's text, so column c of table t reads t.c.
			return ((ExampleModel.Column) element).getTable() + "." + element;
		}
		if (element instanceof ExampleModel.Join || element instanceof ExampleModel.Comment) {
			return element.toString();
		}
		return null;
	}
}
