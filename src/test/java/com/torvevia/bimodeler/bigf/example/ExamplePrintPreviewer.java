/*
 * Decides what a print preview covers and holds the page settings that AbstractPrintPreviewer
 * works from. The involved elements are read from the viewer's selection on each call, or else the
 * diagram's tables and comments are used. Orientation is kept in a field, and changes to
 * orientation and ratio reach listeners through the base class's fire methods.
 */
package com.torvevia.bimodeler.bigf.example;

import com.torvevia.bimodeler.bigf.helpers.AbstractPrintPreviewer;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.printing.Printer;
import org.eclipse.swt.printing.PrinterData;

/**
 * Prints the selected tables and comments, or the whole diagram when none is selected. The page
 * layout is remembered between previews.
 */
public class ExamplePrintPreviewer extends AbstractPrintPreviewer<Object, String> {
	private final ExampleViewer viewer;
	private boolean portrait = true;

	public ExamplePrintPreviewer(ExampleViewer viewer) {
		super(viewer);
		this.viewer = viewer;
		// Falls back to the first listed printer when there is no default; with no printers at
		// all, none is set.
		PrinterData data = Printer.getDefaultPrinterData();
		PrinterData[] printers = Printer.getPrinterList();
		if (data == null && printers.length > 0) {
			data = printers[0];
		}
		if (data != null) {
			setSelectedPrinter(data);
		}
	}

	protected List<Object> getInitiallyInvolvedElements() {
		List<Object> elements = new ArrayList<>(viewer.getSelection().toList());
		// Dropping the input means a selection of only the diagram itself counts as empty and
		// prints everything.
		elements.remove(viewer.getInput());
		return elements.isEmpty() ? topLevel() : elements;
	}

	protected List<Object> getInvolvedElements() {
		return getInitiallyInvolvedElements();
	}

	private List<Object> topLevel() {
		List<Object> elements = new ArrayList<>(((ExampleModel) viewer.getModel()).getDiagram().getTables());
		elements.addAll(((ExampleModel) viewer.getModel()).getDiagram().getComments());
		return elements;
	}

	protected boolean isLayoutRemembered() {
		return true;
	}

	public boolean isPortrait() {
		return portrait;
	}

	public void setPortrait(boolean portrait) {
		this.portrait = portrait;
		firePaperOrientationChanged(portrait);
	}

	/**
	 * The share of a page's area given to the diagram, in percent.
	 */
	public void setRatio(int percent) {
		// The ratio is not kept here; it only goes out through firePrintRatioChanged.
		firePrintRatioChanged(percent);
	}
}
