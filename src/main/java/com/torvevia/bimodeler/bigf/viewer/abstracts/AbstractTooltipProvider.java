/*
 * Declares a generic base whose subclasses supply the tooltip text for an element of type T.
 */
package com.torvevia.bimodeler.bigf.viewer.abstracts;

public abstract class AbstractTooltipProvider<T> {

	public abstract String getTooltipText(T element);
}
