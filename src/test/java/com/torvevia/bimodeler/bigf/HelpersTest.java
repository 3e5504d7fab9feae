/*
 * Exercises the helper utilities against the example diagram that ExampleTestBase provides: the
 * font cache and its descriptor parsing, the icon pool, selection filtering, text drawing, figure
 * lookups, figure cloning and the rich tooltip. The tests read fixtures such as app, table(n) and
 * figure(model) from the base class, so they depend on the viewer it builds already holding the
 * laid-out example tables, columns, comments and joins. The drawing test paints into its own
 * off-screen Image through a GC and SWTGraphics, and disposes both before reading the pixels back.
 */
package com.torvevia.bimodeler.bigf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvevia.bimodeler.bigf.figures.ColumnFigure;
import com.torvevia.bimodeler.bigf.figures.JoinFigure;
import com.torvevia.bimodeler.bigf.figures.TableFigure;
import com.torvevia.bimodeler.bigf.figures.helpers.Draw2DHelper;
import com.torvevia.bimodeler.bigf.figures.helpers.FiguresHelper;
import com.torvevia.bimodeler.bigf.figures.helpers.TooltipHelper;
import com.torvevia.bimodeler.bigf.figures.interfaces.Enums;
import com.torvevia.bimodeler.bigf.figures.utilitary.TooltipFigure;
import com.torvevia.bimodeler.bigf.helpers.Fonts;
import com.torvevia.bimodeler.bigf.helpers.SelectionHelper;
import com.torvevia.bimodeler.bigf.helpers.StructuredSelectionEx;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.List;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.SWTGraphics;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.junit.jupiter.api.Test;

class HelpersTest extends ExampleTestBase {

	@Test
	void fontsAreCachedByFaceSizeAndStyleAndReadFromDescriptors() {
		// SWT.BOLD has the value 1, so the descriptor on the next line names the same face, size
		// and style; spaces after its semicolons still lead to the one cached instance.
		Font bold = Fonts.getFont(Fonts.getFontName(), 12, SWT.BOLD);
		assertSame(bold, Fonts.getFont(Fonts.getFontName(), 12, SWT.BOLD));
		assertSame(bold, Fonts.getFontFromDescriptor(Fonts.getFontName() + "; 12; 1"));
		// A descriptor with only a face and a size falls back to SWT.NORMAL for the style.
		assertEquals(SWT.NORMAL, Fonts.getFontFromDescriptor(Fonts.getFontName() + ";9").getFontData()[0].getStyle());
		// A descriptor with no size, or with a size that is not a number such as "big", yields the
		// default font instead of failing.
		assertSame(Fonts.getDefaultFont(), Fonts.getFontFromDescriptor("Sans"));
		assertSame(Fonts.getDefaultFont(), Fonts.getFontFromDescriptor("Sans;big"));
	}

	@Test
	void pooledIconsAreSharedUntilDisposedAndOthersBelongToTheCaller() {
		// Passing true asks for the pooled image, and every such call returns the same
		// 16-pixel-wide object.
		Image pooled = Icons.Misc.getClear(true);
		assertSame(pooled, Icons.Misc.getClear(true));
		assertEquals(16, pooled.getBounds().width);
		// Passing false gives a fresh image that the caller owns, which is why the test disposes
		// it itself.
		Image own = Icons.Misc.getClear(false);
		assertNotSame(pooled, own);
		own.dispose();
		// Icons.dispose releases the whole pool, so the earlier pooled image is disposed and the
		// next pooled request builds a new one.
		Icons.dispose();
		assertTrue(pooled.isDisposed());
		Image again = Icons.Misc.getClear(true);
		assertFalse(again.isDisposed());
		assertNotSame(pooled, again);
	}

	@Test
	void selectionHelpersPickTypedAndHomogeneousSelections() {
		// The selection holds a table, a nested list of a table and a string, and a column;
		// getSelectedObjects looks inside the nested list and keeps only the table-class
		// instances, in order.
		StructuredSelection mixed = new StructuredSelection(new Object[] { table(0), List.of(table(1), "x"), table(0).getColumn("ID") });
		assertEquals(List.of(table(0), table(1)), SelectionHelper.getSelectedObjects(mixed, table(0).getClass()));
		// On this mixed selection getSelectedObject gives null, while a selection of one table
		// (next line) gives that table.
		assertNull(SelectionHelper.getSelectedObject(mixed, table(0).getClass()));
		assertSame(table(2), SelectionHelper.getSelectedObject(new StructuredSelection(table(2)), table(2).getClass()));
		// Two tables count as homogeneous, but a table with one of its columns does not.
		assertTrue(SelectionHelper.isSelectionHomogeneous(new StructuredSelection(List.of(table(0), table(1)))));
		assertFalse(SelectionHelper.isSelectionHomogeneous(new StructuredSelection(List.of(table(0), table(0).getColumn("ID")))));

		// A String and an Integer share Serializable, so it appears among their common interfaces.
		assertTrue(new StructuredSelectionEx(List.of("a", 1), true).getCommonInterfaces().contains(Serializable.class));
		// The boolean flag changes the result: with true two tables are not reported homogeneous,
		// yet with false their own class is the first common type listed.
		assertFalse(new StructuredSelectionEx(List.of(table(0), table(1)), true).isHomogeneous());
		assertEquals(table(0).getClass(), new StructuredSelectionEx(List.of(table(0), table(1)), false).getCommonInterfaces().get(0));
		// An empty list is never reported homogeneous.
		assertFalse(new StructuredSelectionEx(List.of(), false).isHomogeneous());
	}

	@Test
	void textIsAlignedTruncatedWithAnEllipsisAndErrorsUnderlinedInRed() {
		Image image = new Image(display, 200, 40);
		GC gc = new GC(image);
		SWTGraphics g = new SWTGraphics(gc);
		g.setFont(Fonts.getDefaultFont());
		String text = "CUSTOMER_ORDERS";
		// At exactly the text's own width nothing is cut.
		int width = org.eclipse.draw2d.FigureUtilities.getTextWidth(text, g.getFont());
		assertEquals(text, Draw2DHelper.getEllipsisTruncatedText(g, text, width));
		// At half the width the result is a prefix of the text followed by "..." and still fits in
		// that half width.
		String cut = Draw2DHelper.getEllipsisTruncatedText(g, text, width / 2);
		assertTrue(cut.endsWith("...") && text.startsWith(cut.substring(0, cut.length() - 3)));
		assertTrue(org.eclipse.draw2d.FigureUtilities.getTextWidth(cut, g.getFont()) <= width / 2);
		// Even with one pixel the first character is kept ahead of the ellipsis.
		assertEquals("C...", Draw2DHelper.getEllipsisTruncatedText(g, text, 1));

		Rectangle area = new Rectangle(0, 0, 200, 40);
		// RIGHT and BOTTOM place the returned bounds so that their bottom-right corner matches the
		// 200 by 40 area's corner.
		Rectangle right = Draw2DHelper.drawText(g, "ID", area, Enums.HorizontalAlignment.RIGHT, Enums.VerticalAlignment.BOTTOM);
		assertEquals(new Point(200, 40), right.getBottomRight());
		Rectangle centre = Draw2DHelper.drawText(g, "ID", area, Enums.HorizontalAlignment.CENTER, Enums.VerticalAlignment.TOP);
		// A one-pixel tolerance allows for rounding when the text width is odd.
		assertEquals(100, centre.getCenter().x, 1);
		assertEquals(0, centre.y);

		// The white fill gives a background against which reddish pixels from the error underline
		// can be counted.
		g.setBackgroundColor(org.eclipse.draw2d.ColorConstants.white);
		g.fillRectangle(area);
		Draw2DHelper.drawErrorText(g, "ID", area, Enums.HorizontalAlignment.LEFT, Enums.VerticalAlignment.CENTER);
		g.dispose();
		gc.dispose();
		ImageData data = image.getImageData();
		image.dispose();
		// A pixel counts as red when its red channel exceeds green by more than 80, so only the
		// red underline, not black text or white background, adds to the count.
		int red = 0;
		for (int x = 0; x < 200; x++) {
			for (int y = 0; y < 40; y++) {
				// The palette lookup turns each pixel value into RGB, whatever the image's depth.
				org.eclipse.swt.graphics.RGB rgb = data.palette.getRGB(data.getPixel(x, y));
				if (rgb.red > rgb.green + 80) {
					red++;
				}
			}
		}
		assertTrue(red > 0);
	}

	@Test
	void figuresHelperFindsTheRootAndMapsPointsToTheDisplay() {
		IFigure id = figure(table(0).getColumn("ID"));
		// A figure shown in the viewer resolves to the viewer's root figure, while a new
		// ColumnFigure never added anywhere has no root and is not selected.
		assertSame(app.viewer.getRootFigure(), FiguresHelper.getRootFigure(id));
		assertNull(FiguresHelper.getRootFigure(new ColumnFigure("LOOSE")));
		assertFalse(FiguresHelper.isSelected(new ColumnFigure("LOOSE")));
		// inside the canvas's one-pixel border
		org.eclipse.swt.graphics.Point canvas = app.viewer.getCanvas().toDisplay(6, 6);
		// The expected point comes from SWT's Control.toDisplay, so the check does not depend on
		// where the window sits on screen.
		assertEquals(new Point(canvas.x, canvas.y), FiguresHelper.getAbsolute(id, new Point(5, 5)));
	}

	@Test
	void clonesCopyTablesWithTheirColumnsAndJoinsWithTheirAttributes() {
		TableFigure customers = (TableFigure) figure(table(0));
		// The state is changed first so that the clone can be shown to carry it over.
		customers.setState(TableFigure.TableState.JOINSONLY);
		Hashtable<IFigure, IFigure> clones = new Hashtable<>();
		// The map receives each original figure paired with its copy.
		TableFigure copy = (TableFigure) customers.clone(app.viewer.getRootFigure(), clones);
		assertEquals("CUSTOMERS", copy.getName());
		assertEquals(TableFigure.TableState.JOINSONLY, copy.getState());
		// The copy is placed 10 pixels below the bottom of the original.
		assertEquals(customers.getBounds().bottom() + 10, copy.getBounds().y);
		// Four entries means the table plus its three columns ID, NAME and CITY.
		assertEquals(4, clones.size());
		assertEquals("NAME", ((ColumnFigure) clones.get(figure(table(0).getColumn("NAME")))).getText());

		JoinFigure join = (JoinFigure) figure(app.model.getDiagram().getJoins().get(0));
		join.setShortcut(true);
		// The join is cloned with a null parent and the same map; it keeps the shortcut flag and
		// cardinality, but its left column list comes back empty.
		JoinFigure joinCopy = (JoinFigure) join.clone(null, clones);
		assertTrue(joinCopy.isShortcut());
		assertEquals(join.getCardinality(), joinCopy.getCardinality());
		assertTrue(joinCopy.getLeftColumns().isEmpty());
	}

	@Test
	void theRichTooltipShowsACaptionOverItsLabelText() {
		TooltipHelper helper = new TooltipHelper(app.viewer.getCanvas());
		// A null or empty description shows no popup at all.
		helper.showToolTip("CUSTOMERS", TooltipHelper.FOREVER_DELAY, (String) null, new Point(10, 10));
		helper.showToolTip("CUSTOMERS", TooltipHelper.FOREVER_DELAY, "", new Point(10, 10));
		assertTrue(popups().isEmpty());
		helper.showToolTip("CUSTOMERS", TooltipHelper.FOREVER_DELAY, "Our <b>best</b> customers", new Point(10, 10));
		// flush lets the display process pending work so that the popup is actually open before it
		// is counted.
		flush();
		assertEquals(1, popups().size());
		helper.hideToolTip();
		flush();
		assertTrue(popups().isEmpty());
		helper.dispose();

		// a styled word's font is shared, not made anew for each word of each text
		TooltipFigure tip = new TooltipFigure();
		tip.setFont(Fonts.getDefaultFont());
		tip.setText("Our <b>best</b> customers");
		// Child 1 is the figure for the bolded word "best".
		Font bold = ((IFigure) tip.getChildren().get(1)).getFont();
		tip.setText("Our <b>best</b> customers");
		assertSame(bold, ((IFigure) tip.getChildren().get(1)).getFont());
	}
}
