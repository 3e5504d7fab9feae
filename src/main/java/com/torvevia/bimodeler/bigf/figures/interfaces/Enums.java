package com.torvevia.bimodeler.bigf.figures.interfaces;

/**
 * <p><strong>Title :</strong>Various enumeration accessible throughout the whole Figures package</p>
 */
public interface Enums {
	
	/**
	 * Both enums declare CENTER, so refer to it through its enum type.
	 */
	enum HorizontalAlignment{
		LEFT,
		CENTER,
		RIGHT
	}
	
	enum VerticalAlignment{
		TOP,
		CENTER,
		BOTTOM
	}
}
