/*
 * Plugs into AbstractUndoRedoManager by turning each replayed step into a setProperty call on the
 * element.
 */
package com.torvevia.bimodeler.bigf.example;

import com.torvevia.bimodeler.bigf.model.abstracts.AbstractModel;
import com.torvevia.bimodeler.bigf.model.abstracts.AbstractUndoRedoManager;
import com.torvevia.bimodeler.bigf.model.abstracts.ModelBase;

/**
 * Sets the recorded value back on the element.
 */
public class ExampleUndoRedoManager extends AbstractUndoRedoManager<Object, String> {

	public ExampleUndoRedoManager(AbstractModel<Object, String> model) {
		super(model);
	}

	/**
	 * Both directions write value alone, and oldValue and undoing go unread; an element that is
	 * not a ModelBase fails the cast.
	 */
	@SuppressWarnings("unchecked")
	protected void applyValue(String property, Object element, Object value, Object oldValue, boolean undoing) {
		((ModelBase<String>) element).setProperty(property, value);
	}
}
