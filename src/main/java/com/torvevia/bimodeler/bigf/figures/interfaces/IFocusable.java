package com.torvevia.bimodeler.bigf.figures.interfaces;

import org.eclipse.draw2d.IFigure;

/**
 * <p><strong>Title :</strong>Defines a set of methods called to set and unset the focus
 * state of figures that need focus (Connections and Canvas tabs for instance).</p>
 */
public interface IFocusable 
	extends IFigure
{
	/**
	 * killFocus clears the state set here, and isFocused reports it.
	 */
	void setFocus();
	
	void killFocus();
	
	boolean isFocused();
}
