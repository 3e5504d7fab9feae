package com.torvevia.bimodeler.bigf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvevia.bimodeler.bigf.example.ExampleModel;
import com.torvevia.bimodeler.bigf.figures.ColumnFigure;
import com.torvevia.bimodeler.bigf.figures.CommentFigure;
import com.torvevia.bimodeler.bigf.figures.JoinFigure;
import com.torvevia.bimodeler.bigf.figures.RootFigure;
import com.torvevia.bimodeler.bigf.figures.TableFigure;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.swt.SWT;
import org.junit.jupiter.api.Test;

class ShowDiagramTest extends ExampleTestBase {

	@Test
	void loadsEveryElementIntoItsLayerAndRoutesTheJoin() {
		RootFigure root = app.viewer.getRootFigure();
		assertSame(root.getViewport(), app.viewer.getCanvas().getContents());
		assertEquals(3, root.getLayer("TABLES_LAYER").getChildren().size());
		assertEquals(1, root.getLayer("COMMENTS_LAYER").getChildren().size());
		assertEquals(2, root.getLayer("CONNECTIONS_LAYER").getChildren().size());

		TableFigure customers = (TableFigure) figure(table(0));
		assertEquals("CUSTOMERS", customers.getName());
		assertEquals(new Point(30, 30), customers.getBounds().getLocation());
		ColumnFigure id = (ColumnFigure) figure(table(0).getColumn("ID"));
		assertSame(customers, id.getParent());
		assertTrue(id.isVisible());
		assertTrue(customers.getBounds().contains(id.getBounds().getCenter()));
		assertTrue(figure(app.model.getDiagram().getComments().get(0)) instanceof CommentFigure);

		JoinFigure join = (JoinFigure) figure(app.model.getDiagram().getJoins().get(0));
		assertEquals(2, join.getPoints().size());
		assertTrue(join.getPoints().getFirstPoint().x >= customers.getBounds().right() - 1);
		assertTrue(join.getPoints().getLastPoint().x <= figure(table(1)).getBounds().x + 1);
	}

	@Test
	void clearsTheCanvasAndRebuildsOnF5AtTheSameZoom() {
		ExampleModel.Diagram diagram = app.model.getDiagram();
		app.viewer.setInput(null);
		flush();
		assertNull(app.viewer.getCanvas().getContents());
		assertNull(figure(table(0)));

		app.viewer.setInput(diagram);
		app.viewer.setScale(1.5);
		RootFigure before = app.viewer.getRootFigure();
		key(SWT.KeyUp, SWT.F5, 0);
		flush();
		RootFigure after = app.viewer.getRootFigure();
		assertNotSame(before, after);
		assertSame(after.getViewport(), app.viewer.getCanvas().getContents());
		assertEquals(1.5, app.viewer.getScale());
		assertEquals(3, after.getLayer("TABLES_LAYER").getChildren().size());
	}
}
