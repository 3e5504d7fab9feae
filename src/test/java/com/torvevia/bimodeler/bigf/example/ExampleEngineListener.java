package com.torvevia.bimodeler.bigf.example;

import com.torvevia.bimodeler.bigf.model.abstracts.AbstractModel;
import com.torvevia.bimodeler.bigf.viewer.interfaces.IEngineListener;

import java.util.List;

/**
 * Keeps the figures in step with the model: elements leaving or entering the diagram's lists are
 * unloaded or loaded, and a changed element's figure is updated.
 */
public class ExampleEngineListener implements IEngineListener<Object, String> {
	private final ExampleViewer viewer;

	public ExampleEngineListener(ExampleViewer viewer) {
		this.viewer = viewer;
	}

	public void modelChanged(AbstractModel<Object, String> model, int eventType, String property, Object element, Object oldValue, Object newValue) {
		if (element instanceof ExampleModel.Diagram) {
			List<?> before = (List<?>) oldValue;
			List<?> after = (List<?>) newValue;
			for (Object o : before) {
				if (!after.contains(o)) {
					viewer.unloadFromUI(o);
				}
			}
			for (Object o : after) {
				if (!before.contains(o)) {
					viewer.loadFromModel(o);
				}
			}
		} else if (viewer.getFigureProvider().getFigureNoCreate(element) != null) {
			viewer.updateFigure(element);
		}
	}
}
