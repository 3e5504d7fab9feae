/*
 * Sets up the UI tests on one shared Display: a new ExampleApp before each test, with its shell
 * disposed after. The helpers pump the event loop until it is idle, count the canvas pixels under
 * a figure, list visible shells other than the example's, and look up figures and tables. They
 * also post synthetic mouse and key events straight to the canvas's listeners. Coordinates given
 * to the helpers are canvas coordinates, as at returns them.
 */
package com.torvevia.bimodeler.bigf;

import com.torvevia.bimodeler.bigf.example.ExampleApp;
import com.torvevia.bimodeler.bigf.example.ExampleModel;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * Opens the example's window before each test and closes it after.
 */
public abstract class ExampleTestBase {
	/**
	 * Static, so every test in the run shares the one Display and runs on the thread that created
	 * it.
	 */
	protected static final Display display = Display.getDefault();
	protected ExampleApp app;

	@BeforeEach
	void open() {
		app = new ExampleApp(display);
		flush();
	}

	@AfterEach
	void close() {
		app.shell.dispose();
		flush();
	}

	/**
	 * Runs the event loop until it is idle.
	 */
	protected void flush() {
		// Fifty rounds of dispatching until the queue is empty, each followed by a 5 ms sleep,
		// take at least 250 ms, which gives timers and async runnables time to fire.
		for (int i = 0; i < 50; i++) {
			while (display.readAndDispatch()) {
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Counts the pixels of the canvas, within the figure's bounds, that pass the test.
	 */
	protected int pixels(IFigure figure, Predicate<RGB> test) {
		// Pending paints are flushed first, so that the copied area shows the current state of the
		// figure.
		flush();
		Rectangle r = figure.getBounds().getCopy();
		// Figure bounds are relative to the figure's parent, and copyArea needs canvas
		// coordinates.
		figure.translateToAbsolute(r);
		GC gc = new GC(app.viewer.getCanvas());
		Image image = new Image(display, r.width, r.height);
		gc.copyArea(image, r.x, r.y);
		gc.dispose();
		ImageData data = image.getImageData();
		image.dispose();
		int count = 0;
		for (int x = 0; x < r.width; x++) {
			for (int y = 0; y < r.height; y++) {
				// The palette turns the raw pixel value into RGB, for direct and indexed image
				// data alike.
				if (test.test(data.palette.getRGB(data.getPixel(x, y)))) {
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * The visible shells other than the example's window: tooltips.
	 */
	protected List<Shell> popups() {
		List<Shell> shells = new ArrayList<>();
		for (Shell shell : display.getShells()) {
			// Any other visible shell counts, so a shell that a test opens itself would count as a
			// popup too.
			if (shell != app.shell && shell.isVisible()) {
				shells.add(shell);
			}
		}
		return shells;
	}

	protected IFigure figure(Object element) {
		return app.viewer.getFigureProvider().getFigureNoCreate(element);
	}

	protected ExampleModel.Table table(int index) {
		return app.model.getDiagram().getTables().get(index);
	}

	/**
	 * The centre of a figure, in canvas coordinates.
	 */
	protected Point at(IFigure figure) {
		Point p = figure.getBounds().getCenter();
		figure.translateToAbsolute(p);
		return p;
	}

	/**
	 * notifyListeners reaches only the canvas's own listeners, with no native event, so the
	 * event's x and y are canvas coordinates.
	 */
	protected void mouse(int type, Point p, int button, int stateMask) {
		Event event = new Event();
		event.x = p.x;
		event.y = p.y;
		event.button = button;
		event.stateMask = stateMask;
		app.viewer.getCanvas().notifyListeners(type, event);
	}

	protected void click(Point p, int button, int stateMask) {
		mouse(SWT.MouseDown, p, button, stateMask);
		mouse(SWT.MouseUp, p, button, stateMask);
		flush();
	}

	/**
	 * Presses and releases the key with the modifiers held, as the canvas receives them.
	 */
	protected void type(int keyCode, int... modifiers) {
		// Modifiers go down one at a time, each KeyDown carrying the modifiers already held. For
		// type('c', SWT.CTRL, SWT.SHIFT), CTRL goes down with state 0, SHIFT with CTRL, 'c' down
		// and up with CTRL | SHIFT, CTRL up with SHIFT, and SHIFT up with 0.
		int state = 0;
		for (int modifier : modifiers) {
			key(SWT.KeyDown, modifier, state);
			state |= modifier;
		}
		key(SWT.KeyDown, keyCode, state);
		key(SWT.KeyUp, keyCode, state);
		for (int modifier : modifiers) {
			state &= ~modifier;
			key(SWT.KeyUp, modifier, state);
		}
		flush();
	}

	protected void key(int type, int keyCode, int stateMask) {
		Event event = new Event();
		event.keyCode = keyCode;
		event.stateMask = stateMask;
		// Codes below 0x10000, such as letters, SWT.BS and SWT.ESC, double as the typed character.
		// Codes with SWT's key code bit, such as SWT.F3, get character 0.
		event.character = keyCode < 0x10000 ? (char) keyCode : 0;
		app.viewer.getCanvas().notifyListeners(type, event);
	}
}
