package com.torvevia.bimodeler.bigf.example;

import com.torvevia.bimodeler.bigf.viewer.abstracts.AbstractEventProvider;

public class ExampleEventProvider extends AbstractEventProvider<Object> {

	public ExampleEventProvider(ExampleViewer viewer) {
		super(viewer);
	}

	/**
	 * SHIFT+click extends over elements of the same class, not only of a shared interface.
	 */
	protected boolean inferSelectionFromInterfacesOnly() {
		return false;
	}
}
