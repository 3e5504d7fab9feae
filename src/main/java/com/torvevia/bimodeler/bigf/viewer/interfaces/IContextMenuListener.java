package com.torvevia.bimodeler.bigf.viewer.interfaces;

import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * Simple listener that is triggered when the right click is done.
 * 
 */
public interface IContextMenuListener {

	/**
	 * @param contextManager
	 *            Context menu for which add element
	 * @param structuredSelection
	 *            currently selected element
	 */
	void contribute(MenuManager contextManager, IStructuredSelection structuredSelection);

}
