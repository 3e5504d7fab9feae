/*
 * Drives the example's print previewer through the app fixture and checks the page grid it lays
 * over the diagram. The guides are the PagePreviewRectangleFigure children of the root figure, and
 * pagesOf maps an element to the guides its figure overlaps. Tests cover the first page choice,
 * click and call-based selection, grid changes from ratio and orientation, hiding and reshowing,
 * and printing to a PDF whose page objects are counted.
 */
package com.torvevia.bimodeler.bigf.helpers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvevia.bimodeler.bigf.ExampleTestBase;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.draw2d.IFigure;
import org.eclipse.swt.SWT;
import org.eclipse.swt.printing.Printer;
import org.eclipse.swt.printing.PrinterData;
import org.junit.jupiter.api.Test;

class PrintPreviewTest extends ExampleTestBase {

	private List<IFigure> guides() {
		List<IFigure> guides = new ArrayList<>();
		// Guides keep the root figure's child order, which the tests take as page order:
		// guides.get(1) is page 2.
		for (Object child : app.viewer.getRootFigure().getChildren()) {
			if (child instanceof AbstractPrintPreviewer.PagePreviewRectangleFigure) {
				guides.add((IFigure) child);
			}
		}
		return guides;
	}

	/**
	 * The pages whose guides cross the element's figure.
	 */
	private List<Integer> pagesOf(Object element) {
		List<Integer> pages = new ArrayList<>();
		for (IFigure guide : guides()) {
			if (guide.getBounds().intersects(figure(element).getBounds())) {
				pages.add(((AbstractPrintPreviewer<?, ?>.PagePreviewRectangleFigure) guide).getIndex());
			}
		}
		return pages;
	}

	/**
	 * Listener events are appended as they fire, so the latest one is last.
	 */
	private List<String> heard = new ArrayList<>();

	private void listen() {
		app.previewer.addPrintPreviewListener(new IPrintPreviewListener() {
			public void printRatioChanged(int ratio) {
				heard.add("ratio " + ratio);
			}

			public void printPagesChanged(List<Integer> pageNumbers) {
				heard.add("pages " + pageNumbers);
			}

			public void paperOrientationChanged(boolean portrait) {
				heard.add("portrait " + portrait);
			}
		});
	}

	@Test
	void theFirstPreviewSelectsThePagesOfTheInvolvedElements() {
		app.viewer.setSelection(table(2), true);
		app.previewer.printPreview(true);
		flush();
		// At the starting ratio the grid has one page, so the table can only be on page 1.
		assertEquals(List.of(1), app.previewer.getSelectedPrintPages());
		app.previewer.setRatio(25);
		assertTrue(guides().size() > 2);
		// Changing the ratio rebuilds the grid and reselects exactly the pages that the table's
		// figure crosses.
		assertEquals(pagesOf(table(2)), app.previewer.getSelectedPrintPages());
		assertTrue(pagesOf(table(2)).size() < guides().size());
	}

	@Test
	void aClickSelectsOnePageAndCtrlClickAddsOrRemovesOne() {
		listen();
		app.previewer.printPreview(true);
		app.previewer.setRatio(25);
		flush();
		List<IFigure> guides = guides();
		click(at(guides.get(1)), 1, 0);
		assertEquals(List.of(2), app.previewer.getSelectedPrintPages());
		click(at(guides.get(2)), 1, SWT.CTRL);
		click(at(guides.get(1)), 1, SWT.CTRL);
		// A plain click replaces the choice with page 2; the ctrl-clicks then add page 3 and take
		// page 2 away, leaving [3].
		assertEquals(List.of(3), app.previewer.getSelectedPrintPages());
		assertEquals("pages [3]", heard.get(heard.size() - 1));
		assertTrue(heard.contains("ratio 25"));

		app.previewer.addRemovePage(1, true);
		app.previewer.addRemovePage(1, true);
		// From [3], the first call adds page 1 and the second leaves it, so adding a chosen page
		// keeps one copy and keeps the order of choosing.
		assertEquals(List.of(3, 1), app.previewer.getSelectedPrintPages());
		app.previewer.setSelectedPrintPages(List.of(2));
		assertEquals(List.of(2), app.previewer.getSelectedPrintPages());
	}

	@Test
	void ratioAndOrientationRebuildTheGridAndTellTheListeners() {
		listen();
		app.previewer.printPreview(true);
		flush();
		assertEquals(1, guides().size());
		app.previewer.setRatio(25);
		int portraitPages = guides().size();
		IFigure page = guides().get(0);
		assertTrue(page.getBounds().height > page.getBounds().width);
		app.previewer.setPortrait(false);
		page = guides().get(0);
		assertTrue(page.getBounds().width > page.getBounds().height);
		assertTrue(heard.containsAll(List.of("ratio 25", "portrait false")));
		app.previewer.setRatio(100);
		// At 100 percent the diagram fits on one page again.
		assertEquals(1, guides().size());
		assertTrue(portraitPages > 1);
	}

	@Test
	void hidingThePreviewRemovesTheGridAndKeepsThePageChoiceForTheNextOne() {
		app.previewer.printPreview(true);
		app.previewer.setRatio(25);
		app.previewer.setSelectedPrintPages(List.of(2, 3));
		app.previewer.printPreview(false);
		assertTrue(guides().isEmpty());
		assertTrue(app.previewer.getSelectedPrintPages().isEmpty());
		app.previewer.printPreview(true);
		flush();
		// While hidden the choice reads empty, yet the next preview brings back [2, 3].
		assertEquals(List.of(2, 3), app.previewer.getSelectedPrintPages());
	}

	/**
	 * Prints the pages to a file through the printer that the chooser hands the previewer.
	 */
	private int printedPages(List<Integer> pages, Consumer<PrinterData> chooser) throws IOException {
		File pdf = File.createTempFile("diagram", ".pdf");
		// Deleting the file leaves its length at 0 until printing writes it, which the wait loop
		// below relies on.
		pdf.delete();
		PrinterData data = null;
		for (PrinterData printer : Printer.getPrinterList()) {
			// The test needs a printer whose name contains File; the last such one in the list is
			// used.
			if (printer.name.contains("File")) {
				data = printer;
			}
		}
		data.printToFile = true;
		data.fileName = pdf.getAbsolutePath();
		chooser.accept(data);
		app.previewer.setSelectedPrintPages(pages);
		app.previewer.print();
		// the file is written once the event loop runs
		for (int i = 0; i < 40 && pdf.length() == 0; i++) {
			flush();
		}
		flush();
		assertTrue(pdf.length() > 0);
		// [^s] skips /Pages tree nodes so that only page objects count; ISO_8859_1 maps each byte
		// to one char, so binary streams decode without error.
		Matcher matcher = Pattern.compile("/Type\\s*/Page[^s]").matcher(new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1));
		int count = 0;
		while (matcher.find()) {
			count++;
		}
		pdf.delete();
		return count;
	}

	@Test
	void printWritesTheSelectedPagesToTheChosenPrinter() throws IOException {
		app.previewer.printPreview(true);
		app.previewer.setRatio(25);
		assertEquals(1, printedPages(List.of(1), app.previewer::setSelectedPrinter));
		// Pages 1 and 4 come out as two pages: only the chosen pages are printed, not those
		// between them.
		assertEquals(2, printedPages(List.of(1, 4), app.previewer::setSelectedPrinter));
		assertEquals(1, printedPages(List.of(2), app.previewer::updatePrinter));
		// Printing leaves the preview grid in place and shown.
		assertFalse(guides().isEmpty());
		assertTrue(guides().get(0).isVisible());
	}
}
