package com.torvevia.bimodeler.bigf.figures.helpers;

import com.torvevia.bimodeler.bigf.figures.interfaces.Enums;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.FigureUtilities;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * Helper to draw some general purpose texts and figures on graphics context
 *
 */
public class Draw2DHelper {

	private static final int[] LONGDASH = new int[] { 1, 3 };
	private static final int[] SHORTDASH = new int[] { 1, 1 };

	/**
	 * Draw text in graphics. Font given by gc.getFont().
	 * @param text text to draw
	 * @param rect rectangle into wich the text is drawn.
	 * @param horizontalAlignment HA Alignement of the text in the rect
	 * @param verticalAlignment VE Alignement of the text in rect
	 * @return the rect containing only the text
	 */
	public static Rectangle drawText(Graphics g, String text, Rectangle rect, Enums.HorizontalAlignment horizontalAlignment, Enums.VerticalAlignment verticalAlignment){
		// Truncates before measuring, so alignment uses the width of the text actually drawn.
		text = getEllipsisTruncatedText(g, text, rect.width);
		Dimension textSize = FigureUtilities.getTextExtents(text, g.getFont());
		int xText = 0, yText = 0;
		switch (horizontalAlignment) {
			case LEFT:
				xText = rect.x;
				break;
			case CENTER:
				// With rect.x=10, rect.width=100 and text 40 wide, xText=10+(100-40)/2=40. Text
				// wider than rect gives an x left of rect.x.
				xText = rect.x + (rect.width - textSize.width )/ 2;
				break;
			case RIGHT:
				xText = rect.x + rect.width - textSize.width;
				break;

		}
		switch (verticalAlignment) {
			case TOP:
				yText = rect.y;
				break;
			case CENTER:
				// With rect.y=0, height=20 and text 14 high, yText=3.
				yText = (rect.y + (rect.height - textSize.height )/ 2);
				break;
			case BOTTOM:
				yText = (rect.y + rect.height - textSize.height);
				break;

		}
		g.drawText(text, xText, yText);
		return new Rectangle(xText,  yText, textSize.width, textSize.height);
	}

	/**
	 * Tronque l'affichage d'un text en ajoutant des "..." lorsqu'il dépasse la largeur autorisée
	 * @param gc Contexte de drawing
	 * @param text Texte à afficher
	 * @param width Largeur maximum autorisée
	 * @return Le texte final tronqué
	 */
	public static String getEllipsisTruncatedText(Graphics gc, String text, int width) {
		// Text that already fits is returned unchanged, without "...".
		if (FigureUtilities.getTextWidth(text, gc.getFont()) <= width)
			return text;

		int ellipseWidth = FigureUtilities.getTextWidth("...", gc.getFont());
		int length = text.length();
		// Drops one trailing character per pass until text plus "..." fits. For example,
		// "Customers" is tried as "Customer", then "Custome", and so on. The loop stops at one
		// character.
		for (int end = length - 1; end > 0; end --) {
			text = text.substring(0, end);
			int textWidth = FigureUtilities.getTextWidth(text, gc.getFont());

			if(textWidth + ellipseWidth <= width)
				return text+"...";
		}

		// If nothing fits, the first character plus "..." is returned, which can be wider than
		// width.
		return text+"..."; // quand on n'arrive pas à tenir la taille, renvoyer quand même le minimum
	} 

	/**
	 * Draw text underlined with red dashed lines <br>
	 * Font given by gc.getFont().
	 * @param g
	 * @param text
	 * @param rect
	 * @param horizontalAlignment
	 * @param verticalAlignment
	 */
	public static void drawErrorText(Graphics g, String text, Rectangle rect, Enums.HorizontalAlignment horizontalAlignment, Enums.VerticalAlignment verticalAlignment){
		// The underline is placed from the bounds returned for the truncated text, not from rect.
		Rectangle textRect = drawText(g,text,rect,horizontalAlignment,verticalAlignment);
		// Saves color and dash so that popState gives the caller its own settings back.
		g.pushState();
		g.setForegroundColor(ColorConstants.red);        
		g.setLineDash(LONGDASH);
		// Three dashed lines one pixel apart: long dashes above and below, short dashes along the
		// text bottom.
		g.drawLine(textRect.getBottomLeft().getTranslated(2,-1),textRect.getBottomRight().getTranslated(0,-1));
		g.setLineDash(SHORTDASH);
		g.drawLine(textRect.getBottomLeft().getTranslated(1,0),textRect.getBottomRight());
		g.setLineDash(LONGDASH);
		g.drawLine(textRect.getBottomLeft().getTranslated(0,1),textRect.getBottomRight().getTranslated(0,1));       
		g.popState();
	}
}
