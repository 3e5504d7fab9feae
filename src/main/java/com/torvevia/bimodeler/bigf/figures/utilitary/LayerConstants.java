/*
 * String keys naming the diagram's drag, table, connection, comment, selection and feedback
 * layers; DRAG_LAYER is static like the rest, as every interface field is.
 */
package com.torvevia.bimodeler.bigf.figures.utilitary;

public interface LayerConstants {
	public final String DRAG_LAYER = "DRAG_LAYER";
	
	public static final String TABLES_LAYER = "TABLES_LAYER";
	
	public static final String CONNECTION_LAYER = "CONNECTIONS_LAYER";
	
	public static final String COMMENTS_LAYER = "COMMENTS_LAYER";
	
	public static final String SELECTION_LAYER = "SELECTION_LAYER";

	public static final String FEEDBACK_LAYER = "FEEDBACK_LAYER";

}
