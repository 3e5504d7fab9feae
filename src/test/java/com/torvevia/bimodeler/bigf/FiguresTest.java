/*
 * Checks figure behaviour on the live example diagram. It covers a table's error colouring,
 * footer, header image, font and border; which columns show in each table state and under search
 * filtering; and the join decorators for each cardinality and outer type. It also covers dashed
 * shortcuts and branched connectors, self joins and header joins with their routes, the fanning of
 * connections that share both anchors, comment text, wrapping and colours, and drawing-context
 * notifications. Painted results are measured with the base's pixel counter, and changes made
 * through model properties show on the figures directly.
 */
package com.torvevia.bimodeler.bigf;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvevia.bimodeler.bigf.example.ExampleModel;
import com.torvevia.bimodeler.bigf.figures.AutoJoinFigure;
import com.torvevia.bimodeler.bigf.figures.ColumnFigure;
import com.torvevia.bimodeler.bigf.figures.CommentFigure;
import com.torvevia.bimodeler.bigf.figures.JoinFigure;
import com.torvevia.bimodeler.bigf.figures.RichCommentFigure;
import com.torvevia.bimodeler.bigf.figures.TableFigure;
import com.torvevia.bimodeler.bigf.figures.TableJoinFigure;
import com.torvevia.bimodeler.bigf.figures.utilitary.IDecorable.JoinDecorators;
import com.torvevia.bimodeler.bigf.figures.utilitary.IDecorable.JoinDecorators.DecorationDescriptor;
import com.torvevia.bimodeler.bigf.figures.utilitary.border.DropShadowBorder;
import com.torvevia.bimodeler.bigf.figures.utilitary.connection.ManhattanConnectionRouter;
import com.torvevia.bimodeler.bigf.figures.utilitary.joins.ColumnAnchor;
import com.torvevia.bimodeler.bigf.helpers.Fonts;
import com.torvevia.bimodeler.bigf.helpers.SharedContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.draw2d.ChopboxAnchor;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.PolylineConnection;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.junit.jupiter.api.Test;

class FiguresTest extends ExampleTestBase {

	private TableFigure tableFigure(int index) {
		return (TableFigure) figure(table(index));
	}

	private JoinFigure joinFigure(int index) {
		return (JoinFigure) figure(app.model.getDiagram().getJoins().get(index));
	}

	/**
	 * replaceJoin with null as the join to replace adds a new one, and the helper takes it as the
	 * last in the list.
	 */
	private ExampleModel.Join addJoin(List<ExampleModel.Column> left, List<ExampleModel.Column> right) {
		app.model.replaceJoin(null, left, right);
		List<ExampleModel.Join> joins = app.model.getDiagram().getJoins();
		return joins.get(joins.size() - 1);
	}

	@Test
	void aTableShowsItsErrorFooterImagesFontsAndShadow() {
		TableFigure customers = tableFigure(0);
		assertTrue(customers.getBorder() instanceof DropShadowBorder);
		assertEquals("3 columns", customers.getFooterFigure().getText());
		// A red pixel is one whose red exceeds both green and blue by more than 80: the header has
		// none until the table carries an error.
		assertEquals(0, pixels(customers.getHeaderFigure(), rgb -> rgb.red > rgb.green + 80 && rgb.red > rgb.blue + 80));
		table(0).setProperty(ExampleModel.ERROR, "no such table");
		assertTrue(customers.isError());
		assertTrue(pixels(customers.getHeaderFigure(), rgb -> rgb.red > rgb.green + 80 && rgb.red > rgb.blue + 80) > 0);

		int height = customers.getBounds().height;
		// Hiding the footer must shrink the table's height.
		customers.setFooterVisible(false);
		assertTrue(customers.getBounds().height < height);
		int width = customers.getHeaderFigure().getPreferredSize().width;
		customers.setLeftImage(Icons.Misc.getFind(true));
		// The header's preferred width must grow by exactly 16 + 4 = 20 pixels with the left
		// image.
		assertEquals(width + 16 + 4, customers.getHeaderFigure().getPreferredSize().width);
		int headerHeight = customers.getHeaderFigure().getPreferredSize().height;
		customers.setHeaderFont(Fonts.getFont(Fonts.getFontName(), 20, SWT.BOLD));
		assertTrue(customers.getHeaderFigure().getPreferredSize().height > headerHeight);

		// After a LineBorder, setting the border to null brings back the drop shadow and not an
		// empty border.
		customers.setBorder(new org.eclipse.draw2d.LineBorder());
		customers.setBorder(null);
		assertTrue(customers.getBorder() instanceof DropShadowBorder);
	}

	@Test
	void statesAndFilteringDecideWhichColumnsShow() {
		TableFigure orders = tableFigure(1);
		ColumnFigure amount = (ColumnFigure) figure(table(1).getColumn("AMOUNT"));
		ColumnFigure customerId = (ColumnFigure) figure(table(1).getColumn("CUSTOMER_ID"));
		int height = orders.getBounds().height;
		// forceLayout makes the table's height reflect the filtered column before its bounds are
		// read.
		amount.addFiltering(ColumnFigure.FILTERING_SEARCH);
		orders.forceLayout();
		assertFalse(amount.isVisible());
		assertTrue(orders.getBounds().height < height);
		amount.removeFiltering(ColumnFigure.FILTERING_SEARCH);

		// JOINSONLY shows CUSTOMER_ID but not AMOUNT, COLLAPSED hides CUSTOMER_ID too, and
		// EXPANDED shows AMOUNT again.
		orders.setState(TableFigure.TableState.JOINSONLY);
		assertTrue(customerId.isVisible());
		assertFalse(amount.isVisible());
		orders.setState(TableFigure.TableState.COLLAPSED);
		assertFalse(customerId.isVisible());
		orders.setState(TableFigure.TableState.EXPANDED);
		assertTrue(amount.isVisible());
		orders.setOpacity(100);
		assertEquals(100, orders.getOpacity());
	}

	@Test
	void decoratorsFollowCardinalityAndOuterType() {
		JoinFigure join = joinFigure(0);
		join.setCardinality(JoinFigure.Cardinality.C1_N);
		join.setOuterType(JoinFigure.OuterType.OuterNone);
		assertDecorators(join, false, false, true, false);
		join.setCardinality(JoinFigure.Cardinality.CN_1);
		assertDecorators(join, true, false, false, false);
		join.setCardinality(JoinFigure.Cardinality.C1_1);
		join.setOuterType(JoinFigure.OuterType.OuterLeft);
		assertDecorators(join, false, true, false, false);
		join.setCardinality(JoinFigure.Cardinality.CN_N);
		join.setOuterType(JoinFigure.OuterType.OuterFull);
		assertDecorators(join, true, true, true, true);
		join.setCardinality(JoinFigure.Cardinality.CUnknown);
		join.setOuterType(JoinFigure.OuterType.OuterRight);
		assertDecorators(join, true, false, true, true);
	}

	/**
	 * The flags are source cardinality, source outer, target cardinality and target outer, each
	 * true when that decorator is not null.
	 */
	private void assertDecorators(JoinFigure join, boolean sourceCardinality, boolean sourceOuter, boolean targetCardinality, boolean targetOuter) {
		DecorationDescriptor source = JoinDecorators.getSourceDecorators(join, false);
		DecorationDescriptor target = JoinDecorators.getTargetDecorators(join, false);
		assertEquals(List.of(sourceCardinality, sourceOuter, targetCardinality, targetOuter),
				List.of(source.getCardinalityDecorator() != null, source.getOuterDecorator() != null, target.getCardinalityDecorator() != null,
						target.getOuterDecorator() != null));
	}

	@Test
	void joinsDrawShortcutsDashedAndComplexSidesWithBranchedConnectors() {
		ExampleModel.Join simple = app.model.getDiagram().getJoins().get(0);
		// The SHORTCUT property turns the join's line dashed.
		simple.setProperty(ExampleModel.SHORTCUT, true);
		assertEquals(Graphics.LINE_DASH, joinFigure(0).getLineStyle());
		simple.setProperty(ExampleModel.CARDINALITY, JoinFigure.Cardinality.CN_N);
		assertEquals(JoinFigure.Cardinality.CN_N, joinFigure(0).getCardinality());
		assertFalse(joinFigure(0).getSourceConnector().isComplex());

		// Two columns on each side make the connector complex at both ends, and flush lets the new
		// join's figure be created before it is looked up.
		addJoin(Arrays.asList(table(1).getColumn("ORDER_ID"), table(1).getColumn("AMOUNT")), Arrays.asList(table(2).getColumn("PRODUCT_ID"), table(2).getColumn("LABEL")));
		flush();
		JoinFigure complex = joinFigure(2);
		assertTrue(complex.getSourceConnector().isComplex());
		assertTrue(complex.getTargetConnector().isComplex());
		assertEquals(2, complex.getLeftColumns().size());
	}

	@Test
	void joinsWithinATableOrBetweenHeadersTakeTheirOwnFigures() {
		// A join between two columns of CUSTOMERS gets an AutoJoinFigure: a loop of more than two
		// points that stays within 10 pixels of either the table's right side or its left side, or
		// beyond them.
		addJoin(Arrays.asList(table(0).getColumn("ID")), Arrays.asList(table(0).getColumn("CITY")));
		flush();
		AutoJoinFigure auto = (AutoJoinFigure) joinFigure(2);
		PointList loop = auto.getPoints();
		assertTrue(loop.size() > 2);
		Rectangle customers = tableFigure(0).getBounds();
		assertTrue(loop.getBounds().x >= customers.right() - 10 || loop.getBounds().right() <= customers.x + 10);

		TableJoinFigure tables = (TableJoinFigure) joinFigure(1);
		assertTrue(tables.getConnectionRouter() instanceof ManhattanConnectionRouter);
		PointList route = tables.getPoints();
		assertTrue(route.size() > 2);
		// Consecutive points of the Manhattan route share an x or a y, so every segment is
		// horizontal or vertical.
		for (int i = 1; i < route.size(); i++) {
			assertTrue(route.getPoint(i).x == route.getPoint(i - 1).x || route.getPoint(i).y == route.getPoint(i - 1).y);
		}
		// Both calls must return the same anchor object.
		assertSame(tables.getTargetAnchor(), tables.getTargetAnchor());
		// A ColumnAnchor built with a null column gives (0, 0) whatever reference point it is
		// asked about.
		assertEquals(new Point(), ColumnAnchor.createAnchor(null, tables).getLocation(new Point(5, 5)));

		// deleted, its reserved lines go with it: brought back, it takes the same route
		int[] points = route.toIntArray();
		app.model.removeElements(List.<Object>of(app.model.getDiagram().getJoins().get(1)));
		flush();
		app.model.undo();
		flush();
		assertArrayEquals(points, joinFigure(1).getPoints().toIntArray());
	}

	@Test
	void connectionsSharingBothAnchorsAreFannedApartFromTheStraightRoute() {
		IFigure layer = app.viewer.getRootFigure().getLayer("CONNECTIONS_LAYER");
		// Both connections use the same two ChopboxAnchors and the viewer's router, so the router
		// sees them as duplicates.
		ChopboxAnchor source = new ChopboxAnchor(tableFigure(0)), target = new ChopboxAnchor(tableFigure(2));
		List<PolylineConnection> connections = new ArrayList<>();
		for (int i = 0; i < 2; i++) {
			PolylineConnection connection = new PolylineConnection();
			connection.setSourceAnchor(source);
			connection.setTargetAnchor(target);
			connection.setConnectionRouter(app.viewer.getConnectionRouter());
			layer.add(connection);
			connections.add(connection);
		}
		flush();
		PointList straight = connections.get(0).getPoints(), fanned = connections.get(1).getPoints();
		// The first connection stays straight with two points, and the second gets a third point.
		// That point moves its midpoint off the straight line while it keeps the same start on the
		// border of CUSTOMERS, within 1 pixel.
		assertEquals(2, straight.size());
		assertEquals(3, fanned.size());
		assertEquals(straight.getFirstPoint(), fanned.getFirstPoint());
		assertNotEquals(straight.getMidpoint(), fanned.getMidpoint());
		assertTrue(tableFigure(0).getBounds().getExpanded(1, 1).contains(straight.getFirstPoint()));
	}

	@Test
	void commentsTakeTheirTextAndBoundsAndRichOnesDropTheMarkupAndWrap() {
		ExampleModel.Comment note = app.model.getDiagram().getComments().get(0);
		RichCommentFigure rich = (RichCommentFigure) figure(note);
		List<String> words = new ArrayList<>();
		// Each child of the rich comment is one word label, with the markup dropped.
		for (Object child : rich.getChildren()) {
			words.add(((com.torvevia.bimodeler.bigf.figures.utilitary.TooltipFigure.CommentLabel) child).getText());
		}
		assertEquals(List.of("Orders", "of", "the", "customers"), words);

		// At 60 pixels wide the words wrap, so the last word sits lower than the first, while the
		// figure takes the bounds exactly as given.
		note.setProperty(ExampleModel.BOUNDS, new Rectangle(40, 220, 60, 120));
		flush();
		IFigure firstWord = (IFigure) rich.getChildren().get(0), lastWord = (IFigure) rich.getChildren().get(3);
		assertTrue(lastWord.getBounds().y > firstWord.getBounds().y);
		assertEquals(new Rectangle(40, 220, 60, 120), rich.getBounds());

		// getText returns the raw text with its markup and the two characters backslash and n, as
		// written in the Java literal.
		note.setProperty(ExampleModel.TEXT, "<u>Paid</u>\\nin full");
		assertEquals("<u>Paid</u>\\nin full", rich.getText());
		rich.setOpacity(80);
		assertEquals(80, rich.getOpacity());
	}

	@Test
	void aCommentDrawsItsOwnTextColourAndLeavesTheOneItInheritsAlone() {
		Color inherited = new Color(display, 0, 0, 255);
		// The blue foreground is set on the comments layer, while the new comment is added to the
		// root figure itself.
		app.viewer.getRootFigure().getLayer("COMMENTS_LAYER").setForegroundColor(inherited);
		CommentFigure plain = new CommentFigure("Plain words");
		plain.setSharedContext(app.viewer.getSharedContext());
		plain.setBounds(new Rectangle(450, 400, 140, 50));
		app.viewer.getRootFigure().add(plain);
		// A blue pixel is one whose blue exceeds both red and green by more than 80: there must be
		// none.
		assertEquals(0, pixels(plain, rgb -> rgb.blue > rgb.red + 80 && rgb.blue > rgb.green + 80));

		plain.setTextColor(new RGB(200, 0, 0));
		// Setting the comment's own colour leaves the layer's Color undisposed.
		assertFalse(inherited.isDisposed());
		assertTrue(pixels(plain, rgb -> rgb.red > rgb.green + 80 && rgb.red > rgb.blue + 80) > 0);
	}

	@Test
	void drawingContextChangesReachTheViewerWhichRepaintsWithThem() {
		List<SharedContext.DrawingContextDetail> heard = new ArrayList<>();
		SharedContext context = app.viewer.getSharedContext();
		// The listener records each detail that changes, in order.
		context.addDrawingContextChangeListener(heard::add);
		app.viewer.dimElements(List.of(table(1)));
		IFigure header = tableFigure(1).getHeaderFigure();
		// Dark pixels are those with every channel below 60, counted on the dimmed ORDERS header
		// while alpha is supported.
		int faint = pixels(header, rgb -> rgb.red < 60 && rgb.green < 60 && rgb.blue < 60);
		context.getDrawingContext().setSupportsAlpha(false);
		// The second call sets the same value again, and the expected list below holds ALPHA only
		// once.
		context.getDrawingContext().setSupportsAlpha(false);
		// With alpha support off, the dimmed header must paint more dark pixels, which shows that
		// the viewer repainted with the new context.
		assertTrue(pixels(header, rgb -> rgb.red < 60 && rgb.green < 60 && rgb.blue < 60) > faint);

		context.getDrawingContext().setSupportsPaintAntialiasing(false);
		context.getDrawingContext().setSupportsInterpolation(false);
		context.getDrawingContext().setColumnsJustification(SWT.RIGHT);
		// One notification per changed detail, in the order of the calls: ALPHA, ANTIALIAS,
		// INTERPOLATION, COLUMNJUSTIFICATION.
		assertEquals(List.of(SharedContext.DrawingContextDetail.ALPHA, SharedContext.DrawingContextDetail.ANTIALIAS,
				SharedContext.DrawingContextDetail.INTERPOLATION, SharedContext.DrawingContextDetail.COLUMNJUSTIFICATION), heard);
	}
}
