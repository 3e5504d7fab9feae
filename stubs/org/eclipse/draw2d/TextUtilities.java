// Stand-in for Draw2D's TextUtilities (Draw2D 3.4+), missing from the served Draw2D: hands on to FigureUtilities.
package org.eclipse.draw2d;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.swt.graphics.Font;

public class TextUtilities {
	public static final TextUtilities INSTANCE = new TextUtilities();

	public Dimension getTextExtents(String s, Font f) {
		return FigureUtilities.getTextExtents(s, f);
	}
}
