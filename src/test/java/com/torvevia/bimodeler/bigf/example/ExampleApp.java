/*
 * Builds an 800 by 600 shell holding a canvas and an example viewer on the example model's
 * diagram. It attaches drag and drop and a print previewer, then adds a context menu whose entries
 * are refilled from current state on each contribution. main runs the SWT event loop until the
 * shell is disposed, then releases the previewer, the shared icons and the display, in that order.
 */
package com.torvevia.bimodeler.bigf.example;

import com.torvevia.bimodeler.bigf.Icons;
import com.torvevia.bimodeler.bigf.helpers.SharedContext;
import com.torvevia.bimodeler.bigf.viewer.abstracts.AbstractViewer;
import com.torvevia.bimodeler.bigf.viewer.abstracts.AbstractViewerCanvas;
import com.torvevia.bimodeler.bigf.viewer.adapters.dnd.DragSourceAdapterEx;
import com.torvevia.bimodeler.bigf.viewer.interfaces.IContextMenuListener;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.printing.PrintDialog;
import org.eclipse.swt.printing.PrinterData;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * The library's caller: a shell with a viewer on a small diagram.
 */
public class ExampleApp {
	/**
	 * Public so tests can drive the viewer and model directly.
	 */
	public final Shell shell;
	public final ExampleModel model;
	public final ExampleViewer viewer;
	public final ExamplePrintPreviewer previewer;
	/**
	 * Toggled by the preview menu entry; it selects that entry's label and enables the orientation
	 * and print entries.
	 */
	private boolean previewing;

	public ExampleApp(Display display) {
		shell = new Shell(display);
		shell.setText("Diagram example");
		shell.setLayout(new FillLayout());
		shell.setSize(800, 600);

		AbstractViewerCanvas<Object, String> canvas = new AbstractViewerCanvas<Object, String>(shell, SWT.NONE) {
		};
		viewer = new ExampleViewer(canvas, new SharedContext());
		model = new ExampleModel();
		viewer.setModel(model);
		// Zoom steps in percent, from 25 to 200.
		viewer.setAvailableScales(new int[] { 25, 50, 75, 100, 150, 200 });
		viewer.setInput(model.getDiagram());
		// the drag source first: the drop target listens to it
		new DragSourceAdapterEx<Object, String>(viewer);
		new ExampleDropTargetAdapter(viewer);
		previewer = new ExamplePrintPreviewer(viewer);
		viewer.addContextMenuListener(new IContextMenuListener() {
			public void contribute(MenuManager manager, IStructuredSelection selection) {
				// Labels and enabled states are read while the menu is built, so they reflect the
				// manager and the preview flag at that moment.
				addAction(manager, "Undo", model.getUndoRedoManager().canUndo(), model::undo);
				addAction(manager, "Redo", model.getUndoRedoManager().canRedo(), model::redo);
				// Delete is off in read-only mode and whenever the diagram itself is among the
				// selected elements.
				addAction(manager, "Delete", viewer.getMode() != AbstractViewer.READ_ONLY && !selection.toList().contains(model.getDiagram()),
						() -> model.removeElements(selection.toList()));
				manager.add(new Separator());
				addAction(manager, previewing ? "Hide print preview" : "Print preview", true, () -> {
					previewing = !previewing;
					previewer.printPreview(previewing);
				});
				addAction(manager, previewer.isPortrait() ? "Landscape" : "Portrait", previewing, () -> previewer.setPortrait(!previewer.isPortrait()));
				addAction(manager, "Print...", previewing, () -> {
					// open returns null when the dialog is cancelled, and then nothing is printed.
					PrinterData data = new PrintDialog(shell).open();
					if (data != null) {
						previewer.setSelectedPrinter(data);
						previewer.print();
					}
				});
			}
		});

		shell.open();
	}

	/**
	 * Wraps a Runnable in a JFace Action with the given label and enabled flag.
	 */
	private static void addAction(MenuManager manager, String text, boolean enabled, Runnable run) {
		Action action = new Action(text) {
			public void run() {
				run.run();
			}
		};
		action.setEnabled(enabled);
		manager.add(action);
	}

	public static void main(String[] args) {
		Display display = new Display();
		ExampleApp app = new ExampleApp(display);
		while (!app.shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		// Runs only after the shell is gone and before the display is disposed.
		app.previewer.cleanup();
		Icons.dispose();
		display.dispose();
	}
}
