package com.torvevia.bimodeler.bigf.example;

import com.torvevia.bimodeler.bigf.figures.HeaderFigure;
import com.torvevia.bimodeler.bigf.figures.JoinFigure;
import com.torvevia.bimodeler.bigf.figures.TableFigure;
import com.torvevia.bimodeler.bigf.figures.interfaces.IResizable;
import com.torvevia.bimodeler.bigf.figures.utilitary.navigation.KeyboardNavigationMappings;
import com.torvevia.bimodeler.bigf.figures.utilitary.selection.AbstractSelectionFigure;
import com.torvevia.bimodeler.bigf.viewer.abstracts.AbstractEventProvider;

import java.util.Arrays;
import java.util.List;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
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

	/**
	 * Moves dragged tables and comments, applies a selection outline's resize, adds a join from a
	 * column dropped on a column of another table, and moves the dragged end of a join.
	 */
	public void internalDrop(List<?> data, IFigure target, Point clientLocation) {
		ExampleModel model = (ExampleModel) getViewer().getModel();
		Dimension delta = getViewer().getDropTargetAdapter().getDragDropDelta();
		Object targetElement = getViewer().getFigureProvider().getElement(target);
		model.executeAtomic(() -> {
			for (Object o : data) {
				if (o instanceof AbstractSelectionFigure) {
					AbstractSelectionFigure outline = (AbstractSelectionFigure) o;
					((IResizable) outline.getSource()).resize(outline.getResizedBounds(delta));
				} else if (o instanceof ExampleModel.Table || o instanceof ExampleModel.Comment) {
					ExampleModel.Element e = (ExampleModel.Element) o;
					e.setProperty(ExampleModel.BOUNDS, ((Rectangle) e.get(ExampleModel.BOUNDS)).getTranslated(delta.width, delta.height));
				} else if (o instanceof ExampleModel.Column && targetElement instanceof ExampleModel.Column
						&& ((ExampleModel.Column) o).getTable() != ((ExampleModel.Column) targetElement).getTable()) {
					model.replaceJoin(null, Arrays.asList((ExampleModel.Column) o), Arrays.asList((ExampleModel.Column) targetElement));
				} else if (o instanceof ExampleModel.Join && targetElement instanceof ExampleModel.Column) {
					IFigure kept = (IFigure) ((JoinFigure) getViewer().getFigureProvider().getFigureNoCreate(o)).getKeptColumn();
					Object keptElement = getViewer().getFigureProvider().getElement(kept instanceof HeaderFigure ? kept.getParent() : kept);
					// both sides tables: no column tells which end is kept
					if (keptElement != null) {
						model.replaceJoin((ExampleModel.Join) o, Arrays.asList((ExampleModel.Element) keptElement), Arrays.asList((ExampleModel.Column) targetElement));
					}
				}
			}
		}, "Drop");
	}

	/**
	 * Names dropped from another control become new tables where they land.
	 */
	public void externalDrop(List<?> data, IFigure target, Point clientLocation) {
		Point where = getViewer().getRootFigure().getAbsolutePoint(clientLocation);
		for (Object o : data) {
			if (o instanceof String) {
				((ExampleModel) getViewer().getModel()).addTable((String) o, where);
			}
		}
	}

	protected void figureResized(IFigure figure, Rectangle newBounds) {
		element(figure).setProperty(ExampleModel.BOUNDS, figure instanceof TableFigure ? new Rectangle(newBounds.x, newBounds.y, newBounds.width, -1) : newBounds.getCopy());
	}
}
