/*
 * Implements the engine listener with an empty modelChanged, so every change is ignored, whatever
 * its event type, property, element or values.
 */
package com.torvevia.bimodeler.bigf.viewer.adapters;

import com.torvevia.bimodeler.bigf.model.abstracts.AbstractModel;
import com.torvevia.bimodeler.bigf.viewer.interfaces.IEngineListener;

/**
 * Ignores every change.
 */
public class DefaultEngineListener<T, P> implements IEngineListener<T, P> {

	public void modelChanged(AbstractModel<T, P> model, int eventType, P property, T element, Object oldValue, Object newValue) {
	}
}
