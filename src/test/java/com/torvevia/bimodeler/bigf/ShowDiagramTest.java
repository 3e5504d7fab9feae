/*
 * Drives the shared example application's viewer and checks what reaches the canvas. It checks
 * that figures are sorted into named layers of the root figure and that column figures sit inside
 * their table figures. It checks that a join is routed between two tables, that F5 gives a new
 * root figure at an unchanged zoom, and that load and unload follow declared dependencies. The
 * last test builds its own shell and viewer, so its model and dependency rules stay apart from the
 * shared application.
 */
package com.torvevia.bimodeler.bigf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvevia.bimodeler.bigf.example.ExampleModel;
import com.torvevia.bimodeler.bigf.example.ExampleViewer;
import com.torvevia.bimodeler.bigf.figures.ColumnFigure;
import com.torvevia.bimodeler.bigf.figures.CommentFigure;
import com.torvevia.bimodeler.bigf.figures.JoinFigure;
import com.torvevia.bimodeler.bigf.figures.RootFigure;
import com.torvevia.bimodeler.bigf.figures.TableFigure;
import com.torvevia.bimodeler.bigf.helpers.SharedContext;
import com.torvevia.bimodeler.bigf.viewer.abstracts.AbstractViewerCanvas;

import java.util.List;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

class ShowDiagramTest extends ExampleTestBase {

	@Test
	void loadsEveryElementIntoItsLayerAndRoutesTheJoin() {
		RootFigure root = app.viewer.getRootFigure();
		assertSame(root.getViewport(), app.viewer.getCanvas().getContents());
		// The sample diagram holds CUSTOMERS, ORDERS and PRODUCTS, one comment and two joins, so
		// the counts are 3, 1 and 2.
		assertEquals(3, root.getLayer("TABLES_LAYER").getChildren().size());
		assertEquals(1, root.getLayer("COMMENTS_LAYER").getChildren().size());
		assertEquals(2, root.getLayer("CONNECTIONS_LAYER").getChildren().size());

		TableFigure customers = (TableFigure) figure(table(0));
		assertEquals("CUSTOMERS", customers.getName());
		// CUSTOMERS is created at (30, 30) with width and height -1, and its figure takes that
		// location.
		assertEquals(new Point(30, 30), customers.getBounds().getLocation());
		ColumnFigure id = (ColumnFigure) figure(table(0).getColumn("ID"));
		assertSame(customers, id.getParent());
		assertTrue(id.isVisible());
		assertTrue(customers.getBounds().contains(id.getBounds().getCenter()));
		assertTrue(figure(app.model.getDiagram().getComments().get(0)) instanceof CommentFigure);

		JoinFigure join = (JoinFigure) figure(app.model.getDiagram().getJoins().get(0));
		// The ID to CUSTOMER_ID join is a two-point line. CUSTOMERS starts at x 30 and ORDERS at x
		// 300, so the line leaves near the right edge of the first and ends near the left edge of
		// the second, with one pixel of slack either way.
		assertEquals(2, join.getPoints().size());
		assertTrue(join.getPoints().getFirstPoint().x >= customers.getBounds().right() - 1);
		assertTrue(join.getPoints().getLastPoint().x <= figure(table(1)).getBounds().x + 1);
	}

	@Test
	void clearsTheCanvasAndRebuildsOnF5AtTheSameZoom() {
		ExampleModel.Diagram diagram = app.model.getDiagram();
		app.viewer.setInput(null);
		flush();
		// With a null input the canvas holds no contents and the table no longer has a figure.
		assertNull(app.viewer.getCanvas().getContents());
		assertNull(figure(table(0)));

		app.viewer.setInput(diagram);
		app.viewer.setScale(1.5);
		RootFigure before = app.viewer.getRootFigure();
		// The assertions expect a key release of F5 to produce a new root figure that keeps the
		// 1.5 scale.
		key(SWT.KeyUp, SWT.F5, 0);
		flush();
		RootFigure after = app.viewer.getRootFigure();
		assertNotSame(before, after);
		assertSame(after.getViewport(), app.viewer.getCanvas().getContents());
		assertEquals(1.5, app.viewer.getScale());
		assertEquals(3, after.getLayer("TABLES_LAYER").getChildren().size());
	}

	@Test
	void aDependencyWithDependenciesOfItsOwnIsLoadedAndUnloadedToo() {
		Shell shell = new Shell(display);
		shell.setLayout(new FillLayout());
		ExampleModel model = new ExampleModel();
		// CUSTOMERS needs ORDERS, which needs PRODUCTS, and a fourth table needs CUSTOMERS
		ExampleViewer viewer = new ExampleViewer(new AbstractViewerCanvas<Object, String>(shell, SWT.NONE) {
		}, new SharedContext()) {
			protected List<Object> getLoadDependencies(Object element) {
				List<ExampleModel.Table> tables = model.getDiagram().getTables();
				int i = tables.indexOf(element);
				// Trace: index 0 depends on 1, 1 on 2, and 3 on 0. Columns, joins, comments and
				// the diagram give index -1 and so have no dependencies.
				return i == 0 || i == 1 ? List.of(tables.get(i + 1)) : i == 3 ? List.of(tables.get(0)) : List.of();
			}

			protected List<Object> getUnloadDependencies(Object element) {
				return getLoadDependencies(element);
			}
		};
		try {
			viewer.setModel(model);
			viewer.setInput(model.getDiagram());
			shell.open();
			flush();
			// INVOICES is appended as table index 3, so it depends on CUSTOMERS.
			model.addTable("INVOICES", new Point(600, 400));
			flush();
			assertTrue(viewer.getFigureProvider().isLoaded(model.getDiagram().getTables().get(3)));

			viewer.unloadFromUI(model.getDiagram().getTables().get(0));
			// Unloading CUSTOMERS is expected to reach PRODUCTS through ORDERS, two steps down the
			// chain.
			assertFalse(viewer.getFigureProvider().isLoaded(model.getDiagram().getTables().get(2)));
		} finally {
			// Disposing in finally frees the extra shell even when an assertion fails.
			shell.dispose();
		}
	}
}
