package com.torvevia.bimodeler.bigf.viewer.abstracts;

import com.torvevia.bimodeler.bigf.figures.ColumnFigure;
import com.torvevia.bimodeler.bigf.figures.CommentFigure;
import com.torvevia.bimodeler.bigf.figures.HeaderFigure;
import com.torvevia.bimodeler.bigf.figures.RootFigure;
import com.torvevia.bimodeler.bigf.figures.TableFigure;
import com.torvevia.bimodeler.bigf.figures.helpers.FiguresHelper;
import com.torvevia.bimodeler.bigf.figures.helpers.TooltipHelper;
import com.torvevia.bimodeler.bigf.figures.interfaces.IExtendedFigure;
import com.torvevia.bimodeler.bigf.figures.interfaces.IResizable;
import com.torvevia.bimodeler.bigf.figures.interfaces.ISearchable;
import com.torvevia.bimodeler.bigf.figures.utilitary.navigation.KeyboardNavigationManager;
import com.torvevia.bimodeler.bigf.figures.utilitary.navigation.KeyboardNavigationMappings;
import com.torvevia.bimodeler.bigf.figures.utilitary.search.SearchColumn;
import com.torvevia.bimodeler.bigf.helpers.StructuredSelectionEx;
import com.torvevia.bimodeler.bigf.viewer.adapters.ContextMenuProvider;
import com.torvevia.bimodeler.bigf.viewer.interfaces.IContextMenuListener;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.FigureListener;
import org.eclipse.draw2d.FocusEvent;
import org.eclipse.draw2d.FocusListener;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.MouseMotionListener;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.widgets.Display;

/**
 * An abstract event provider class that deals with events within a viewer. It holds several listeners
 * for the most common events, such as mouse and keyboard events. Events can be elements of the model
 * displayed within the viewer or drag and drop events (whithin the viewer or on some other component).
 *
 */
public abstract class AbstractEventProvider<T> implements RootFigure.IMarqueeSelectionListener {

	// listeners and relationships

	private List<IFigure> attachedFigures = new ArrayList<IFigure>();
	private AbstractViewer<T, ?> viewer;
	private MouseEvent mouseEvent;

	// flags

	private boolean isCTRLPressed = false;
	private boolean isALTPressed = false;
	private boolean isSHIFTPressed = false;
	private Point lastClickPos = null;
	private boolean setSelectionOnMouseUp = false;

	/** Viewer's keyboard navigation mappings */
	private KeyboardNavigationMappings navigationMappings = null;
	
	// management objects

	private List<IKeyModifierListener> keyModifierListeners = new ArrayList<IKeyModifierListener>();
	private List<IViewerEventListener> viewerEventListeners = new ArrayList<IViewerEventListener>();

	// SWT imported listeners

	private TraverseListener canvasTraverseListener = new TraverseListener() {
		public void keyTraversed(TraverseEvent e) {
			if (e.keyCode == SWT.TAB)
				e.doit = false;
		}
	};

	/**
	 * Press handling order: modifier flags first, then KEY_PRESSED listeners (navigation among
	 * them), then the per-element hook with incremental search, then the general hook, and finally
	 * the doit override.
	 */
	private KeyListener canvasKeyListener = new KeyListener() {
		public void keyPressed(KeyEvent e) {
			updateModifiersStatusOnPressed(e.keyCode);
			fireViewerEvent(ViewerEvent.KEY_PRESSED, e);

			// DEL is swallowed in READ_ONLY mode
			if (e.keyCode == SWT.DEL && getViewer().getMode() == AbstractViewer.READ_ONLY) {
				// Returning here skips the element hooks and the delegation override. Navigation
				// has already run. The matching release skips delKeyPressed too.
				e.doit = false;
				return;
			}

			// Element hooks and incremental search run only for a single selection; with zero or
			// several selected elements only keyPressed(KeyEvent) is called.
			if (getViewer().getSelection().size() == 1) {
				final T element = getViewer().getSelection().getFirstElement();
				final IFigure f = getViewer().getFigureProvider().getFigureNoCreate(element);
				
				AbstractEventProvider.this.keyPressed(element, e);

				// Neither the CTRL key itself (its keyCode carries the CTRL mask) nor a key typed
				// with CTRL held feeds the incremental search.
				if (f instanceof ISearchable && ((e.keyCode & SWT.CTRL) != SWT.CTRL) && (e.stateMask & SWT.CTRL) == 0) {
					((ISearchable) f).doIncrementalSearch(e.keyCode, e.character);
				}
			}

			AbstractEventProvider.this.keyPressed(e);

			// check delegate key handling to others situation
			if (!delegateKeyHandlingToOthers()) {
				// With no delegation (the default), doit always ends up false, whatever the
				// navigation listener set it to earlier in this call.
				e.doit = false;
			}
		}

		public void keyReleased(KeyEvent e) {
			updateModifiersStatusOnReleased(e.keyCode);
			fireViewerEvent(ViewerEvent.KEY_RELEASED, e);

			// DEL goes to delKeyPressed, which applies the delegation check itself, except in
			// READ_ONLY mode, as on the press. Undo and redo below check it here instead.
			if (e.keyCode == SWT.DEL) {
				if (getViewer().getMode() != AbstractViewer.READ_ONLY) {
					delKeyPressed();
				}
			} else if (e.keyCode == SWT.F5) {
				// F5 reloads every figure, whatever the selection or modifiers.
				getViewer().getFigureProvider().reloadAll();
			} else if ((e.stateMask & SWT.CTRL) == SWT.CTRL) {
				switch (e.keyCode) {
				// SWT reports letter keys as their lowercase character, so these cases match
				// CTRL+Z and CTRL+Y with or without SHIFT.
				case 'z':
					if (!delegateKeyHandlingToOthers())
						undoKeyPressed();
					break;
				case 'y':
					if (!delegateKeyHandlingToOthers())
						redoKeyPressed();
					break;
				}
			}

			if (getViewer().getSelection().size() == 1) {
				T element = getViewer().getSelection().getFirstElement();
				AbstractEventProvider.this.keyReleased(element, e);
			}
			AbstractEventProvider.this.keyReleased(e);
		}
	};

	private FigureListener figureListener = new FigureListener() {
		public void figureMoved(IFigure source) {
			AbstractEventProvider.this.figureMoved(source, source.getBounds());
		}
	};

	private MouseListener mouseListener = new MouseListener() {
		// One listener instance serves every hooked figure, so this holds the source of the most
		// recent press across all of them. It stays null until the first press.
		private IFigure mouseDownTarget = null;

		public void mouseDoubleClicked(MouseEvent me) {
			setMouseEvent(me);
			fireViewerEvent(ViewerEvent.MOUSE_DOUBLECLICKED, me);
			// Double-clicks resolve against the pressed figure, not the event source.
			figureDoubleClicked(getActualSource(mouseDownTarget));
		}

		public void mousePressed(MouseEvent me) {
			setMouseEvent(me);
			fireViewerEvent(ViewerEvent.MOUSE_PRESSED, me);

			lastClickPos = new Point(me.x, me.y);
			// Release and double-click use this figure rather than their own source, so a drag
			// that ends over another figure still clicks the one pressed.
			mouseDownTarget = (IFigure) me.getSource();

			// Exactly one of press or release updates the selection, depending on
			// setSelectionOnMouseUp.
			if (!setSelectionOnMouseUp) {
				updateViewerSelection(me);
			}
		}

		public void mouseReleased(MouseEvent me) {
			fireViewerEvent(ViewerEvent.MOUSE_RELEASED, me);
			
			if (setSelectionOnMouseUp) {
				updateViewerSelection(me);
			}

			// In up mode, the selection is updated before the mouse event is stored, so
			// getMouseEvent() still returns the press during that update. figureClicked sees the
			// release.
			final IFigure actualSource = getActualSource(mouseDownTarget);
			setMouseEvent(me);

			// Button 1 is the primary button and 3 the secondary one, which drives the context
			// menu below.
			if (me.button == 1) {
				figureClicked(actualSource);
			}

			// process context menu
			if ((me.button == 3) && viewer.getContextMenuProvider() != null) {

				IStructuredSelection current = viewer.getSelection();
				Object element = viewer.getFigureProvider().getElement(actualSource);

				if (current == null) {
					current = new StructuredSelection(element);

				} else {

					List<?> selectedElements = current.toList();
					// A right-click outside the current selection gives the menu just the clicked
					// element; the viewer's own selection is left as it is.
					if (!selectedElements.contains(element)) {
						current = new StructuredSelection(element);
					}
				}

				viewer.getContextMenuProvider().setSelection(current);
			}
		}

		private void updateViewerSelection(MouseEvent me) {
			final IFigure actualSource = getActualSource(mouseDownTarget);
			T element = viewer.getFigureProvider().getElement(actualSource);

			// Clicks on figures without an element (getActualSource may also return null) leave
			// the selection unchanged.
			if (element != null) {
				List<T> selectedElements = new ArrayList<T>(viewer.getSelection().toList());

				// a right click keeps a selection of more than one element
				if (me.button == 3 && selectedElements.size() > 1) {
					// Keeps a multi-selection intact so the context menu that follows applies to
					// all of it.
					return;
				}

				boolean bctrlPressed = ((me.getState() & SWT.CTRL) == SWT.CTRL);
				boolean bshiftPressed = ((me.getState() & SWT.SHIFT) == SWT.SHIFT);

				if (bshiftPressed) {

					// SHIFT extends to the enclosing area. A null result means the elements are
					// not homogeneous, and the selection is then left as it is.
					selectedElements = inferEnclosingSelection(element, selectedElements);
					// do not change selection
					if (selectedElements != null) {
						viewer.setSelection(new StructuredSelection(selectedElements));
					}

				} else if (selectedElements.contains(element) && bctrlPressed) {

					// CTRL on an already selected element toggles it off and keeps the rest.
					selectedElements.remove(element);
					viewer.setSelection(new StructuredSelection(selectedElements));

				} else {

					// Both branches make the same call; without CTRL the second argument is true.
					if (actualSource instanceof RootFigure || !selectedElements.contains(element)) {
						viewer.setSelection(new StructuredSelection(element), !bctrlPressed);
					} else {
						viewer.setSelection(new StructuredSelection(element), !bctrlPressed);
					}
				}
			}
		}
	};

	private FocusListener focusListener = new FocusListener() {
		public void focusGained(FocusEvent fe) {
			focusChanged(fe.gainer, fe.loser);
		}

		public void focusLost(FocusEvent fe) {
			focusChanged(fe.gainer, fe.loser);
		}
	};

	private MouseMotionListener mouseMotionListener = new MouseMotionListener() {
		public void mouseDragged(MouseEvent me) {
			setMouseEvent(me);
			figureDragged((IFigure) me.getSource());
		}

		public void mouseEntered(MouseEvent me) {
			setMouseEvent(me);
			figureEntered((IFigure) me.getSource());
		}

		public void mouseExited(MouseEvent me) {
			setMouseEvent(me);

			// The tooltip is hidden only when a tooltip provider exists, matching the hover code
			// that shows it.
			if (viewer.getTooltipProvider() != null) {
				viewer.getFigureProvider().hideTooltip();
			}

			figureLeft((IFigure) me.getSource());
		}

		public void mouseHover(MouseEvent me) {
			setMouseEvent(me);
			figureHovered((IFigure) me.getSource());

			// display tooltip, but none during a drag
			if (viewer.getTooltipProvider() != null && !viewer.getRootFigure().isDragging()) {

				// The tooltip is looked up for the resolved figure, so header, search column and
				// drag layer hover show their owner's text.
				IFigure figure = getActualSource(me.getSource());
				T element = viewer.getFigureProvider().getElement(figure);
				String text = viewer.getTooltipProvider().getTooltipText(element);

				// A null or empty text shows no tooltip.
				if (text != null && text.length() > 0) {
					Point location = new Point(me.x, me.y);
					// Hover coordinates are converted to absolute ones before the tooltip is
					// placed.
					Point absolutLocation = FiguresHelper.getAbsolute(figure, location);
					viewer.getFigureProvider().displayTooltip(figure, text, absolutLocation, TooltipHelper.DONT_CHANGE_DELAY);
				}
			}
		}

		public void mouseMoved(MouseEvent me) {
			setMouseEvent(me);
			figureMouseMove((IFigure) me.getSource());
		}
	};

	private IResizable.IResizeListener resizeListener = new IResizable.IResizeListener() {

		public void resizeComplete(IFigure source, Rectangle newBounds) {
			figureResized(source, newBounds);
		}

		public void resizeComplete(IFigure source, Dimension delta) {
			figureResized(source, delta);
		}
	};

	private KeyboardNavigationManager<T> keyboardNavigationManager;
	
	/**
	 * Sets the flag indicading if the selection is triggered on mouse click or mouse up. The default behavior is on
	 * mouse click.
	 * 
	 * @param b --
	 *            <code>True</code> for mouse up and <code>false</code> for mouse click.
	 */
	public void setSelectionOnMouseUp(boolean b) {
		this.setSelectionOnMouseUp = b;
	}

	/**
	 * Ctor. Initializes the SWT keyboard listeners while registering the newly instantiated object to the viewer.
	 * 
	 * @param viewer --
	 *            The viewer on which this events provider acts.
	 */
	public AbstractEventProvider(final AbstractViewer<T, ?> viewer) {

		// init
		this.viewer = viewer;

		// listen for key events
		this.viewer.getCanvas().addKeyListener(canvasKeyListener);
		// The viewer must be assigned before this point: getNavigationMappings creates the
		// navigation manager from getViewer().
		this.viewer.getCanvas().addTraverseListener(canvasTraverseListener);

		// Overridable and called during construction. Overrides run before the subclass's own
		// field initializers and constructor body, so they cannot rely on subclass state.
		this.navigationMappings = getNavigationMappings();

		// listen to viewer event
		addViewerEventListener(new IViewerEventListener() {
			// Registered first, so on KEY_PRESSED it runs before any listener added later.
			public void eventOccurred(ViewerEvent event, EventObject e) {
				if (ViewerEvent.KEY_PRESSED.equals(event) && (navigationMappings != null)) {
					final int key = ((KeyEvent) e).keyCode;
					// The mask is built from the tracked flags, not from the event's stateMask.
					// For example, SHIFT held, then TAB, gives SHIFT and selects the previous
					// element.
					final int modifiers =
						(isALTPressed() ? SWT.ALT : 0) | (isCTRLPressed() ? SWT.CTRL : 0) | (isSHIFTPressed() ? SWT.SHIFT : 0);
					
					// Figures are fetched without creation, so selected elements that have no
					// figure yet take no part in navigation.
					final List<T> elements = getViewer().getSelection().toList();
					final List<IFigure> selectedFigures = getViewer().getFigureProvider().getFiguresNoCreate(elements, IFigure.class);
					((KeyEvent) e).doit = !navigationMappings.navigate(selectedFigures, key, modifiers);
				}
			}
		});

		// enhance viewer context menu
		this.viewer.setContextMenuProvider(new ContextMenuProvider(viewer) {
			@Override
			protected void onMenuAboutToShow(final MenuManager menuManager) {
				contextMenuPreShow(menuManager);
			}
		});
		// subscribe context menu contributors
		this.viewer.addContextMenuListener(new IContextMenuListener() {

			public void contribute(final MenuManager menuManager, final IStructuredSelection selection) {
				menuContributed(menuManager, selection);
			}
		});
		// register on dispose listener
		this.viewer.getCanvas().addDisposeListener(new DisposeListener() {

			/**
			 * @see org.eclipse.swt.events.DisposeListener#widgetDisposed(org.eclipse.swt.events.DisposeEvent)
			 */
			public void widgetDisposed(final DisposeEvent e) {
				// dispose() may already have removed and nulled these listeners; the null checks
				// skip that case.
				if (canvasKeyListener != null) {
					AbstractEventProvider.this.viewer.getCanvas().removeKeyListener(canvasKeyListener);
				}
				if (canvasTraverseListener != null) {
					AbstractEventProvider.this.viewer.getCanvas().removeTraverseListener(canvasTraverseListener);
				}
				// The listener removes itself once the canvas is gone, so it runs at most once.
				AbstractEventProvider.this.viewer.getCanvas().removeDisposeListener(this);
			}
		});

		// set initial focus
		final Display display = viewer.getCanvas().getDisplay();
		// Focus is requested later on the UI thread. By then the canvas may already be disposed,
		// hence the check.
		display.asyncExec(new Runnable() {

			/**
			 * @see java.lang.Runnable#run()
			 */
			public void run() {
				final FigureCanvas canvas = AbstractEventProvider.this.viewer.getCanvas();
				if (!canvas.isDisposed()) {
					canvas.setFocus();
				}
			}
		});
	}

	/**
	 * Provides access to the viewer on which this controller acts.
	 * 
	 * @return The viewer.
	 */
	public AbstractViewer<T, ?> getViewer() {
		return viewer;
	}

	/**
	 * Updates the modifiers flags.
	 * 
	 * @param keycode --
	 *            The key code value used to update the flags.
	 */
	public void updateModifiersStatusOnPressed(final int keycode) {

		// find out kind of key that was pressed
		isCTRLPressed |= ((keycode & SWT.CTRL) == SWT.CTRL);
		// SWT modifier keys report their mask constant as keyCode. OR-ing keeps a flag set while
		// other keys come and go. Pressing CTRL then 'a' leaves isCTRLPressed true.
		isALTPressed |= ((keycode & SWT.ALT) == SWT.ALT);
		isSHIFTPressed |= ((keycode & SWT.SHIFT) == SWT.SHIFT);

		// fire event
		fireKeyModifiersUpdated();
	}

	/**
	 * Updates the modifiers flags after a key release.
	 * 
	 * @param keycode --
	 *            The key code value used to update the flags.
	 */
	public void updateModifiersStatusOnReleased(final int keycode) {

		// find out kind of key that was released
		isCTRLPressed &= ((keycode & SWT.CTRL) != SWT.CTRL);
		// A flag clears only when its own modifier key is released. Releasing 'a' keeps CTRL set.
		// Listeners are notified on every key, even if no flag changed.
		isALTPressed &= ((keycode & SWT.ALT) != SWT.ALT);
		isSHIFTPressed &= ((keycode & SWT.SHIFT) != SWT.SHIFT);

		// fire event
		fireKeyModifiersUpdated();
	}

	/**
	 * Selects the data element corresponding to the given <code>IFigure</code>. If the figure's data element is
	 * <code>null</code>, the viewer's input becomes selected.
	 * 
	 * @param figure --
	 *            The <code>IFigure</code> associated with the data element to be selected.
	 */
	public void selectElement(IFigure figure) {

		T element = viewer.getFigureProvider().getElement(figure);
		// Clicks on figures without an element, such as the background, select the viewer input
		// instead.
		if (element == null) {
			element = viewer.getInput();
		}
		viewer.setSelection(element, true);
	}

	/**
	 * Management method dealing with a drop event triggered by the current editor on a current editor's drop target.
	 * 
	 * @param data --
	 *            The objects being dragged.
	 * @param target --
	 *            The drop target.
	 * @param clientLocation --
	 *            The drop location.
	 */
	public void internalDrop(final List<?> data, final IFigure target, final Point clientLocation) {
		return;
	}

	/**
	 * Management method dealing with a drop event triggered from another component of the current editor on a current
	 * editor's drop target.
	 * 
	 * @param data --
	 *            The objects being dragged.
	 * @param target --
	 *            The drop target.
	 * @param clientLocation --
	 *            The drop location.
	 */
	public void externalDrop(final List<?> data, final IFigure target, final Point clientLocation) {
		return;
	}

	/**
	 * @return the location of the last mouse press.
	 */
	public final Point getMouseDownLocation() {
		return this.lastClickPos;
	}

	/**
	 * Removes the canvas listeners, clears the key modifier listeners and disposes the keyboard navigation manager.
	 */
	public final void dispose() {
		// Listeners are removed only from a live canvas, but the fields are nulled either way. The
		// canvas dispose listener then skips them.
		if (!viewer.getCanvas().isDisposed()) {
			viewer.getCanvas().removeKeyListener(canvasKeyListener);
		}
		canvasKeyListener = null;

		if (!viewer.getCanvas().isDisposed()) {
			viewer.getCanvas().removeTraverseListener(canvasTraverseListener);
		}
		canvasTraverseListener = null;

		keyModifierListeners.clear();

		// The navigation manager exists only if it was ever requested. The constructor's mapping
		// setup normally requests it.
		if (keyboardNavigationManager != null) {
			keyboardNavigationManager.dispose();
		}
	}

	/**
	 * Adds a <code>IKeyModifierListener</code> to the local list of modifier listeners.
	 * 
	 * @param l --
	 *            The listener to be added.
	 */
	public final void addKeyModifierListener(final IKeyModifierListener l) {

		if (!keyModifierListeners.contains(l))
			keyModifierListeners.add(l);
	}

	/**
	 * Removes a <code>IKeyModifierListener</code> from the local list.
	 * 
	 * @param l --
	 *            The listener to be removed.
	 */
	public final void removeKeyModifierListener(final IKeyModifierListener l) {

		if (keyModifierListeners.contains(l))
			keyModifierListeners.remove(l);
	}

	/**
	 * Adds a <code>IViewerEventListener</code> to the local list of viewer event listeners.
	 * 
	 * @param l --
	 *            The listener to be added.
	 */
	public final void addViewerEventListener(final IViewerEventListener l) {

		if (!viewerEventListeners.contains(l))
			viewerEventListeners.add(l);
	}

	/**
	 * Removes a <code>IViewerEventListener</code> from the local list.
	 * 
	 * @param l --
	 *            The listener to be removed.
	 */
	public final void removeViewerEventListener(final IViewerEventListener l) {

		if (viewerEventListeners.contains(l))
			viewerEventListeners.remove(l);
	}

	/**
	 * Unhooks an <code>IFigure</code> from all registered listeners and events.
	 * 
	 * @param f --
	 *            The <code>IFigure</code> to be unhooked.
	 */
	public final void unhookEvents(final IFigure f) {
		if (f == null) {
			return;
		}
		// Figures not hooked through hookEvents are ignored, so unhooking twice is harmless.
		if (!attachedFigures.contains(f)) {
			return;
		}
		attachedFigures.remove(f);

		if (f instanceof IResizable) {
			((IResizable) f).removeResizeListener(resizeListener);
		}
		f.removeFigureListener(figureListener);
		f.removeMouseListener(mouseListener);
		f.removeMouseMotionListener(mouseMotionListener);
		f.removeFocusListener(focusListener);
		
		// Extensions are unhooked recursively, mirroring hookEvents.
		if (f instanceof IExtendedFigure) {
			for (final IFigure extension : ((IExtendedFigure)f).getExtensions()) {
				unhookEvents(extension);
			}
		}
		
		// Any unhook clears a non-empty selection, even when the unhooked figure was not selected.
		if (!viewer.getSelection().isEmpty()) {
			viewer.setSelection(StructuredSelection.EMPTY);
		}
	}

	/**
	 * Management method dealing with the intersected figures resulted from the execution of the marque tool.
	 * 
	 * @param intersectedFigures -- <code>List</code> of the figures intersected by the marquee selection tool.
	 */
	public final void marqueeIntersect(final List<IFigure> intersectedFigures) {

		List<T> elementsToSelect = new ArrayList<T>();
		for (IFigure f : intersectedFigures) {
			T elementToSelect = viewer.getFigureProvider().getElement(f);
			// Figures without an element and elements vetoed by isMarqueeSelectable are skipped.
			if (elementToSelect != null && isMarqueeSelectable(elementToSelect)) {
				elementsToSelect.add(elementToSelect);
			}
		}

		// An empty marquee (or one hitting only skipped figures) selects the viewer input, so the
		// selection is never empty here.
		if (elementsToSelect.size() == 0) {
			// if no figure intersected the marquee, the viewer's input is selected
			elementsToSelect.add(viewer.getInput());
		}

		viewer.setSelection(new StructuredSelection(elementsToSelect), true);
	}

	/**
	 * @return flag
	 */
	public final boolean isCTRLPressed() {
		return this.isCTRLPressed;
	}

	/**
	 * @return flag
	 */
	public final boolean isSHIFTPressed() {
		return this.isSHIFTPressed;
	}

	/**
	 * @return flag
	 */
	public final boolean isALTPressed() {
		return this.isALTPressed;
	}

	/**
	 * Hooks the listeners onto an <code>IFigure</code> and its extensions.
	 * 
	 * @param f --
	 *            The <code>IFigure</code> to be hooked.
	 */
	public final void hookEvents(final IFigure f) {
		if (f == null) {
			return;
		}
		// A figure is hooked at most once, so listeners never fire twice for one event.
		if (attachedFigures.contains(f)) {
			return;
		}
		attachedFigures.add(f);

		if (f instanceof IResizable) {
			((IResizable) f).addResizeListener(resizeListener);
		}
		f.addFigureListener(figureListener);
		f.addMouseListener(mouseListener);
		f.addMouseMotionListener(mouseMotionListener);
		f.addFocusListener(focusListener);

		// Extensions get the same listeners and are tracked separately, so each can be unhooked on
		// its own.
		if (f instanceof IExtendedFigure) {
			for (final IFigure extension : ((IExtendedFigure)f).getExtensions()) {
				hookEvents(extension);
			}
		}
	}

	/**
	 * Provides access to the viewer's keyboard navigators.
	 * 
	 * @return The viewer's keyboard navigators.
	 */
	public final KeyboardNavigationManager<T> getKeyboardNavigationManager() {
		// Created lazily and then reused. The handlers built in getNavigationMappings belong to
		// this same instance.
		if (keyboardNavigationManager == null) {
			keyboardNavigationManager = new KeyboardNavigationManager<T>(getViewer());
		} 
		return keyboardNavigationManager;
	}

	/**
	 * 
	 * @return last fired mouse event.
	 */
	protected final MouseEvent getMouseEvent() {
		return mouseEvent;
	}

	/**
	 * Boolean explaing if this event provider delegate key handling to others. By default, it supports no delegate.
	 * When delegating:
	 * <ul>
	 * <li> Inhibit delKeyPressed processing</li>
	 * <li> Inhibit undoKeyPressed processing</li>
	 * <li> Inhibit redoKeyPressed processing</li>
	 * <li> Pressed key events keep their <code>doit</code> flag</li>
	 * </ul>
	 * @return boolean value flagging delegation of key handling to others (<code>true</code> -- to others and <code>false</code> 
	 * -- to provider itself).
	 */
	protected boolean delegateKeyHandlingToOthers() {
		// Returning true inhibits DEL, undo and redo handling, and leaves pressed keys' doit flag
		// alone.
		return false;
	}

	/**
	 * Passed to StructuredSelectionEx when checking whether a shift-extended selection is
	 * homogeneous.
	 */
	protected boolean inferSelectionFromInterfacesOnly() {
		return true;
	}

	/**
	 * Provides the elements to select when the selection is extended to the given element: the elements of all
	 * figures sharing the selection's common type and intersecting the bounds that enclose the current selection.
	 * 
	 * @param t --
	 *            The element currently under mouse click.
	 * @param in --
	 *            The elements currently selected within the viewer.
	 * @return A <code>List</code> of elements to be selected, or <code>null</code> if the selection is not
	 *         homogeneous.
	 */
	protected List<T> inferEnclosingSelection(final T t, final List<T> in) {
		// init
		final List<T> elementsToSelect = new ArrayList<T>(in);
		if (!elementsToSelect.contains(t)) {
			elementsToSelect.add(t);
		}
		// The viewer input is never part of the result, so shift-clicking from a background
		// selection extends from the clicked element alone.
		if (elementsToSelect.contains(viewer.getInput())) {
			elementsToSelect.remove(viewer.getInput());
		}

		// infer (check out if homogeneous to allow enclosing selection)
		final StructuredSelectionEx sse = new StructuredSelectionEx(elementsToSelect, inferSelectionFromInterfacesOnly());
		// Non-homogeneous selections return null without touching the list.
		if (sse.isHomogeneous()) {

			// get selection bounds
			int minX = Integer.MAX_VALUE;
			int minY = Integer.MAX_VALUE;
			int maxX = Integer.MIN_VALUE;
			int maxY = Integer.MIN_VALUE;
			for (final T selected : elementsToSelect) {
				final IFigure f = viewer.getFigureProvider().getFigureNoCreate(selected);
				// Elements without a figure add no bounds and are dropped from the result unless
				// rediscovered below.
				if (f == null)
					continue;

				Rectangle bounds = f.getBounds();
				if (bounds.x < minX) {
					minX = bounds.x;
				}
				if (bounds.y < minY) {
					minY = bounds.y;
				}
				if (bounds.right() > maxX) {
					maxX = bounds.right();
				}
				if (bounds.bottom() > maxY) {
					maxY = bounds.bottom();
				}
			}

			// compute select enclosing bounds
			Rectangle enclosingBounds = new Rectangle(minX, minY, maxX - minX, maxY - minY);

			// infer enclosing selection
			elementsToSelect.clear();
			// The result is rebuilt from every figure in the provider. Example: bounds
			// (10,10,50,20) and (100,40,30,30) give minX 10, minY 10, maxX 130, maxY 70, so the
			// enclosing rectangle is (10,10,120,60). Every figure whose element matches the first
			// common interface and touches that rectangle is then selected.
			for (final IFigure f : viewer.getFigureProvider().getAllFigures()) {

				T selected = viewer.getFigureProvider().getElement(f);

				if (sse.getCommonInterfaces().get(0).isAssignableFrom(selected.getClass())
						&& enclosingBounds.intersects(f.getBounds())) {
					elementsToSelect.add(selected);
				}
			}
		} else {
			
			return null;
		}

		return elementsToSelect;
	}

	/**
	 * Management method dealing with the navigation mapping initialization.
	 * 
	 * The default navigation mappings are encapsulated in a 
	 * {@link KeyboardNavigationMappings KeyboardNavigationMappings} 
	 * object and consists of the following :
	 * <ul>
	 * <li>Selection navigation
	 * 		<ul>
	 * 			<li><b>Tab</b> to select the next element</li>
	 * 			<li><b>Tab + shift</b> to select the previous element</li>
	 * 			<li><b>Tab + ctrl</b> to select the next element of another kind</li>
	 * 			<li><b>Tab + ctrl + shift</b> to select the previous element of another kind</li>
	 * 			<li><b>Down arrow + alt</b> on a table to select a child</li>
	 * 			<li><b>Up arrow + alt</b> on a column to select its parent</li>
	 * 			<li><b>space</b> on a column to select it</li>
	 * 			<li><b>Up (resp. down) arrow</b> on a column to select the previous (resp. next) column</li>
	 * 			<li><b>Up (resp. down) arrow + shift</b> on a column to add the previous (resp. next) column to the selection</li>
	 * 		</ul>
	 * </li>
	 * <li>Scrolling
	 * 		<ul>
	 * 			<li><b>Arrows</b> and <b>Page up (resp. down)</b> on the root figure to scroll</li>
	 * 		</ul>
	 * </li>
	 * <li>Focus navigation
	 * 		<ul>
	 * 			<li><b>Esc</b> to kill the focus of a column, or of the children of a table</li>
	 * 			<li><b>Up arrow + CTRL</b> to move the focus to the previous column</li>
	 *			<li><b>Down arrow + CTRL</b> to move the focus to the next column</li>
	 * 		</ul>
	 * </li>
	 * <li>Element position (tables and comments)
	 * 		<ul>
	 * 			<li><b>Arrows</b> to move the selected elements by a big step</li>
	 * 			<li><b>Arrows + shift</b> to move the selected elements by a small step</li>
	 * 		</ul>
	 * </li>
	 * <li>Element size (tables and comments)
	 * 		<ul>
	 * 			<li><b>Right (resp. left) arrow + ctrl</b> to expand (resp. shrink) horizontally the selected element by a big step</li>
	 * 			<li><b>Down (resp. up) arrow + ctrl</b> to expand (resp. shrink) vertically the selected element by a big step</li>
	 * 			<li><b>Right (resp. left) arrow + ctrl + shift</b> to expand (resp. shrink) horizontally the selected element by a small step</li>
	 * 			<li><b>Down (resp. up) arrow + ctrl + shift</b> to expand (resp. shrink) vertically the selected element by a small step</li>
	 * 			<li><b>Backspace</b> on tables to trigger the reset behavior</li>
	 * 		</ul>
	 * </li>
	 * </ul>
	 * 
	 * @see KeyboardNavigationManager
	 */
	protected KeyboardNavigationMappings getNavigationMappings() {
		// init
		final KeyboardNavigationManager<T> keyboardManager = getKeyboardNavigationManager();
		final KeyboardNavigationMappings mappings = new KeyboardNavigationMappings();
		
		// check
		if (keyboardManager == null) {
			return mappings;
		}
		
		// build mapping handlers
		final KeyboardNavigationManager.TabHandler tabHandler = getKeyboardNavigationManager().new TabHandler();
		final KeyboardNavigationManager.NudgeHandler nudgeHandler = getKeyboardNavigationManager().new NudgeHandler();
		final KeyboardNavigationManager.SelectionHandler selectionHandler = getKeyboardNavigationManager().new SelectionHandler();
		final KeyboardNavigationManager.FocusHandler focusHandler = getKeyboardNavigationManager().new FocusHandler();
		final KeyboardNavigationManager.ResizeHandler resizeHandler = getKeyboardNavigationManager().new ResizeHandler();
		
		// add generic selection behaviors
		mappings.addMulti(IFigure.class, SWT.TAB, SWT.NONE, KeyboardNavigationMappings.KeyboardNavigationBehavior.SELECT_NEXT, tabHandler);
		mappings.addMulti(IFigure.class, SWT.TAB, SWT.SHIFT, KeyboardNavigationMappings.KeyboardNavigationBehavior.SELECT_PREV, tabHandler);
		mappings.addMulti(IFigure.class, SWT.TAB, SWT.CTRL, KeyboardNavigationMappings.KeyboardNavigationBehavior.SELECT_NEXT_KIND, tabHandler);
		mappings.addMulti(IFigure.class, SWT.TAB, SWT.CTRL | SWT.SHIFT, KeyboardNavigationMappings.KeyboardNavigationBehavior.SELECT_PREV_KIND, tabHandler);
		
		// add generic scrolling behaviors
		mappings.addSingle(RootFigure.class, SWT.ARROW_UP, SWT.NONE, KeyboardNavigationMappings.KeyboardNavigationBehavior.SCROLL_UP, nudgeHandler);
		mappings.addSingle(RootFigure.class, SWT.PAGE_UP, SWT.NONE, KeyboardNavigationMappings.KeyboardNavigationBehavior.BIG_SCROLL_UP, nudgeHandler);
		mappings.addSingle(RootFigure.class, SWT.ARROW_DOWN, SWT.NONE, KeyboardNavigationMappings.KeyboardNavigationBehavior.SCROLL_DOWN, nudgeHandler);
		mappings.addSingle(RootFigure.class, SWT.PAGE_DOWN, SWT.NONE, KeyboardNavigationMappings.KeyboardNavigationBehavior.BIG_SCROLL_DOWN, nudgeHandler);
		mappings.addSingle(RootFigure.class, SWT.ARROW_LEFT, SWT.NONE, KeyboardNavigationMappings.KeyboardNavigationBehavior.SCROLL_LEFT, nudgeHandler);
		mappings.addSingle(RootFigure.class, SWT.ARROW_RIGHT, SWT.NONE, KeyboardNavigationMappings.KeyboardNavigationBehavior.SCROLL_RIGHT, nudgeHandler);
		
		// add navigation behaviors for TableFigures
		mappings.addMulti(TableFigure.class, SWT.ESC, SWT.NONE, KeyboardNavigationMappings.KeyboardNavigationBehavior.KILL_CHILDREN_FOCUS, focusHandler);
		mappings.addMulti(TableFigure.class, SWT.BS, SWT.NONE, KeyboardNavigationMappings.KeyboardNavigationBehavior.RESET, resizeHandler);
		
		// ARROW_DOWN on a table is distinguished only by modifiers: ALT selects a child, none or
		// SHIFT nudges, and CTRL or CTRL+SHIFT resizes.
		mappings.addSingle(TableFigure.class, SWT.ARROW_DOWN, SWT.ALT, KeyboardNavigationMappings.KeyboardNavigationBehavior.SELECT_CHILD, selectionHandler);
		
		mappings.addMulti(TableFigure.class, SWT.ARROW_DOWN, SWT.NONE, KeyboardNavigationMappings.KeyboardNavigationBehavior.BIG_NUDGE_DOWN, nudgeHandler);
		mappings.addMulti(TableFigure.class, SWT.ARROW_DOWN, SWT.SHIFT, KeyboardNavigationMappings.KeyboardNavigationBehavior.NUDGE_DOWN, nudgeHandler);
		mappings.addMulti(TableFigure.class, SWT.ARROW_LEFT, SWT.NONE, KeyboardNavigationMappings.KeyboardNavigationBehavior.BIG_NUDGE_LEFT, nudgeHandler);
		mappings.addMulti(TableFigure.class, SWT.ARROW_LEFT, SWT.SHIFT, KeyboardNavigationMappings.KeyboardNavigationBehavior.NUDGE_LEFT, nudgeHandler);
		mappings.addMulti(TableFigure.class, SWT.ARROW_RIGHT, SWT.NONE, KeyboardNavigationMappings.KeyboardNavigationBehavior.BIG_NUDGE_RIGHT, nudgeHandler);
		mappings.addMulti(TableFigure.class, SWT.ARROW_RIGHT, SWT.SHIFT, KeyboardNavigationMappings.KeyboardNavigationBehavior.NUDGE_RIGHT, nudgeHandler);
		mappings.addMulti(TableFigure.class, SWT.ARROW_UP, SWT.NONE, KeyboardNavigationMappings.KeyboardNavigationBehavior.BIG_NUDGE_UP, nudgeHandler);
		mappings.addMulti(TableFigure.class, SWT.ARROW_UP, SWT.SHIFT, KeyboardNavigationMappings.KeyboardNavigationBehavior.NUDGE_UP, nudgeHandler);
		
		mappings.addSingle(TableFigure.class, SWT.ARROW_DOWN, SWT.CTRL, KeyboardNavigationMappings.KeyboardNavigationBehavior.BIG_VRESIZE_EXPAND, resizeHandler);
		mappings.addSingle(TableFigure.class, SWT.ARROW_LEFT, SWT.CTRL, KeyboardNavigationMappings.KeyboardNavigationBehavior.BIG_HRESIZE_SHRINK, resizeHandler);
		mappings.addSingle(TableFigure.class, SWT.ARROW_RIGHT, SWT.CTRL, KeyboardNavigationMappings.KeyboardNavigationBehavior.BIG_HRESIZE_EXPAND, resizeHandler);
		mappings.addSingle(TableFigure.class, SWT.ARROW_UP, SWT.CTRL, KeyboardNavigationMappings.KeyboardNavigationBehavior.BIG_VRESIZE_SHRINK, resizeHandler);
		
		mappings.addSingle(TableFigure.class, SWT.ARROW_DOWN, SWT.CTRL | SWT.SHIFT, KeyboardNavigationMappings.KeyboardNavigationBehavior.VRESIZE_EXPAND, resizeHandler);
		mappings.addSingle(TableFigure.class, SWT.ARROW_LEFT, SWT.CTRL | SWT.SHIFT, KeyboardNavigationMappings.KeyboardNavigationBehavior.HRESIZE_SHRINK, resizeHandler);
		mappings.addSingle(TableFigure.class, SWT.ARROW_RIGHT, SWT.CTRL | SWT.SHIFT, KeyboardNavigationMappings.KeyboardNavigationBehavior.HRESIZE_EXPAND, resizeHandler);
		mappings.addSingle(TableFigure.class, SWT.ARROW_UP, SWT.CTRL | SWT.SHIFT, KeyboardNavigationMappings.KeyboardNavigationBehavior.VRESIZE_SHRINK, resizeHandler);
		
		// add navigation behaviors for CommentFigures
		mappings.addMulti(CommentFigure.class, SWT.ARROW_LEFT, SWT.NONE, KeyboardNavigationMappings.KeyboardNavigationBehavior.BIG_NUDGE_LEFT, nudgeHandler);
		mappings.addMulti(CommentFigure.class, SWT.ARROW_LEFT, SWT.SHIFT, KeyboardNavigationMappings.KeyboardNavigationBehavior.NUDGE_LEFT, nudgeHandler);
		mappings.addMulti(CommentFigure.class, SWT.ARROW_RIGHT, SWT.NONE, KeyboardNavigationMappings.KeyboardNavigationBehavior.BIG_NUDGE_RIGHT, nudgeHandler);
		mappings.addMulti(CommentFigure.class, SWT.ARROW_RIGHT, SWT.SHIFT, KeyboardNavigationMappings.KeyboardNavigationBehavior.NUDGE_RIGHT, nudgeHandler);
		mappings.addMulti(CommentFigure.class, SWT.ARROW_UP, SWT.NONE, KeyboardNavigationMappings.KeyboardNavigationBehavior.BIG_NUDGE_UP, nudgeHandler);
		mappings.addMulti(CommentFigure.class, SWT.ARROW_UP, SWT.SHIFT, KeyboardNavigationMappings.KeyboardNavigationBehavior.NUDGE_UP, nudgeHandler);
		mappings.addMulti(CommentFigure.class, SWT.ARROW_DOWN, SWT.NONE, KeyboardNavigationMappings.KeyboardNavigationBehavior.BIG_NUDGE_DOWN, nudgeHandler);
		mappings.addMulti(CommentFigure.class, SWT.ARROW_DOWN, SWT.SHIFT, KeyboardNavigationMappings.KeyboardNavigationBehavior.NUDGE_DOWN, nudgeHandler);
		
		mappings.addSingle(CommentFigure.class, SWT.ARROW_LEFT, SWT.CTRL, KeyboardNavigationMappings.KeyboardNavigationBehavior.BIG_HRESIZE_SHRINK, resizeHandler);
		mappings.addSingle(CommentFigure.class, SWT.ARROW_RIGHT, SWT.CTRL, KeyboardNavigationMappings.KeyboardNavigationBehavior.BIG_HRESIZE_EXPAND, resizeHandler);
		mappings.addSingle(CommentFigure.class, SWT.ARROW_UP, SWT.CTRL, KeyboardNavigationMappings.KeyboardNavigationBehavior.BIG_VRESIZE_SHRINK, resizeHandler);
		mappings.addSingle(CommentFigure.class, SWT.ARROW_DOWN, SWT.CTRL, KeyboardNavigationMappings.KeyboardNavigationBehavior.BIG_VRESIZE_EXPAND, resizeHandler);
		
		mappings.addSingle(CommentFigure.class, SWT.ARROW_LEFT, SWT.CTRL | SWT.SHIFT, KeyboardNavigationMappings.KeyboardNavigationBehavior.HRESIZE_SHRINK, resizeHandler);
		mappings.addSingle(CommentFigure.class, SWT.ARROW_RIGHT, SWT.CTRL | SWT.SHIFT, KeyboardNavigationMappings.KeyboardNavigationBehavior.HRESIZE_EXPAND, resizeHandler);
		mappings.addSingle(CommentFigure.class, SWT.ARROW_UP, SWT.CTRL | SWT.SHIFT, KeyboardNavigationMappings.KeyboardNavigationBehavior.VRESIZE_SHRINK, resizeHandler);
		mappings.addSingle(CommentFigure.class, SWT.ARROW_DOWN, SWT.CTRL | SWT.SHIFT, KeyboardNavigationMappings.KeyboardNavigationBehavior.VRESIZE_EXPAND, resizeHandler);
		
		// add navigation behaviors for ColumnFigures
		mappings.addMulti(ColumnFigure.class, SWT.ESC, SWT.NONE, KeyboardNavigationMappings.KeyboardNavigationBehavior.KILL_FOCUS, focusHandler);
		mappings.addMulti(ColumnFigure.class, SWT.ARROW_UP, SWT.CTRL, KeyboardNavigationMappings.KeyboardNavigationBehavior.FOCUS_PREV, focusHandler);
		mappings.addMulti(ColumnFigure.class, SWT.ARROW_DOWN, SWT.CTRL, KeyboardNavigationMappings.KeyboardNavigationBehavior.FOCUS_NEXT, focusHandler);
		
		mappings.addMulti(ColumnFigure.class, SWT.ARROW_UP, SWT.ALT, KeyboardNavigationMappings.KeyboardNavigationBehavior.SELECT_PARENT, selectionHandler);
		mappings.addMulti(ColumnFigure.class, ' ', SWT.NONE, KeyboardNavigationMappings.KeyboardNavigationBehavior.SELECT, selectionHandler);
		mappings.addMulti(ColumnFigure.class, SWT.ARROW_UP, SWT.NONE, KeyboardNavigationMappings.KeyboardNavigationBehavior.SELECT_PREV, selectionHandler);
		mappings.addMulti(ColumnFigure.class, SWT.ARROW_DOWN, SWT.NONE, KeyboardNavigationMappings.KeyboardNavigationBehavior.SELECT_NEXT, selectionHandler);
		mappings.addMulti(ColumnFigure.class, SWT.ARROW_UP, SWT.SHIFT, KeyboardNavigationMappings.KeyboardNavigationBehavior.SELECT_PREV_COLLECT, selectionHandler);
		mappings.addMulti(ColumnFigure.class, SWT.ARROW_DOWN, SWT.SHIFT, KeyboardNavigationMappings.KeyboardNavigationBehavior.SELECT_NEXT_COLLECT, selectionHandler);
		
		// return mappings
		return mappings;
	}

	protected void keyPressed(KeyEvent e) {
	}

	protected void keyReleased(T selected, KeyEvent e) {
	}

	protected void keyReleased(KeyEvent e) {
	}

	protected boolean isMarqueeSelectable(T element) {
		return true;
	}

	/**
	 * Management method dealing with a context menu pre-display area.
	 * 
	 * @param manager -- The menu manager that issued the showable context menu creation request.
	 */
	protected void contextMenuPreShow(final MenuManager manager) {
		return;
	}

	protected void menuContributed(MenuManager menuManager, IStructuredSelection selection) {
	}

	protected void figureResized(IFigure figure, Rectangle newBounds) {
	}

	protected void figureResized(IFigure figure, Dimension delta) {
	}

	protected void keyPressed(final T t, final KeyEvent e) {
		return;

	}

	protected void delKeyPressed() {
		// A delegating provider leaves DEL entirely to others, even though the release handler
		// calls this.
		if (delegateKeyHandlingToOthers())
			return;
		
		IStructuredSelection selection = viewer.getSelection();
		List<T> elementsToRemove = new ArrayList<T>();
		for (Iterator it = selection.toList().iterator(); it.hasNext();) {
			T elementToRemove = null;
			try {
				elementToRemove = (T) it.next();
				elementsToRemove.add(elementToRemove);
			} catch (ClassCastException e) {
			}
		}
		viewer.getModel().removeElements(elementsToRemove);
		// The selection is cleared after removal so it never refers to removed elements.
		viewer.setSelection(StructuredSelection.EMPTY);
	}

	protected void undoKeyPressed() {
		viewer.getModel().undo();
	}

	protected void redoKeyPressed() {
		viewer.getModel().redo();
	}

	protected void figureMoved(final IFigure f, final Rectangle bounds) {
		return;
	}

	protected void figureDragEnd(final IFigure f, final IFigure target, final Point clientLocation) {
		return;
	}

	protected void figureDragEnter(final IFigure from, final IFigure to) {
		return;
	}

	protected void figureDragged(final IFigure f) {
		return;
	}

	protected void figureDragLeave(final IFigure from, final IFigure to) {
		return;
	}

	protected void figureDragMove(final IFigure from, final IFigure to) {
		return;
	}

	protected void figureEntered(final IFigure f) {
		return;
	}

	protected void figureLeft(final IFigure f) {
		return;
	}

	protected void figureHovered(final IFigure f) {
		return;
	}

	/**
	 * Look for actual event source if fired by <code>IFigure</code> decorator.
	 * 
	 * @param object --
	 *            the fired object.
	 * @return source <code>IFigure</code>
	 */
	protected IFigure getActualSource(Object object) {
		IFigure f = null;
		if (object instanceof IFigure) {
			f = (IFigure) object;
			// Events on the drag layer count as events on the root figure. Header and search
			// column events count as their parent's, so selection and clicks target the owning
			// figure.
			if (f instanceof RootFigure.DragLayer) {
				f = FiguresHelper.getRootFigure(f);
			} else if (f instanceof HeaderFigure) {
				f = f.getParent();
			} else if (f instanceof SearchColumn) {
				f = f.getParent();
			}
		}
		return f;
	}

	protected void figureClicked(final IFigure f) {
		return;
	}

	protected void figureMouseMove(IFigure f) {
	}

	protected void figureDoubleClicked(final IFigure f) {
		return;
	}

	protected void focusChanged(final IFigure gainer, final IFigure loser) {
		return;
	}

	private void setMouseEvent(final MouseEvent me) {
		this.mouseEvent = me;
	}

	private void fireKeyModifiersUpdated() {
		// Listeners are notified in registration order. They must not add or remove listeners from
		// this list while being notified.
		for (final IKeyModifierListener l : keyModifierListeners) {
			l.keyModifierUpdated();
		}
	}

	private void fireViewerEvent(ViewerEvent eventCode, EventObject event) {
		// Listeners run in registration order, so the navigation listener added by the constructor
		// always runs first.
		for (final IViewerEventListener l : viewerEventListeners) {
			l.eventOccurred(eventCode, event);
		}
	}

	/**
	 * Defines the observers interface for key modifiers.
	 */
	public interface IKeyModifierListener {

		/**
		 * To be redefined by class concretization.
		 */
		public void keyModifierUpdated();
	}

	/**
	 * List of possible viewer event codes.
	 */
	public enum ViewerEvent {
		KEY_PRESSED,
		KEY_RELEASED,
		MOUSE_DOUBLECLICKED,
		MOUSE_PRESSED,
		MOUSE_RELEASED
	}

	public interface IViewerEventListener {

		public void eventOccurred(ViewerEvent eventCode, EventObject event);
	}
}
