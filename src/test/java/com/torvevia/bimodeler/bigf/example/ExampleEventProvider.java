package com.torvevia.bimodeler.bigf.example;

import com.torvevia.bimodeler.bigf.figures.TableFigure;
import com.torvevia.bimodeler.bigf.figures.utilitary.navigation.KeyboardNavigationMappings;
import com.torvevia.bimodeler.bigf.viewer.abstracts.AbstractEventProvider;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;

public class ExampleEventProvider extends AbstractEventProvider<Object> {

	public ExampleEventProvider(ExampleViewer viewer) {
		super(viewer);
	}

	private ExampleModel.Element element(IFigure figure) {
		return (ExampleModel.Element) getViewer().getFigureProvider().getElement(figure);
	}

	/**
	 * SHIFT+click extends over elements of the same class, not only of a shared interface.
	 */
	protected boolean inferSelectionFromInterfacesOnly() {
		return false;
	}

	/**
	 * F2 steps the selected tables through their states.
	 */
	protected KeyboardNavigationMappings getNavigationMappings() {
		KeyboardNavigationMappings mappings = super.getNavigationMappings();
		mappings.addMulti(TableFigure.class, SWT.F2, SWT.NONE, KeyboardNavigationMappings.KeyboardNavigationBehavior.NONE, (figures, behavior) -> {
			getViewer().getModel().executeAtomic(() -> {
				for (IFigure figure : figures) {
					TableFigure.TableState state = ((TableFigure) figure).getState();
					element(figure).setProperty(ExampleModel.STATE, TableFigure.TableState.values()[(state.ordinal() + 1) % 3]);
				}
			}, "State");
			return true;
		});
		return mappings;
	}

	/**
	 * A table keeps its width only; a null delta gives it back its preferred size.
	 */
	protected void figureResized(IFigure figure, Dimension delta) {
		if (delta == null) {
			Rectangle bounds = (Rectangle) element(figure).get(ExampleModel.BOUNDS);
			element(figure).setProperty(ExampleModel.BOUNDS, new Rectangle(bounds.x, bounds.y, -1, -1));
		} else {
			figureResized(figure, figure.getBounds().getResized(delta));
		}
	}

	protected void figureResized(IFigure figure, Rectangle newBounds) {
		element(figure).setProperty(ExampleModel.BOUNDS, figure instanceof TableFigure ? new Rectangle(newBounds.x, newBounds.y, newBounds.width, -1) : newBounds.getCopy());
	}
}
