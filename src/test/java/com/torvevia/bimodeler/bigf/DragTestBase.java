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
	 * Presses at from, moves to to in steps, runs midway halfway there, releases, with the held
	 * keys down throughout.
	 */
	protected void drag(Point from, Point to, Runnable midway, int... keys) {
		moveTo(from);
		for (int key : keys) {
			robot().keyPress(key);
		}
		robot().mousePress(InputEvent.BUTTON1_DOWN_MASK);
		flush();
		for (int i = 1; i <= 10; i++) {
			moveTo(new Point(from.x + (to.x - from.x) * i / 10, from.y + (to.y - from.y) * i / 10));
			if (i == 5 && midway != null) {
				midway.run();
			}
		}
		moveTo(to);
		robot().mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		flush();
		for (int key : keys) {
			robot().keyRelease(key);
		}
		flush();
	}
}
