package com.torvevia.bimodeler.bigf;

import java.awt.AWTException;
import java.awt.Robot;
import java.awt.event.InputEvent;

import org.eclipse.draw2d.geometry.Point;

/**
 * Native drags need real pointer events: java.awt.Robot moves the pointer on the X display.
 */
public abstract class DragTestBase extends ExampleTestBase {
	private static Robot robot;

	protected Robot robot() {
		if (robot == null) {
			try {
				robot = new Robot();
			} catch (AWTException e) {
				throw new IllegalStateException(e);
			}
		}
		return robot;
	}

	protected void moveTo(Point canvasPoint) {
		org.eclipse.swt.graphics.Point p = app.viewer.getCanvas().toDisplay(canvasPoint.x, canvasPoint.y);
		robot().mouseMove(p.x, p.y);
		flush();
	}

	/**
	 * The point a fraction of the way from from to to.
	 */
	private static Point along(Point from, Point to, double fraction) {
		return new Point(from.x + (int) Math.round((to.x - from.x) * fraction), from.y + (int) Math.round((to.y - from.y) * fraction));
	}

	protected void drag(Point from, Point to, int... keys) {
		drag(from, to, null, keys);
	}

	/**
	 * Presses at from and moves a pixel a move for the first 15 pixels, as a hand starts, then on
	 * to to in 10 steps, runs midway halfway there, releases, with the held keys down throughout.
	 * The hand moves from its own thread, since SWT waits for a drag to start in a loop of its own.
	 */
	protected void drag(Point from, Point to, Runnable midway, int... keys) {
		moveTo(from);
		for (int key : keys) {
			robot().keyPress(key);
		}
		org.eclipse.swt.graphics.Point origin = app.viewer.getCanvas().toDisplay(0, 0);
		double length = from.getDistance(to);
		double start = Math.min(15, Math.floor(length));
		Thread hand = new Thread(() -> {
			robot().mousePress(InputEvent.BUTTON1_DOWN_MASK);
			for (int i = 1; i <= start; i++) {
				Point p = along(from, to, i / length);
				robot().mouseMove(origin.x + p.x, origin.y + p.y);
				robot().delay(30);
			}
		});
		hand.start();
		while (hand.isAlive()) {
			if (!display.readAndDispatch()) {
				robot().delay(1);
			}
		}
		for (int i = 1; i <= 10; i++) {
			moveTo(along(from, to, (start + (length - start) * i / 10) / length));
			if (i == 5 && midway != null) {
				midway.run();
			}
		}
		robot().mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		flush();
		for (int key : keys) {
			robot().keyRelease(key);
		}
		flush();
	}
}
