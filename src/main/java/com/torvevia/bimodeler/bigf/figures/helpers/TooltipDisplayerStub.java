/*
 * Shows a tooltip only when the hovered figure differs from the last one, so repeated hovers on
 * one figure do not reopen it; hideTooltip clears the static figure shared by all instances.
 */
package com.torvevia.bimodeler.bigf.figures.helpers;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;

public class TooltipDisplayerStub {

	public final static long DONT_CHANGE_DELAY=-1;    
	private static IFigure lastHoveredFigure=null;

	public void displayTooltip(IFigure hoverSource, String message, Point where, TooltipHelper tooltipHelper,long delay){
		if(lastHoveredFigure!=hoverSource){
			tooltipHelper.showToolTip(message, delay,where);
			lastHoveredFigure=hoverSource;
		}
	}

	public void hideTooltip(TooltipHelper tooltipHelper){
		tooltipHelper.hideToolTip();
		lastHoveredFigure=null;
	}
}
