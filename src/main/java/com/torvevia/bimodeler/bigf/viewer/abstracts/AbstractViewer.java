/*
 * Binds a model element of type T and its displayable children to a tree of draw2d figures, and
 * acts as the JFace selection provider for that tree. Content, figure and event providers are
 * created on first use. setInput resets the old content, rebuilds the providers for the new input
 * and installs an engine listener on the model. It then calls loadFromModel, which walks the
 * input's children depth first and defers extra dependencies to the SWT event loop; unloadFromUI
 * walks the same path in reverse. setSelection diffs old and new selections, flips
 * ISelectableModel flags and fires SelectionChangedEventEx, which an internal listener uses to
 * swap selection figures. A model must be set before any input, and disposing the canvas disposes
 * the viewer.
 */
package com.torvevia.bimodeler.bigf.viewer.abstracts;

import com.torvevia.bimodeler.bigf.figures.RootFigure;
import com.torvevia.bimodeler.bigf.figures.helpers.TooltipHelper;
import com.torvevia.bimodeler.bigf.figures.interfaces.IFocusable;
import com.torvevia.bimodeler.bigf.figures.interfaces.IHighlightable;
import com.torvevia.bimodeler.bigf.figures.interfaces.ISelectableFigure;
import com.torvevia.bimodeler.bigf.figures.utilitary.DummyJoinFigure;
import com.torvevia.bimodeler.bigf.figures.utilitary.connection.DirectConnectionRouter;
import com.torvevia.bimodeler.bigf.helpers.SelectionHelper;
import com.torvevia.bimodeler.bigf.helpers.SharedContext;
import com.torvevia.bimodeler.bigf.model.abstracts.AbstractModel;
import com.torvevia.bimodeler.bigf.model.abstracts.AbstractUndoRedoManager;
import com.torvevia.bimodeler.bigf.model.interfaces.ISelectableModel;
import com.torvevia.bimodeler.bigf.viewer.adapters.ContextMenuProvider;
import com.torvevia.bimodeler.bigf.viewer.adapters.DefaultContentProvider;
import com.torvevia.bimodeler.bigf.viewer.adapters.DefaultEngineListener;
import com.torvevia.bimodeler.bigf.viewer.adapters.DefaultEventProvider;
import com.torvevia.bimodeler.bigf.viewer.adapters.DefaultFigureProvider;
import com.torvevia.bimodeler.bigf.viewer.adapters.dnd.DragSourceAdapterEx;
import com.torvevia.bimodeler.bigf.viewer.adapters.dnd.DropTargetAdapterEx;
import com.torvevia.bimodeler.bigf.viewer.interfaces.IContextMenuListener;
import com.torvevia.bimodeler.bigf.viewer.interfaces.IEngineListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.eclipse.draw2d.AbstractRouter;
import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.FanRouter;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.PolylineConnection;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Region;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchSite;
import org.eclipse.ui.services.IDisposable;

/**
 * T is the element type the viewer shows as figures; P is only passed through to the model, the
 * engine listener and the drag source adapter.
 */
public abstract class AbstractViewer<T, P> implements ISelectionProvider, SharedContext.DrawingContextChangeListener {
	/**
	 * Values for setMode; in this class the mode is only stored and returned, and its effect is
	 * left to subclasses.
	 */
	public static final int UNRESTRICTED = -1;
	public static final int READ_ONLY = 0;

	/**
	 * Carries the previous selection alongside the new one. The internal selection listener built
	 * in setInput casts every event it receives to this type, and fireSelectionChanged is what
	 * creates these events.
	 */
	public static class SelectionChangedEventEx extends SelectionChangedEvent {
		private static final long serialVersionUID = 3221250591827452760L;
		private IStructuredSelection oldSelection = null;

		public SelectionChangedEventEx(ISelectionProvider source, IStructuredSelection newSelection, IStructuredSelection oldSelection) {
			super(source, newSelection);
			this.oldSelection = oldSelection;
		}

		@Override
		public IStructuredSelection getSelection() {
			// The cast holds because the constructor only accepts an IStructuredSelection.
			return (IStructuredSelection) super.getSelection();
		}

		public IStructuredSelection getOldSelection() {
			return this.oldSelection;
		}
	}


	/**
	 * setInput uses these factories. The figure provider, tooltip provider and engine listener are
	 * recreated on every input change, the content provider only when none exists yet, and the
	 * event provider only while the current one is a DefaultEventProvider.
	 */
	protected abstract AbstractEventProvider<T> createEventProvider();
	protected abstract AbstractFigureProvider<T> createFigureProvider();
	protected abstract AbstractContentProvider<T> createContentProvider();
	protected abstract IEngineListener<T, P> createEngineListener();
	protected abstract AbstractTooltipProvider<T> createTooltipProvider();

	/**
	 * Called once per element, after its figure's events are hooked in loadFromModel and after
	 * they are unhooked in unloadFromUI.
	 */
	protected abstract void hookModel(final T t);
	protected abstract void unhookModel(final T t);

	/**
	 * Provider fields may stay null until their getters run; the getters then create default
	 * implementations.
	 */
	private AbstractContentProvider<T> contentProvider = null;
	private AbstractFigureProvider<T> figureProvider = null;
	private AbstractEventProvider<T> eventProvider = null;
	private IEngineListener<T, P> engineListener = null;
	private AbstractTooltipProvider<T> tooltipProvider = null;
	private ContextMenuProvider contextMenuProvider = null;

	/**
	 * add and remove calls keep at most one entry for each listener.
	 */
	private List<ISelectionChangedListener> selectionListeners = new ArrayList<>();

	/**
	 * Set by updateRouter to a FanRouter that hands on to getMainRouter(). While it is null,
	 * routeConnection and routeConnections do nothing.
	 */
	private AbstractRouter connectionRouter = null;

	private T input = null;
	private RootFigure.IFigureContentListener contentListener = null;
	/**
	 * Replaced on each setSelection and reset. Only removeFromSelection swaps its contents in
	 * place, and it fires no event.
	 */
	private TemplatedStructuredSelection<T> selection = new TemplatedStructuredSelection<>();
	private DragSourceAdapterEx<T, P> dragSourceAdapter = null;
	private DropTargetAdapterEx dropTargetAdapter = null;
	protected AbstractViewerCanvas<T, P> canvas = null;
	/**
	 * Elements are recorded even when their figure is missing or not IHighlightable, so that
	 * resetAppearance can visit them later. The getters return these live lists.
	 */
	protected List<T> highlightedElements = new ArrayList<T>();
	protected List<T> dimmedElements = new ArrayList<T>();
	protected SharedContext sharedContext = null;
	/**
	 * Passed to IHighlightable.dim() by dimElements.
	 */
	protected int dimmedValue = IHighlightable.DIMMED_VALUE;

	/**
	 * Queues drained by deferred runnables. The matching loadInProgress and unloadInProgress flags
	 * ensure only one runnable is scheduled per queue at a time.
	 */
	private List<T> pendingLoads = new ArrayList<>();
	private List<T> pendingUnloads = new ArrayList<>();
	private ISelectionChangedListener selectionListener;
	private AbstractModel<T, P> model;
	/**
	 * Local copy of the key modifier listeners, so setInput can re-register them on a freshly
	 * created event provider.
	 */
	private ArrayList<AbstractEventProvider.IKeyModifierListener> listeners = new ArrayList<AbstractEventProvider.IKeyModifierListener>();

	protected boolean refreshing = false;
	private boolean loadInProgress = false;
	private boolean unloadInProgress = false;
	private IWorkbenchSite site = null;
	private String id = null;
	private int mode = UNRESTRICTED;
	private boolean useSelectionFigures = true;
	private boolean isCenterOnSelection = true;
	/**
	 * Scale fractions from setAvailableScales; null until that method is called.
	 */
	private double[] discreteScaleValues = null;
	private T focusedElement;

	// time at which the root figure was last loaded
	private long globalTicks;

	/**
	 * Disposing the canvas calls dispose(), which ends the viewer's lifetime. sharedContext may be
	 * null, in which case no drawing-context listener is registered.
	 */
	public AbstractViewer(AbstractViewerCanvas<T, P> canvas, IWorkbenchSite site, SharedContext sharedContext) {
		this.canvas = canvas;
		this.site = site;
		canvas.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				dispose();
			}
		});
		this.sharedContext = sharedContext;

		if (sharedContext != null) {
			sharedContext.addDrawingContextChangeListener(this);
		}
	}

	public T getInput() {
		return input;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public int getDimmedValue() {
		return dimmedValue;
	}

	public void setDimmedValue(int value) {
		dimmedValue = value;
	}

	/**
	 * Uses getFigureNoCreate, so elements without a figure get no figure made for them but are
	 * still recorded. Dimming the same element twice records it twice.
	 */
	public void dimElements(List<? extends T> elements) {
		for (T element : elements) {
			IFigure figure = getFigureProvider().getFigureNoCreate(element);
			if (figure instanceof IHighlightable) {
				((IHighlightable) figure).dim(getDimmedValue());
			}
			dimmedElements.add(element);
		}
	}

	public void highlightElements(List<? extends T> elements) {
		for (T element : elements) {
			IFigure figure = getFigureProvider().getFigureNoCreate(element);
			if (figure instanceof IHighlightable) {
				((IHighlightable) figure).highlight();
			}
			highlightedElements.add(element);
		}
	}

	/**
	 * Both lists are walked before being cleared, so each recorded element gets reset() even if it
	 * was both dimmed and highlighted.
	 */
	public void resetAppearance() {
		for (T element : dimmedElements) {
			IFigure figure = getFigureProvider().getFigureNoCreate(element);
			if (figure instanceof IHighlightable) {
				((IHighlightable) figure).reset();
			}
		}
		for (T element : highlightedElements) {
			IFigure figure = getFigureProvider().getFigureNoCreate(element);
			if (figure instanceof IHighlightable) {
				((IHighlightable) figure).reset();
			}
		}
		dimmedElements.clear();
		highlightedElements.clear();
	}

	public List<T> getDimmedElements() {
		return dimmedElements;
	}

	public List<T> getHighlightedElements() {
		return highlightedElements;
	}

	/**
	 * Returns an empty list here, so routeConnections routes nothing unless a subclass overrides
	 * this.
	 */
	public List<? extends T> getConnections() {
		return new ArrayList<>();
	}

	public boolean isSelectionEmpty() {
		if (getSelection().size() == 0) {
			return true;
		}
		return false;
	}

	/**
	 * This gives a rough estimate of the required dimensions to display all
	 * content. The implementation is quite memory hungry and time
	 * consuming, so this method shouldn't be called too often.
	 * Subclasses should override the {@link #isBoundaryFigure} method
	 * to refine which figures are to be taken into account.
	 */
	@SuppressWarnings("deprecation")
	public Dimension getDimensions() {
		// Unions the bounds of every boundary figure into an SWT Region and adds 32 pixels of
		// padding. For example, figures at (0,0,100,50) and (200,100,50,50) give bounds 250x150
		// and a result of 282x182. Only width and height are returned, so the union's origin is
		// ignored.
		Region region = new Region();
		for (IFigure figure : getFigureProvider().getAllFigures()) {
			if (isBoundaryFigure(figure)) {
				Rectangle rect = figure.getBounds();
				region.add(rect.x, rect.y, rect.width, rect.height);
			}
		}

		org.eclipse.swt.graphics.Rectangle regionBounds = region.getBounds();
		regionBounds.width += 32;
		regionBounds.height += 32;
		// Region holds an operating-system resource and must be disposed once its bounds are read.
		region.dispose();
		return new Dimension(regionBounds.width, regionBounds.height);
	}

	/**
	 * Subclasses can deny access to a given element based on some rules, for example
	 * the total number of other elements already loaded. Selection, Dim, and Highlight
	 * behave differently in such case this method gives a special mode of operation
	 *
	 * @param mode One of UNRESTRICTED/-1 or READ_ONLY/0
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}

	public int getMode() {
		return mode;
	}

	public int getBigNudge() {
		return 10;
	}

	/**
	 * Does nothing by default.
	 */
	public void nudgeElements(List<T> elements, Point nudge) {

	}

	/**
	 * Becomes the next router behind the FanRouter built in updateRouter.
	 */
	protected AbstractRouter getMainRouter()
	{
		return new DirectConnectionRouter();
	}

	/**
	 * By default, every connection shares the viewer's router.
	 */
	protected AbstractRouter getRouterForConnection(T element)
	{
		return getConnectionRouter();
	}

	/**
	 * Builds a new FanRouter on each call and reassigns a router to every PolylineConnection found
	 * among all figures, using SelectionHelper with PolylineConnection.class. Runs from the
	 * default onLoadComplete.
	 */
	public final void updateRouter()
	{
		FanRouter fanRouter = new FanRouter();
		AbstractRouter mainRouter = getMainRouter();
		fanRouter.setNextRouter(mainRouter);
		setConnectionRouter(fanRouter);

		AbstractFigureProvider<T> figureProvider = getFigureProvider();
		for (PolylineConnection connection : SelectionHelper.getSelectedObjects(new StructuredSelection(figureProvider.getAllFigures()), PolylineConnection.class))
		{
			if (connection != null) {
				connection.setConnectionRouter(getRouterForConnection(figureProvider.getElement(connection)));
			}
		}
	}

	public final DragSourceAdapterEx<T, P> getDragSourceAdapter() {
		return dragSourceAdapter;
	}

	public final DropTargetAdapterEx getDropTargetAdapter() {
		return dropTargetAdapter;
	}

	public final void setDragSourceAdapter(DragSourceAdapterEx<T, P> dragSourceAdapter) {
		this.dragSourceAdapter = dragSourceAdapter;
	}

	public final void setDropTargetAdapter(DropTargetAdapterEx dropTargetAdapter) {
		this.dropTargetAdapter = dropTargetAdapter;
	}

	public final AbstractViewerCanvas<T, P> getCanvas() {
		return canvas;
	}

	public final SharedContext getSharedContext() {
		return sharedContext;
	}

	public final void updateFigure(T element) {
		getFigureProvider().updateFigure(element);
	}

	/**
	 * The listener is recorded locally as well as on the event provider, so it survives the event
	 * provider being replaced in setInput.
	 */
	public final void addKeyModifierListener(AbstractEventProvider.IKeyModifierListener listener) {
		if (listeners.contains(listener) == false) {
			listeners.add(listener);
			getEventProvider().addKeyModifierListener(listener);
		}
	}

	public final void removeKeyModifierListener(AbstractEventProvider.IKeyModifierListener listener) {
		if (listeners.contains(listener) == true) {
			listeners.remove(listener);
			getEventProvider().removeKeyModifierListener(listener);
		}
	}

	/*
	 * Manages disposal and calls on dispose the derived class disposal
	 */
	protected final void dispose() {
		// Figures are disposed and the engine listener removed before the shared context listener
		// is dropped. Subclass cleanup in onDispose comes last.
		reset(false);
		if (sharedContext != null) {
			sharedContext.removeDrawingContextChangeListener(this);
		}
		onDispose();
	}

	/**
	 * @param unloadUI true to unload the viewer from the UI but keep the model alive,
	 *                 false to dispose all figures
	 */
	protected final void reset(boolean unloadUI) {
		/*
		 * If all figures should be disposed.
		 * We call dispose on all figures
		 */
		if (unloadUI == false){
			// Disposes figures without detaching them or unhooking the model; the unloadUI=true
			// branch walks unloadFromUI from the input instead.
			for (IFigure f : getFigureProvider().getAllFigures()) {
				if (f instanceof IDisposable) {
					((IDisposable) f).dispose();
				}
			}
		}
		else
			unloadFromUI(getInput());

		// Detaches the current engine listener from the model, so the model must still be set.
		setEngineListener(null);
		// The selection is emptied without firing an event. The internal listener is dropped so
		// that the next setInput creates it again.
		selection = new TemplatedStructuredSelection<>(StructuredSelection.EMPTY);
		removeSelectionChangedListener(selectionListener);
		selectionListener = null;
	}

	public final AbstractModel<T, P> getModel() {
		return model;
	}

	public final void setModel(AbstractModel<T, P> newModel) {
		AbstractModel<T, P> oldModel = model;
		// modelChanged runs only when the reference actually changes.
		if (oldModel != newModel){
			model = newModel;
			modelChanged(oldModel, newModel);
		}
	}

	public final void setInput(T newInput) {
		if (model == null) {
			throw new RuntimeException("Model must be set before input");
		}

		T oldInput = this.input;
		// Passing the current input again is a no-op and does not reload anything.
		if (oldInput == newInput) {
			return;
		}

		// Unloads the old input's figures while the old figure provider still holds them.
		reset(true);

		if (contentProvider == null) {
			contentProvider = createContentProvider();
		}
		AbstractFigureProvider<T> oldFigureProvider = getFigureProvider();
		figureProvider = createFigureProvider();
		// Label providers carry over from the old figure provider to the new one.
		for (LabelProvider labelProvider : oldFigureProvider.getLabelProviders()) {
			figureProvider.addLabelProvider(labelProvider);
		}
		// A non-default event provider is kept as is. A default one is disposed and recreated, and
		// the key modifier listeners are re-added from the local list.
		if (eventProvider instanceof DefaultEventProvider) {
			eventProvider.dispose();

			eventProvider = createEventProvider();
			for (AbstractEventProvider.IKeyModifierListener listener : listeners) {
				eventProvider.addKeyModifierListener(listener);
			}
		}
		figureProvider.setTooltipHelper(new TooltipHelper(canvas));
		setTooltipProvider(createTooltipProvider());

		// Assigned before inputChanged and createEngineListener run, so both see the new input.
		this.input = newInput;

		inputChanged(oldInput, newInput);
		setEngineListener(createEngineListener());

		initialize();

		// Created once and reused for every input; loadFromModel registers it on each new root
		// figure.
		if (contentListener == null) {
			contentListener = new RootFigure.IFigureContentListener() {

				// New connections take the router that updateRouter would give them at the time they
				// are added.
				public void figureAdded(IFigure child) {
					// Some connections rely on having the DummyJoinFigure route them
					if (child instanceof PolylineConnection && !(child instanceof DummyJoinFigure)) {
						((PolylineConnection) child).setConnectionRouter(getRouterForConnection(getFigureProvider().getElement(child)));
					}
				}

				// Removed connections lose their router, so a figure that is added back receives
				// one again from figureAdded.
				public void figureRemoved(IFigure child) {
					if (child instanceof PolylineConnection) {
						((PolylineConnection) child).setConnectionRouter(null);
					}
				}
			};
		}

		/*
		 * INPUT CHANGED MUST BE CALLED BEFORE LOAD FROM MODEL, BECAUSE VIEWERS
		 * MUST SET CORRECTLY ONCE AND FOR ALL THEIR PROVIDERS
		 */
		onBeforeRootLoad();

		// Loads the input and, depth first, its displayable children.
		loadFromModel(newInput);
		onAfterRootLoad();

		/*
		 * Called after the load from model. In some cases (viewer containing other viewers)
		 * loadFromModel can only be launched after the other viewer is created.
		 */
		if (selectionListener == null) {
			// Disposes the selection figure of every old element, then creates one for every new
			// element. An element in both lists therefore has its selection figure disposed and
			// recreated.
			selectionListener = new ISelectionChangedListener() {

				public void selectionChanged(SelectionChangedEvent event) {

					if (getUseSelectionFigures() == false) {
						return;
					}
					SelectionChangedEventEx eventEx = (SelectionChangedEventEx) event;
					List<T> newSelection = eventEx.getSelection().toList();
					List<T> oldSelection = eventEx.getOldSelection().toList();

					for (T elementToDeselect : oldSelection) {
						IFigure figure = getFigureProvider().getFigureNoCreate(elementToDeselect);
						if (figure instanceof ISelectableFigure) {
							((ISelectableFigure) figure).disposeSelectionFigure();
						}
					}

					for (T elementToSelect : newSelection) {
						IFigure figure = getFigureProvider().getFigureNoCreate(elementToSelect);
						if (figure instanceof ISelectableFigure) {
							ISelectableFigure.SelectableImpl.createSelectionFigure((ISelectableFigure) figure);
						}
					}
				}
			};
			addSelectionChangedListener(selectionListener);
		}
	}

	public final boolean isCenterOnSelection() {
		return this.isCenterOnSelection;
	}

	public final void setCenterOnSelection(boolean isCenterOnSelection) {
		this.isCenterOnSelection = isCenterOnSelection;
	}

	/**
	 * Invalidates the root, forces an update-manager pass so layout happens now, then repaints the
	 * canvas.
	 */
	public final void refreshAll() {
		getRootFigure().invalidate();
		getRootFigure().getUpdateManager().performUpdate();
		canvas.redraw();
	}

	public final void forceUpdate() {
		getFigureProvider().updateAll();
	}

	/**
	 * Attaches a figure for the element, hooks its events and model, recurses into its displayable
	 * children, and queues extra dependencies. Elements for which canHandle is false are skipped
	 * together with their whole subtree.
	 */
	public final void loadFromModel(T element) {
		if (!canHandle(element)) {
			return;
		}

		IFigure figure = getFigureProvider().attach(element);
		// Only the root figure gets the load time stamp and the marquee and content listeners.
		if (figure == getRootFigure() && getRootFigure() != null) {
			globalTicks = System.currentTimeMillis();

			getRootFigure().addMarqueeSelectionListener(eventProvider);
			getRootFigure().addContentListener(contentListener);
		}

		getEventProvider().hookEvents(figure);
		hookModel(element);

		for (T child : getContentProvider().getDisplayableChildren(element)) {
			loadFromModel(child);
		}

		// Dependencies are not loaded here; they are queued and loaded later on the SWT event
		// loop.
		if (getLoadDependencies(element).size() > 0) {
			deferredLoadDependencies(element);
		}

		/*
		 * Publics hooks
		 */
		if (element != null) {
			onLoad(element);
		}

		/*
		 * Loading of the root is complete unless dependencies are still pending.
		 */
		if (figure == getRootFigure()) {
			// Children have already been loaded by this point. If any of them queued dependencies,
			// onLoadComplete is left to the deferred runnable, so it runs after those dependencies
			// are loaded.
			if (pendingLoads.isEmpty()) {
				onLoadComplete();
			}
		}
	}

	/**
	 * Returns early only when the element is neither loaded nor handled by this viewer. Children
	 * are unloaded before their parent.
	 */
	public final void unloadFromUI(T element) {
		if (getFigureProvider().isLoaded(element) == false && canHandle(element) == false) {
			return;
		}

		RootFigure rootFigure = getRootFigureNoCreate();
		T root = getFigureProvider().getElement(rootFigure);

		List<T> children;
		// For the root, every loaded element except the root itself is unloaded, not just its
		// displayable children.
		if (element == root) {
			children = getFigureProvider().getAllElements();
			children.remove(root);
		} else {
			children = Arrays.asList(getContentProvider().getDisplayableChildren(element));
		}
		for (T child : children) {
			unloadFromUI(child);
		}

		// Focus is cleared while the element's figure can still be found.
		if (element == focusedElement) {
			killFocus();
		}
		IFigure figure = getFigureProvider().detach(element);
		if (figure == root && root != null) {
			rootFigure.removeMarqueeSelectionListener(eventProvider);
			rootFigure.removeContentListener(contentListener);
		}

		getEventProvider().unhookEvents(figure);
		unhookModel(element);

		if (getUnloadDependencies(element).size() > 0) {
			unloadDependencies(element);
		}

		// The element leaves the cached selection without an event or ISelectableModel flag
		// change. Its figure is disposed last, after all unhooking.
		if (element != null) {
			onUnload(element);
			removeFromSelection(element);
		}

		if (figure instanceof IDisposable) {
			((IDisposable) figure).dispose();
		}
	}

	/**
	 * Turns percentages into fractions, for example {50, 100, 200} becomes {0.5, 1.0, 2.0}. The
	 * values are pushed to the root figure if one exists.
	 */
	public final void setAvailableScales(int[] intScaleValues) {
		discreteScaleValues = new double[intScaleValues.length];
		for (int i = 0; i < discreteScaleValues.length; i++) {
			discreteScaleValues[i] = intScaleValues[i] / 100.0;
		}
		if (getRootFigure() != null) {
			getRootFigure().updateAvailableScaleValues(discreteScaleValues);
		}
	}

	public final double[] getAvailableScaleValues() {
		return discreteScaleValues;
	}

	public final void setScale(double scale) {
		getRootFigure().setScale(scale);
	}

	public final double getScale() {
		return getRootFigure().getScale();
	}

	/**
	 * Unlike getRootFigureNoCreate, this goes through getFigure rather than getFigureNoCreate.
	 */
	public final RootFigure getRootFigure() {
		return (RootFigure) getFigureProvider().getFigure(getInput());
	}

	public final RootFigure getRootFigureNoCreate() {
		return (RootFigure) getFigureProvider().getFigureNoCreate(getInput());
	}

	public final AbstractContentProvider<T> getContentProvider() {
		if (contentProvider == null) {
			contentProvider = new DefaultContentProvider<T>();
		}
		return contentProvider;
	}

	public final AbstractFigureProvider<T> getFigureProvider() {
		if (figureProvider == null) {
			figureProvider = new DefaultFigureProvider<T>(this);
		}
		return figureProvider;
	}

	public final AbstractEventProvider<T> getEventProvider() {
		if (eventProvider == null) {
			eventProvider = new DefaultEventProvider<T>(this);
		}
		return eventProvider;
	}

	public final void setContextMenuProvider(ContextMenuProvider contextMenuProvider) {
		this.contextMenuProvider = contextMenuProvider;
	}

	public final ContextMenuProvider getContextMenuProvider() {
		return contextMenuProvider;
	}

	/**
	 * element may be an IStructuredSelection, a List or a single object. When clear is false, the
	 * previous elements keep their order and new ones are appended without duplicates. For
	 * example, previous [input, a] plus [b] gives [a, b] when the input is exclusive. A null
	 * element empties the selection whatever clear is.
	 */
	public final void setSelection(Object element, boolean clear) {
		IStructuredSelection previousSelection = getSelection();
		List<?> previouslySelectedElements = previousSelection.toList();

		if (element != null) {
			List<Object> newlySelectedElements = new ArrayList<>();

			if (element instanceof IStructuredSelection) {
				newlySelectedElements.addAll(((IStructuredSelection) element).toList());
			} else if (element instanceof List) {
				newlySelectedElements.addAll(((List<?>) element));
			} else {
				newlySelectedElements.add(element);
			}

			if (clear == false) {
				if ((newlySelectedElements.size() > 0) && (isInputExclusiveSelection() == true)
						&& previouslySelectedElements.contains(getInput())) {
					previouslySelectedElements.remove(getInput());
				}

				List<Object> allSelectedElements = new ArrayList<>();
				allSelectedElements.addAll(previouslySelectedElements);
				for (Object o : newlySelectedElements) {
					if (previouslySelectedElements.contains(o) == false) {
						allSelectedElements.add(o);
					}
				}

				newlySelectedElements = new ArrayList<>(allSelectedElements);
			}

			IStructuredSelection newSelection;
			// Zero elements give the shared EMPTY selection and one element gives a single-element
			// selection.
			if (newlySelectedElements.size() == 0) {
				newSelection = StructuredSelection.EMPTY;
			} else if (newlySelectedElements.size() == 1) {
				newSelection = new StructuredSelection(newlySelectedElements.get(0));
			} else {
				newSelection = new StructuredSelection(newlySelectedElements);
			}

			/*
			 * Bring the selected figures to the front.
			 */
			for (Object o : newlySelectedElements) {
				// Uses getFigure, not getFigureNoCreate, to bring each selected figure to the
				// front.
				IFigure figure = getFigureProvider().getFigure((T) o);
				getRootFigure().bringToFront(figure);
			}

			setSelection(newSelection);
		} else {
			setSelection(StructuredSelection.EMPTY);
		}
	}

	public final void setSelection(ISelection selection) {
		// A null selection counts as empty. Any other selection must be an IStructuredSelection,
		// or the cast fails.
		if (selection == null) {
			selection = StructuredSelection.EMPTY;
		}

		IStructuredSelection structuredSelection = (IStructuredSelection) selection;
		List<Object> oldSelection = new ArrayList<>(this.selection.toList());
		List<Object> newSelection = new ArrayList<>(structuredSelection.toList());

		List<Object> elementsToDeselect = new ArrayList<>(oldSelection);
		List<Object> elementsToSelect = new ArrayList<>(newSelection);

		// Only the difference is toggled. For example, old [a, b] and new [b, c] give deselect [a]
		// and select [c].
		elementsToDeselect.removeAll(newSelection);
		elementsToSelect.removeAll(oldSelection);

		for (Object selectedElement : elementsToDeselect) {
			if (selectedElement instanceof ISelectableModel) {
				((ISelectableModel) selectedElement).setSelected(false);
			}
		}

		for (Object selectedElement : elementsToSelect) {
			if (selectedElement instanceof ISelectableModel) {
				((ISelectableModel) selectedElement).setSelected(true);
			}
		}

		// Stored before the hook and listeners run, so getSelection already returns the new state.
		// Listeners still receive the full old and new lists, not the difference.
		this.selection = new TemplatedStructuredSelection<>(structuredSelection);

		onSelectionChanged(elementsToDeselect, elementsToSelect);

		fireSelectionChanged(newSelection, oldSelection);

		// Reveal is skipped when the selection contains the input itself.
		if (isCenterOnSelection() && !this.selection.isEmpty() && !this.selection.toList().contains(input)) {
			reveal(this.selection.toList());
		}
	}

	@Override
	public final TemplatedStructuredSelection<T> getSelection() {
		return selection;
	}

	@Override
	public final void addSelectionChangedListener(ISelectionChangedListener listener) {
		if (!selectionListeners.contains(listener)) {
			selectionListeners.add(listener);
		}
	}

	@Override
	public final void removeSelectionChangedListener(ISelectionChangedListener listener) {
		if (selectionListeners.contains(listener)) {
			selectionListeners.remove(listener);
		}
	}

	/**
	 * Each listener gets its own event object.
	 */
	protected final void fireSelectionChanged(List<?> newSelection, List<?> oldSelection) {
		for (ISelectionChangedListener listener : selectionListeners) {
			listener.selectionChanged(new SelectionChangedEventEx(this, new StructuredSelection(newSelection), new StructuredSelection(oldSelection)));
		}
	}

	public final IEngineListener<T, P> getEngineListener() {
		// With no listener set, this returns a new DefaultEngineListener on each call without
		// storing it.
		return engineListener != null ? engineListener : new DefaultEngineListener<T, P>();
	}

	/**
	 * The previous listener, even a null one, is removed from the model before the new one is
	 * added. This requires a model.
	 */
	public final void setEngineListener(IEngineListener<T, P> engineListener) {
		if (this.engineListener != engineListener) {
			getModel().removeEngineListener(this.engineListener);
			this.engineListener = engineListener;
			if (engineListener != null) {
				getModel().addEngineListener(engineListener);
			}
		}
	}

	public final AbstractTooltipProvider<T> getTooltipProvider() {
		return tooltipProvider;
	}

	public final void setTooltipProvider(AbstractTooltipProvider<T> tooltipProvider) {
		this.tooltipProvider = tooltipProvider;
	}

	/**
	 * Updates the figure of the element and those of its direct displayable children.
	 */
	protected final void refreshVisuals(T element) {
		updateFigure(element);

		for (T child : contentProvider.getDisplayableChildren(element)) {
			updateFigure(child);
		}
	}

	public final void addContextMenuListener(IContextMenuListener listener) {
		if (contextMenuProvider != null) {
			contextMenuProvider.addContextMenuListener(listener);
		}
	}

	public final void removeContextMenuListener(IContextMenuListener listener) {
		if (contextMenuProvider != null) {
			contextMenuProvider.removeContextMenuListener(listener);
		}
	}

	/**
	 * Queues the entity once and schedules at most one runnable until the current one has run.
	 */
	protected final void deferredLoadDependencies(final T entity) {
		if (pendingLoads.contains(entity) == false) {
			pendingLoads.add(entity);
		}

		if (loadInProgress == true) {
			return;
		}
		loadInProgress = true;

		Display display = getCanvas().getDisplay();
		display.asyncExec(new Runnable() {

			public void run() {
				// If the canvas was disposed before the runnable ran, nothing is loaded.
				if (getCanvas().isDisposed() == true) {
					return;
				}
				// By index, since a dependency with dependencies of its own queues itself here.
				for (int i = 0; i < pendingLoads.size(); i++) {
					List<T> dependencies = getLoadDependencies(pendingLoads.get(i));

					for (T dependency : dependencies) {
						loadFromModel(dependency);
					}
				}
				// After the whole queue is drained, including entries added while it was being
				// loaded, onLoadComplete runs once.
				pendingLoads.clear();
				loadInProgress = false;
				onLoadComplete();
			}
		});
	}

	/**
	 * Returns the manager it replaced, so the caller can restore it later.
	 */
	public final AbstractUndoRedoManager<T, P> setUndoRedoManager(AbstractUndoRedoManager<T, P> newManager) {
		AbstractUndoRedoManager<T, P> oldManager = getModel().getUndoRedoManager();
		getModel().setUndoRedoManager(newManager);
		return oldManager;
	}

	/**
	 * The element's own ISelectableModel flag, kept in step by setSelection, takes precedence over
	 * the cached selection.
	 */
	public final boolean isSelected(T element) {
		boolean selected;

		if (element instanceof ISelectableModel) {
			selected = ((ISelectableModel) element).isSelected();
		} else {
			selected = getSelection().toList().contains(element);
		}

		return selected;
	}

	public final AbstractRouter getConnectionRouter() {
		return connectionRouter;
	}

	public final void setConnectionRouter(AbstractRouter connectionRouter) {
		this.connectionRouter = connectionRouter;
	}

	public final void routeConnections() {
		if (connectionRouter != null) {
			List<? extends T> connections = getConnections();
			for (T connection : connections) {
				routeConnection(connection);
			}
		}
	}

	/**
	 * Invalidates the connection's route before routing it again. getFigure may create the figure.
	 */
	public final void routeConnection(T connection) {
		if ((connectionRouter != null && connection != null)) {
			IFigure connectionFigure = getFigureProvider().getFigure(connection);
			if (connectionFigure instanceof Connection) {
				connectionRouter.invalidate((Connection) connectionFigure);
				connectionRouter.route((Connection) connectionFigure);
			}
		}
	}

	public final IWorkbenchSite getSite() {
		return site;
	}

	/**
	 * Places the element's scaled bounds in the middle of the canvas. For example, at scale 1 on
	 * an 800x600 canvas, bounds (1000,500,200,100) give offsets 300 and 250 and a view location of
	 * (700,250). The scroll happens later on the event loop.
	 */
	@SuppressWarnings("deprecation")
	public final void centerOnSelection(T element) {
		IFigure figure = getFigureProvider().getFigureNoCreate(element);
		if (figure == null) {
			return;
		}

		Rectangle elementsBounds = figure.getBounds().getCopy();
		Rectangle canvasBounds = toDraw2Rect(getCanvas().getBounds());
		double scale = getRootFigure().getScale();
		elementsBounds.scale(scale);
		int offsetX = (int) ((canvasBounds.width - elementsBounds.width) / 2d);
		int offsetY = (int) ((canvasBounds.height - elementsBounds.height) / 2d);

		// Display.getCurrent() is only non-null on the UI thread, so this must be called there.
		Display.getCurrent().asyncExec(new Runnable() {
			public void run() {
				canvas.getViewport().setViewLocation(elementsBounds.x - offsetX, elementsBounds.y - offsetY);
			}
		});
	}

	/**
	 * A null list reveals every element. The zoom never exceeds the current scale
	 * and is snapped to an available scale. For example, at scale 1 on an 800x600 canvas, a
	 * 1600x600 region gives min(1, 0.5, 1.0) = 0.5.
	 */
	@SuppressWarnings("deprecation")
	public final void reveal(List<? extends T> elements) {
		Region region = new Region();
		/*
		 *  Safeguard here, if elements is null, the user is trying to reveal all.
		 */
		if (elements == null) {
			elements = getFigureProvider().getAllElements();
		}
		for (T element : elements) {
			IFigure figure = getFigureProvider().getFigureNoCreate(element);
			// Elements without a figure add nothing. An empty region yields a 0x0 box, whose
			// divisors then fall back to 1.
			if (figure == null) {
				continue;
			}
			Rectangle bounds = figure.getBounds();
			region.add(new org.eclipse.swt.graphics.Rectangle(bounds.x, bounds.y, bounds.width, bounds.height));
		}

		Rectangle regionBounds = toDraw2Rect(region.getBounds());
		Rectangle idealCanvasBounds = regionBounds.getCopy();

		double idealScaleX = getCanvas().getBounds().width / ((idealCanvasBounds.width != 0) ? idealCanvasBounds.width : 1D);
		double idealScaleY = getCanvas().getBounds().height / ((idealCanvasBounds.height != 0) ? idealCanvasBounds.height : 1D);

		// A canvas with zero width or height would give a scale of 0, so 1 is used instead.
		if (idealScaleX == 0) {
			idealScaleX = 1D;
		}

		if (idealScaleY == 0) {
			idealScaleY = 1D;
		}

		double idealScale = Math.min(getRootFigure().getScale(), Math.min(idealScaleX, idealScaleY));
		idealScale = getRootFigure().getClosestScale(idealScale, true);
		getRootFigure().setScale(idealScale);

		// Scrolls to the region's origin at the new scale.
		final int offsetX = (int) (idealCanvasBounds.x * idealScale);
		final int offsetY = (int) (idealCanvasBounds.y * idealScale);
		Display.getCurrent().asyncExec(new Runnable() {
			public void run() {
				canvas.getViewport().setViewLocation(offsetX, offsetY);
			}
		});

		region.dispose();
	}

	public final Point getScrolledLocation() {
		// Scrollbar positions are in scaled pixels; dividing by the scale gives figure
		// coordinates. At scale 2, scrollbars (400,200) give (200,100).
		return new Point(canvas.getHorizontalBar().getSelection(), canvas.getVerticalBar().getSelection()).getScaled(1d / getRootFigure().getScale());
	}

	protected final Rectangle toDraw2Rect(org.eclipse.swt.graphics.Rectangle swtRect) {
		return new Rectangle(swtRect.x, swtRect.y, swtRect.width, swtRect.height);
	}

	/**
	 * This function translates a DRAW2D rectangle to a SWT rectangle
	 */
	protected final org.eclipse.swt.graphics.Rectangle toSWTRect(Rectangle draw2DRect) {
		return new org.eclipse.swt.graphics.Rectangle(draw2DRect.x, draw2DRect.y, draw2DRect.width, draw2DRect.height);
	}

	/**
	 * Direct unload dependencies are unloaded at once, because syncExec from the UI thread runs
	 * immediately. Deferred unload dependencies are unloaded later in an asyncExec. Must be called
	 * on the UI thread.
	 */
	protected final void unloadDependencies(final T entity) {
		if (pendingUnloads.contains(entity) == false) {
			pendingUnloads.add(entity);
		}

		if (unloadInProgress == true) {
			return;
		}
		unloadInProgress = true;

		Display.getCurrent().syncExec(new Runnable() {
			public void run() {
				// By index, since a dependency with dependencies of its own queues itself here.
				for (int i = 0; i < pendingUnloads.size(); i++) {
					List<T> dependencies = getUnloadDependencies(pendingUnloads.get(i));
					for (T dependency : dependencies) {
						unloadFromUI(dependency);
					}
				}
			}
		});

		Display.getCurrent().asyncExec(new Runnable() {
			public void run() {
				for (int i = 0; i < pendingUnloads.size(); i++) {
					List<T> dependencies = getDeferredUnloadDependencies(pendingUnloads.get(i));
					for (T dependency : dependencies) {
						unloadFromUI(dependency);
					}
				}
				// The queue is cleared only after the deferred pass, so both passes see the same
				// entities.
				pendingUnloads.clear();
				unloadInProgress = false;
			}
		});
	}

	public final void layout() {
		getRootFigure().forceLayout();
	}

	/**
	 * Replaces the whole selection. When reveal is true, centering is forced on just for this call
	 * and the caller's setting is then restored.
	 */
	public final void select(T element, boolean reveal) {
		boolean oldCenter = isCenterOnSelection();
		if (reveal == true) {
			setCenterOnSelection(true);
		}

		setSelection(element, true);

		if (reveal == true) {
			setCenterOnSelection(oldCenter);
		}
	}

	public final void setFocus(T element) {
		/*
		 * If the element to focus on is already focused on, then
		 * there is not reason to focus on it.
		 */
		if (focusedElement == element){
			return;
		}

		// Only figures implementing IFocusable take focus. For any other element, the current
		// focus stays as it is.
		IFigure figure = getFigureProvider().getFigureNoCreate(element);
		if (figure instanceof IFocusable){
			killFocus();
			((IFocusable)figure).setFocus();
			this.focusedElement = element;
		}
	}

	public final void killFocus() {
		if (focusedElement != null){
			// Assumes the focused element's figure is still attached and implements IFocusable, as
			// setFocus required.
			IFocusable focus = (IFocusable)getFigureProvider().getFigureNoCreate(focusedElement);
			focus.killFocus();
			focusedElement = null;
		}
	}

	public final T getFocus() {
		return focusedElement;
	}

	/**
	 * getDimensions only includes figures for which this returns true.
	 */
	protected boolean isBoundaryFigure(IFigure figure) {
		return true;
	}

	protected void initialize() {
	}

	protected void inputChanged(T oldInput, T newInput) {
	}

	protected void modelChanged(AbstractModel<T, P> oldModel, AbstractModel<T, P> newModel) {
	}

	protected void onSelectionChanged(List<Object> elementsToDeselect, List<Object> elementsToSelect) {
	}

	protected void onLoad(T element) {
	}

	protected void onUnload(T element) {
	}

	public boolean getUseSelectionFigures() {
		return useSelectionFigures;
	}

	public void setUseSelectionFigures(boolean useSelectionFigures) {
		this.useSelectionFigures = useSelectionFigures;
	}

	protected void onDispose() {
	}

	/**
	 * loadFromModel skips an element and its whole subtree when this returns false.
	 */
	protected boolean canHandle(T element) {
		return true;
	}

	/**
	 * Elements returned here are loaded on the event loop after the requesting element.
	 */
	protected List<T> getLoadDependencies(T element) {
		return new ArrayList<>();
	}

	/**
	 * Unloaded at once by unloadDependencies; getDeferredUnloadDependencies lists those unloaded
	 * afterwards on the event loop.
	 */
	protected List<T> getUnloadDependencies(T element) {
		return new ArrayList<>();
	}

	protected List<T> getDeferredUnloadDependencies(T element) {
		return new ArrayList<>();
	}

	protected void onAfterRootLoad() {
	}

	protected void onBeforeRootLoad() {
	}

	/**
	 * Overrides that skip calling super leave connection routers unset.
	 */
	protected void onLoadComplete() {
		updateRouter();
	}

	/**
	 * When selections are merged, true drops the input from the previous selection as soon as
	 * other elements are added.
	 */
	protected boolean isInputExclusiveSelection() {
		return true;
	}

	/**
	 * Remove the element from the cached selection, do it without firing a new
	 * selection. Used when deleting elements to reset the selection.
	 *
	 * @param element the element to remove
	 */
	private void removeFromSelection(T element) {
		// toList returns a copy, so it is changed and written back. No event fires and no
		// ISelectableModel flag changes.
		List<T> sel = selection.toList();
		sel.remove(element);
		selection.update(sel);
	}

	protected static final <C> List<C> cast(List<?> inputList, Class<C> clazz) {
		/*
		 * Safely return a list of the correct type
		 */
		ArrayList<C> res = new ArrayList<>();
		// Elements of other types are dropped silently; subclasses of clazz count as matches and
		// order is kept.
		for (Object o : inputList) {
			if (clazz.isAssignableFrom(o.getClass())) {
				res.add(clazz.cast(o));
			}
		}
		return res;
	}

	/**
	 * Throws ClassCastException unless o is an instance of clazz or a subclass.
	 */
	protected static final <C> C cast(Object o, Class<C> clazz) {
		/*
		 * Simply return the correct object.
		 */
		if (clazz.isAssignableFrom(o.getClass())) {
			return clazz.cast(o);
		}
		throw new ClassCastException("AbstractViewer.cast(): Wrong object type");
	}

	/**
	 * Checks only equal sizes and that every element of list1 occurs in list2, so [a, a, b] and
	 * [a, b, b] compare equal.
	 */
	protected static boolean equalsUnorderedList(List<?> list1, List<?> list2) {
		// quicker than transforming into set or sorting
		if (list1.size() != list2.size()) {
			return false;
		}

		for (Object obj1 : list1) {
			if (list2.contains(obj1) == false) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Structured selection whose elements are typed.
	 */
	public static class TemplatedStructuredSelection<Type> implements IStructuredSelection {

		protected List<Type> elements;

		public TemplatedStructuredSelection() {
			this.elements = new ArrayList<Type>();
		}

		/**
		 * Copies the given list, so later changes to the caller's list do not affect the
		 * selection.
		 */
		public TemplatedStructuredSelection(List<Type> selection) {
			this.elements = new ArrayList<Type>(selection);
		}

		@SuppressWarnings("unchecked")
		public TemplatedStructuredSelection(IStructuredSelection selection) {
			this();
			for (Object o : selection.toList()) {
				try {
					elements.add((Type) o);
				} catch (ClassCastException e) {
					// normal behaviour
				}
			}
		}

		/**
		 * Keeps the given list itself, not a copy.
		 */
		void update(List<Type> newSelection){
			this.elements = newSelection;
		}

		@Override
		public List<Type> toList() {
			// Returns a copy, so callers may modify it without touching the selection.
			return new ArrayList<Type>(elements);
		}

		@Override
		public Type getFirstElement() {
			return size() == 0 ? null : elements.get(0);
		}

		@Override
		public Iterator<Type> iterator() {
			return elements.iterator();
		}

		@Override
		public int size() {
			// A null list counts as empty here and in isEmpty.
			return (elements == null ? 0 : elements.size());
		}

		@Override
		public Object[] toArray() {
			return elements.toArray();
		}

		@Override
		public boolean isEmpty() {
			if (elements == null || elements.size() == 0) {
				return true;
			}
			return false;
		}
	}
}
