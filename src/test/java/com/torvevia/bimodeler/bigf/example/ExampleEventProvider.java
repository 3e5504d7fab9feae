package com.torvevia.bimodeler.bigf.example;

import com.torvevia.bimodeler.bigf.viewer.abstracts.AbstractEventProvider;

public class ExampleEventProvider extends AbstractEventProvider<Object> {

	public ExampleEventProvider(ExampleViewer viewer) {
		super(viewer);
	}
}
