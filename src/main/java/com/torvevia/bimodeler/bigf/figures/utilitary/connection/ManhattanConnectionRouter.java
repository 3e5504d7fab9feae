package com.torvevia.bimodeler.bigf.figures.utilitary.connection;

import org.eclipse.draw2d.AbstractRouter;
import org.eclipse.draw2d.Connection;

/**
 * Delegates routing to a shared Draw2D Manhattan router.
 * 
 */
public class ManhattanConnectionRouter extends AbstractRouter {
	
	/**
	 * One Draw2D router instance is shared by every instance of this class and by doRoute.
	 */
	private static org.eclipse.draw2d.ManhattanConnectionRouter singleton = new org.eclipse.draw2d.ManhattanConnectionRouter();

	public void route(Connection conn) {
		singleton.route(conn);
	}

	/**
	 * The shared router keeps the lines it reserved for each connection until told to drop them.
	 */
	public void invalidate(Connection conn) {
		singleton.invalidate(conn);
	}

	public void remove(Connection conn) {
		singleton.remove(conn);
	}

	/**
	 * Routes a connection without needing an instance of this router.
	 */
	public static void doRoute(Connection conn) {
		singleton.route(conn);
	}

}
