/*
 * Drags across the example diagram's background with DragTestBase and checks what the marquee
 * selects: a plain drag from (20,20) to (320,240) selects only the two tables it crosses, while
 * holding Shift also adds the first comment and both joins.
 */
package com.torvevia.bimodeler.bigf;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.KeyEvent;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.draw2d.geometry.Point;
import org.junit.jupiter.api.Test;

class MarqueeTest extends DragTestBase {

	@Test
	void draggingOnTheBackgroundSelectsTheTablesItCrossesAndWithShiftCommentsAndJoins() {
		drag(new Point(20, 20), new Point(320, 240), KeyEvent.VK_SHIFT);
		assertEquals(Set.of(table(0), table(1), app.model.getDiagram().getComments().get(0), app.model.getDiagram().getJoins().get(0), app.model.getDiagram().getJoins().get(1)),
				new HashSet<>(app.viewer.getSelection().toList()));

		drag(new Point(20, 20), new Point(320, 240));
		assertEquals(Set.of(table(0), table(1)), new HashSet<>(app.viewer.getSelection().toList()));
	}
}
