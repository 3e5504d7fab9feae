package com.torvevia.bimodeler.bigf.figures.interfaces;

/**
 * <p><strong>Title :</strong>Defines a set of methods for managing dimmed figures.
 * It successively represents the state in which a figure has been hidden to the user
 * so this latter can see certain other figures even if they are shown side by side.</p>
 */
public interface IHighlightable 
{
	public static final int HIGHLIGHTED_VALUE=255;
	public static final int DIMMED_VALUE=20;
	
	void highlight();
	/**
	 * The caller chooses the level; DIMMED_VALUE is the predefined level, lower than
	 * HIGHLIGHTED_VALUE.
	 */
	void dim(int dimValue);
	void reset();
	boolean isHighlighted();
}
