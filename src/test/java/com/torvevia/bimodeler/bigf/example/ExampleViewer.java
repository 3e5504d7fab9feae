/*
 * Wires the example diagram into AbstractViewer: the create methods supply its providers and
 * engine listener, and DiagramFigure is a root figure bound to this viewer. Connections are the
 * diagram's joins, each routed by the kind of figure drawn for it. Nudges move tables and comments
 * in one atomic model step, and a drawing-context change redraws once a root figure exists.
 */
package com.torvevia.bimodeler.bigf.example;

import com.torvevia.bimodeler.bigf.figures.RootFigure;
import com.torvevia.bimodeler.bigf.figures.TableJoinFigure;
import com.torvevia.bimodeler.bigf.figures.utilitary.connection.ManhattanConnectionRouter;
import com.torvevia.bimodeler.bigf.helpers.SharedContext;
import com.torvevia.bimodeler.bigf.viewer.abstracts.AbstractContentProvider;
import com.torvevia.bimodeler.bigf.viewer.abstracts.AbstractEventProvider;
import com.torvevia.bimodeler.bigf.viewer.abstracts.AbstractFigureProvider;
import com.torvevia.bimodeler.bigf.viewer.abstracts.AbstractTooltipProvider;
import com.torvevia.bimodeler.bigf.viewer.abstracts.AbstractViewer;
import com.torvevia.bimodeler.bigf.viewer.abstracts.AbstractViewerCanvas;
import com.torvevia.bimodeler.bigf.viewer.interfaces.IEngineListener;

import java.util.List;

import org.eclipse.draw2d.AbstractRouter;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;

public class ExampleViewer extends AbstractViewer<Object, String> {

	/**
	 * Inner, so that getViewer answers while RootFigure's constructor runs.
	 */
	public class DiagramFigure extends RootFigure {
		DiagramFigure() {
			// Reads the canvas and scale values from the enclosing viewer, so the viewer must
			// already hold its canvas when the figure is built.
			super(ExampleViewer.this.getCanvas(), ExampleViewer.this.getAvailableScaleValues());
		}

		@SuppressWarnings("unchecked")
		public <T, P> AbstractViewer<T, P> getViewer() {
			// The cast goes through a wildcard type because Java allows no direct cast between
			// differently parameterised types; it is unchecked.
			return (AbstractViewer<T, P>) (AbstractViewer<?, ?>) ExampleViewer.this;
		}
	}

	public ExampleViewer(AbstractViewerCanvas<Object, String> canvas, SharedContext sharedContext) {
		super(canvas, null, sharedContext);
	}

	protected AbstractEventProvider<Object> createEventProvider() {
		return new ExampleEventProvider(this);
	}

	protected AbstractFigureProvider<Object> createFigureProvider() {
		return new ExampleFigureProvider(this);
	}

	protected AbstractContentProvider<Object> createContentProvider() {
		return new ExampleContentProvider();
	}

	protected IEngineListener<Object, String> createEngineListener() {
		return new ExampleEngineListener(this);
	}

	protected AbstractTooltipProvider<Object> createTooltipProvider() {
		return new ExampleTooltipProvider();
	}

	protected void hookModel(Object element) {
	}

	protected void unhookModel(Object element) {
	}

	public List<ExampleModel.Join> getConnections() {
		return ((ExampleModel) getModel()).getDiagram().getJoins();
	}

	/**
	 * Joins that reach a table's header go round the tables.
	 */
	protected AbstractRouter getRouterForConnection(Object element) {
		// A figure not yet created fails the instanceof test and gets the viewer's default router,
		// as do other figure kinds; each TableJoinFigure gets a new ManhattanConnectionRouter.
		return getFigureProvider().getFigureNoCreate(element) instanceof TableJoinFigure ? new ManhattanConnectionRouter() : getConnectionRouter();
	}

	/**
	 * Moves tables and comments, as one undoable step.
	 */
	public void nudgeElements(List<Object> elements, Point nudge) {
		getModel().executeAtomic(() -> {
			for (Object element : elements) {
				if (element instanceof ExampleModel.Table || element instanceof ExampleModel.Comment) {
					ExampleModel.Element e = (ExampleModel.Element) element;
					// getTranslated builds a new rectangle, so the change goes through
					// setProperty: bounds (10, 20, 100, 50) nudged by (5, -3) become (15, 17, 100,
					// 50).
					e.setProperty(ExampleModel.BOUNDS, ((Rectangle) e.get(ExampleModel.BOUNDS)).getTranslated(nudge));
				}
			}
		}, "Nudge");
	}

	/**
	 * The root figure spans the print guides too: only the diagram's own figures bound it.
	 */
	protected boolean isBoundaryFigure(IFigure figure) {
		return !(figure instanceof RootFigure);
	}

	public void contextChanged(SharedContext.DrawingContextDetail detail) {
		// getRootFigureNoCreate keeps a context change from building the root figure just to
		// refresh it.
		if (getRootFigureNoCreate() != null) {
			refreshAll();
		}
	}
}
