package com.torvevia.bimodeler.bigf.viewer.interfaces;

import com.torvevia.bimodeler.bigf.model.abstracts.AbstractModel;

/**
 * This interface is called each time an operation is done in the bi engine.
 * 
 * @param <T>
 *            see {@link AbstractModel}
 * @param <P>
 *            see {@link AbstractModel}
 */
public interface IEngineListener<T, P> {

	/**
	 * This interface is used to be notified each time a modification is done
	 * in the tree.
	 * 
	 * @param model
	 *            Which model is updated
	 * @param eventType
	 *            Which event is triggered
	 * @param property
	 *            Which property is updated
	 * @param element
	 *            On which element the change is applied
	 * @param oldValue
	 *            Which was the old value
	 * @param newValue
	 *            What is the new value
	 */
	void modelChanged(final AbstractModel<T, P> model, final int eventType, final P property, final T element, final Object oldValue, final Object newValue);
}
