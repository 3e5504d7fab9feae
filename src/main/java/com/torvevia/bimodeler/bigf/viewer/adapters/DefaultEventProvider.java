/*
 * Adds nothing to the abstract event provider: its one constructor only passes the viewer up to
 * the inherited one.
 */
package com.torvevia.bimodeler.bigf.viewer.adapters;

import com.torvevia.bimodeler.bigf.viewer.abstracts.AbstractEventProvider;
import com.torvevia.bimodeler.bigf.viewer.abstracts.AbstractViewer;

public class DefaultEventProvider<T> extends AbstractEventProvider<T> {

	public DefaultEventProvider(AbstractViewer<T, ?> viewer) {
		super(viewer);
	}
}
