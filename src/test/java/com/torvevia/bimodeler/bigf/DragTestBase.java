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
				robot().mouseMove(origin.x + from.x + (int) Math.round((to.x - from.x) * i / length), origin.y + from.y + (int) Math.round((to.y - from.y) * i / length));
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
			double f = (start + (length - start) * i / 10) / length;
			moveTo(new Point(from.x + (int) Math.round((to.x - from.x) * f), from.y + (int) Math.round((to.y - from.y) * f)));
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
