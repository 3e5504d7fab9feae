/*
 * Attaches a JFace context menu to the viewer's canvas and disposes the viewer's previous provider
 * before doing so. The menu empties itself each time it is about to show. It is then refilled by
 * onMenuAboutToShow and then by every registered listener, all from one selection: the one handed
 * to setSelection since the last mouse press, or else the viewer's own. dispose detaches the mouse
 * listener and the menu, and clears the canvas's menu only if it is still this provider's menu.
 */
package com.torvevia.bimodeler.bigf.viewer.adapters;

import com.torvevia.bimodeler.bigf.viewer.abstracts.AbstractViewer;
import com.torvevia.bimodeler.bigf.viewer.interfaces.IContextMenuListener;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.widgets.Menu;

/**
 * Gives the viewer's canvas a context menu, rebuilt each time it shows. It replaces the menu of the
 * viewer's previous provider.
 */
public class ContextMenuProvider {

	private AbstractViewer<?, ?> viewer;
	private MenuManager menuManager = new MenuManager();
	private Menu menu;
	private List<IContextMenuListener> listeners = new ArrayList<IContextMenuListener>();
	/**
	 * Null means the viewer's current selection is used when the menu shows.
	 */
	private IStructuredSelection selection = null;

	// The selection recorded for one click only: until the release hands it on, the viewer's
	// selection serves.
	private MouseAdapter mouseListener = new MouseAdapter() {
		public void mouseDown(MouseEvent e) {
			selection = null;
		}
	};

	public ContextMenuProvider(AbstractViewer<?, ?> viewer) {
		this.viewer = viewer;
		// The previous provider's menu and mouse listener are removed first, so the canvas never
		// keeps two of them.
		if (viewer.getContextMenuProvider() != null) {
			viewer.getContextMenuProvider().dispose();
		}
		// Without this, every showing would append the listeners' items again after the items of
		// the previous showing.
		menuManager.setRemoveAllWhenShown(true);
		menuManager.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				onMenuAboutToShow(menuManager);
				IStructuredSelection current = selection != null ? selection : ContextMenuProvider.this.viewer.getSelection();
				// Listeners are iterated over a copy, so one that adds or removes listeners while
				// contributing does not break the loop.
				for (IContextMenuListener listener : new ArrayList<IContextMenuListener>(listeners)) {
					listener.contribute(menuManager, current);
				}
			}
		});
		menu = menuManager.createContextMenu(viewer.getCanvas());
		viewer.getCanvas().setMenu(menu);
		viewer.getCanvas().addMouseListener(mouseListener);
	}

	protected void onMenuAboutToShow(MenuManager manager) {
	}

	public void addContextMenuListener(IContextMenuListener listener) {
		// A listener added twice is kept once, so it contributes once per showing.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeContextMenuListener(IContextMenuListener listener) {
		listeners.remove(listener);
	}

	public void setSelection(IStructuredSelection selection) {
		this.selection = selection;
	}

	public void dispose() {
		if (!viewer.getCanvas().isDisposed()) {
			viewer.getCanvas().removeMouseListener(mouseListener);
			// Another provider may have set its own menu since, and only this provider's menu is
			// cleared.
			if (viewer.getCanvas().getMenu() == menu) {
				viewer.getCanvas().setMenu(null);
			}
		}
		menuManager.dispose();
	}
}
