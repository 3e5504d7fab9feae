/*
 * Builds the zoomable, layered drawing surface of a diagram canvas. The constructor stacks a drag
 * layer and the table, connection, comment, selection and feedback layers into a freeform
 * viewport, makes that viewport the canvas contents, and hooks Ctrl+mouse-wheel zooming. Figures
 * passed to add and remove are routed to a layer by their type, and content listeners hear of each
 * change. A press on the drag layer starts a marquee whose bounds, in unscaled diagram
 * coordinates, are tested against layer children, and marquee listeners hear whenever the set of
 * hit figures changes. Zoom is snapped to an optional ascending list of allowed scales before zoom
 * listeners are told.
 */
package com.torvevia.bimodeler.bigf.figures;

import com.torvevia.bimodeler.bigf.figures.interfaces.IDragFeedback;
import com.torvevia.bimodeler.bigf.figures.interfaces.IExtendedFigure;
import com.torvevia.bimodeler.bigf.figures.interfaces.ISelectableFigure;
import com.torvevia.bimodeler.bigf.figures.utilitary.dnd.DragFigure;
import com.torvevia.bimodeler.bigf.figures.utilitary.LayerConstants;
import com.torvevia.bimodeler.bigf.figures.utilitary.dnd.DraggableFigure;
import com.torvevia.bimodeler.bigf.figures.utilitary.selection.AbstractSelectionFigure;
import com.torvevia.bimodeler.bigf.figures.utilitary.selection.SelectionFigure;
import com.torvevia.bimodeler.bigf.helpers.SharedContext;
import com.torvevia.bimodeler.bigf.viewer.abstracts.AbstractViewer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.FreeformLayer;
import org.eclipse.draw2d.FreeformLayout;
import org.eclipse.draw2d.FreeformViewport;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Layer;
import org.eclipse.draw2d.LineBorder;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.RectangleFigure;
import org.eclipse.draw2d.ScalableFreeformLayeredPane;
import org.eclipse.draw2d.ViewportLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PrecisionPoint;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * Root layer holding separate layers for tables, connections, comments, selection and feedback figures.
 * It also handles the marquee selection mechanism (@see {@link MarqueeFigure MarqueeFigure}).
 */
public abstract class RootFigure extends ScalableFreeformLayeredPane implements ISelectableFigure, IExtendedFigure {

	private FigureCanvas figureCanvas = null;
	private FreeformViewport viewport;
	private List<IFigureContentListener> contentListeners = new ArrayList<IFigureContentListener>();
	/**
	 * Figures hit by the marquee at its last differing update; marquee listeners receive this same
	 * list, so its contents change when the hit set changes again.
	 */
	private List<IFigure> intersectedFigures = new ArrayList<IFigure>();
	private List<IMarqueeSelectionListener> listeners = new ArrayList<IMarqueeSelectionListener>();
	private List<IZoomListener> zoomListeners = new ArrayList<IZoomListener>();
	private DragLayer dragLayer;
	/**
	 * Maps each source figure to the SelectionFigure added for it; add fills it, remove empties it
	 * and isSelected reads it.
	 */
	private Hashtable<IFigure, SelectionFigure> selectionFigures = new Hashtable<IFigure, SelectionFigure>();
	private boolean isDragging;
	/**
	 * Allowed zoom levels, or null for free zoom; getClosestScale expects them in ascending order.
	 */
	private double[] discreteScaleValues = null;
	private List<IScrollListener> scrollListeners = new ArrayList<IScrollListener>();
	/**
	 * SWT state mask of the last mouse press, release or double click seen by the drag layer;
	 * Shift in it widens what the marquee can hit.
	 */
	private int keyModifiers = 0;

	/**
	 * Called from the constructor, so a subclass must be able to return its viewer before its own
	 * constructor body runs.
	 */
	public abstract <T, P> AbstractViewer<T, P> getViewer();

	/**
	 * A listener that is notified when zoom changes.
	 */
	public static interface IZoomListener {

		/**
		 * Zoom has changed.
		 * @param newZoom The new zoom
		 */
		void zoomChanged(double newZoom);
	}

	/**
	 * A listener for content managed by the main figure (any added or removed figure).
	 */
	public static interface IFigureContentListener {

		/**
		 * A new figure has been added.
		 * @param child The child that has been added
		 */
		void figureAdded(IFigure child);

		/**
		 * A figure has been removed.
		 * @param child The child that has been removed
		 */
		void figureRemoved(IFigure child);
	}

	/**
	 * A listener that is notified when marquee selection intersects a list of figures
	 */
	public static interface IMarqueeSelectionListener {

		/**
		 * Notifies that the marquee intersects this list of figires
		 * @param figures The list of figures currently intersected by the marquee
		 */
		public void marqueeIntersect(List<IFigure> figures);
	}

	/**
	 * A layer covering the root figure's client area, used as the drop target for DnD
	 */
	public static class DragLayer extends DraggableFigure {

		protected RootFigure rootFigure;
		protected FigureCanvas figureCanvas;

		public DragLayer(FigureCanvas figureCanvas, RootFigure rootFigure) {
			this.figureCanvas = figureCanvas;
			this.rootFigure = rootFigure;
		}

		/**
		 * Accepts any point inside the root figure's client area, whatever this layer's own
		 * bounds, so presses anywhere on the diagram reach it.
		 */
		@Override
		public boolean containsPoint(int x, int y) {
			return rootFigure.getClientArea().contains(x, y);
		}

		@Override
		public SharedContext getSharedContext() {
			// No shared context is kept; setting one is ignored.
			return null;
		}

		@Override
		public void setSharedContext(SharedContext sharedContext) {
		}

		/**
		 * Records the modifiers first, so a marquee begun by this press reads the Shift state of
		 * this very event.
		 */
		@Override
		public void handleMousePressed(MouseEvent me) {
			rootFigure.updateKeyModifiers(me.getState());
			super.handleMousePressed(me);
			rootFigure.handleMousePressed(me);
		}

		/**
		 * Unlike a press, release and double click skip the superclass handling and only record
		 * modifiers and forward to the root figure.
		 */
		public void handleMouseReleased(MouseEvent me) {
			rootFigure.updateKeyModifiers(me.getState());
			rootFigure.handleMouseReleased(me);
		}

		public void handleMouseDoubleClicked(MouseEvent me) {
			rootFigure.updateKeyModifiers(me.getState());
			rootFigure.handleMouseDoubleClicked(me);
		}
	}

	/**
	 * Uses the default layer order, with tables added before connections.
	 */
	public RootFigure(FigureCanvas argFigureCanvas, double[] discreteScaleValues) {
		this(argFigureCanvas, discreteScaleValues, false);
	}

	/**
	 * Hook through which the drag layer records each mouse event's modifiers.
	 */
	void updateKeyModifiers(int argModifiers) {
		this.keyModifiers = argModifiers;
	}

	public RootFigure(FigureCanvas argFigureCanvas, double[] discreteScaleValues, boolean pbConnectionsAboveTables) {
		this.figureCanvas = argFigureCanvas;
		this.discreteScaleValues = discreteScaleValues;
		// Must run before setContents below, because createLayers builds the viewport.
		createLayers(pbConnectionsAboveTables);
		setOpaque(true);
		// Read-only viewers get the button colour as background, others white; the canvas border
		// then uses the same colour.
		if (getViewer().getMode() == AbstractViewer.READ_ONLY) {
			setBackgroundColor(ColorConstants.button);
		} else {
			setBackgroundColor(ColorConstants.white);
		}
		argFigureCanvas.setContents(viewport);
		argFigureCanvas.setBorder(new LineBorder(getBackgroundColor(), 1));
		// Ctrl+wheel changes zoom by one step; wheel events without Ctrl are left alone here.
		argFigureCanvas.addListener(SWT.MouseWheel, new Listener() {

			public void handleEvent(Event e) {
				if ((e.stateMask & SWT.CTRL) == SWT.CTRL) {
					boolean isIncrement = e.count > 0;
					double newZoom = getScale();
					double[] scaleValues = RootFigure.this.discreteScaleValues;
					// With discrete scales the current zoom is first snapped down to a listed
					// value and its index found, then moved one slot: for {0.5, 1, 2} at 1.5 the
					// snap gives 1 at index 1, so scrolling up yields 2 and down yields 0.5. At
					// either end of the list the zoom stays put.
					if (scaleValues != null && scaleValues.length > 0) {
						int index = 0;
						newZoom = getClosestScale(newZoom, true);
						for (int i = 0; i < scaleValues.length; ++i) {
							if (scaleValues[i] == newZoom) {
								index = i;
								break;
							}
						}
						if (index != -1) {
							if (isIncrement && index < scaleValues.length - 1) {
								newZoom = scaleValues[index + 1];
							} else if (!isIncrement && index > 0) {
								newZoom = scaleValues[index - 1];
							}
						}
					} else {
						// Without a list the zoom doubles or halves, e.g. 1 becomes 2 or 0.5.
						if (isIncrement) {
							newZoom *= 2.0;
						} else {
							newZoom /= 2.0;
						}
					}
					// setScale snaps once more and notifies zoom listeners only if the value
					// changed.
					setScale(newZoom);
				}
			}
		});
	}

	protected void createLayers(boolean pbConnectionsAboveTables) {
		// Each press on the drag layer creates a marquee anchored at a copy of the press point,
		// since Point is mutable and later changes to the original must not move the anchor.
		dragLayer = new DragLayer(figureCanvas, this) {

			@Override
			public IDragFeedback createDraggedFigure(Point where) {
				return new MarqueeFigure(where.getCopy());
			}
		};
		// Layers paint in the order they are added, later over earlier; these add calls find no
		// layer in getLayer, so each constant becomes the layer key.
		add(dragLayer, LayerConstants.DRAG_LAYER);
		Layer layer;
		// By default tables are added before connections, so connections paint over tables; with
		// the flag set the order flips and tables paint over connections.
		if (!pbConnectionsAboveTables) {
			layer = new ScalableFreeformLayeredPane();
			layer.setLayoutManager(new FreeformLayout());
			add(layer, LayerConstants.TABLES_LAYER);
			layer = new ScalableFreeformLayeredPane();
			layer.setPreferredSize(new Dimension(5, 5));
			layer.setLayoutManager(new FreeformLayout());
			add(layer, LayerConstants.CONNECTION_LAYER);
		} else {
			layer = new ScalableFreeformLayeredPane();
			layer.setPreferredSize(new Dimension(5, 5));
			layer.setLayoutManager(new FreeformLayout());
			add(layer, LayerConstants.CONNECTION_LAYER);
			layer = new ScalableFreeformLayeredPane();
			layer.setLayoutManager(new FreeformLayout());
			add(layer, LayerConstants.TABLES_LAYER);
		}
		layer = new ScalableFreeformLayeredPane();
		layer.setLayoutManager(new FreeformLayout());
		add(layer, LayerConstants.COMMENTS_LAYER);
		layer = new ScalableFreeformLayeredPane();
		layer.setLayoutManager(new FreeformLayout());
		add(layer, LayerConstants.SELECTION_LAYER);
		// The feedback layer is disabled, so draw2d does not pick it or its children as mouse
		// targets and the marquee does not take the events driving it.
		layer = new FreeformLayer();
		layer.setEnabled(false);
		layer.setLayoutManager(new FreeformLayout());
		add(layer, LayerConstants.FEEDBACK_LAYER);
		// Contents do not stretch to the viewport width or height, so they keep their own size and
		// the canvas scrolls over them.
		viewport = new FreeformViewport() {

			public boolean getContentsTracksWidth() {
				return false;
			}

			public boolean getContentsTracksHeight() {
				return false;
			}
		};
		viewport.setContents(this);
	}

	class FreeformViewportEx extends FreeformViewport {

		public FreeformViewportEx() {
			setLayoutManager(new FreeformViewportLayoutEx());
		}
	}

	class FreeformViewportLayoutEx extends ViewportLayout {
	}

	/**
	 * Adds a listener for scroll modificaton.
	 * @param listener The listener
	 */
	public final void addScrollListener(IScrollListener listener) {
		// Registering the same listener twice has no effect; the other add methods below follow
		// the same rule.
		if (!this.scrollListeners.contains(listener)) {
			this.scrollListeners.add(listener);
		}
	}

	/**
	 * Removes a listener for scroll modificaton.
	 * @param listener The listener
	 */
	public final void removeScrollListener(IScrollListener listener) {
		if (this.scrollListeners.contains(listener)) {
			this.scrollListeners.remove(listener);
		}
	}

	/**
	 * Updates available scale values.
	 * Requires only for zoom discrete values.
	 *
	 */
	public final void updateAvailableScaleValues(double[] availableScales) {
		// Re-snaps the current scale to the new list, notifying zoom listeners only if the scale
		// moves.
		this.discreteScaleValues = availableScales;
		setScale(getScale());
	}

	public double[] getAvailableScaleValues() {
		return this.discreteScaleValues;
	}

	/**
	 * Returns the nearest discrete value of a given zoom.
	 * Requires only for zoom discrete values.
	 * @param pendingScale The zoom value
	 * @param takeLowestOverhead Whether to take the next lower value when no exact match exists
	 * @return The closest zoom amongst all available zoom values.
	 */
	public final double getClosestScale(double pendingScale, boolean takeLowestOverhead) {
		// With no list the requested value is returned unchanged.
		if (this.discreteScaleValues == null) {
			return pendingScale;
		}
		// Scans upward for the first value not below the request: with {0.5, 1, 2}, 1.5 gives 1
		// when takeLowestOverhead is true and 2 when false, while 0.25 gives 0.5 either way since
		// nothing lower exists.
		for (int i = 0; i < this.discreteScaleValues.length; i++) {
			double discreteScale = this.discreteScaleValues[i];
			if (discreteScale == pendingScale) {
				return discreteScale;
			} else if (discreteScale > pendingScale) {
				if (takeLowestOverhead) {
					return (i > 0 ? this.discreteScaleValues[i - 1] : discreteScale);
				}
				return discreteScale;
			}
		}
		// Requests above every listed value clamp to the largest, e.g. 3 gives 2.
		return this.discreteScaleValues[this.discreteScaleValues.length - 1];
	}

	public final DragLayer getDragLayer() {
		return dragLayer;
	}

	public final List<IFigure> getSelectedFigures() {
		// Maps the viewer's current selection to figures through the viewer's figure provider.
		return getViewer().getFigureProvider().getFigures(getViewer().getSelection().toList(), IFigure.class);
	}

	public void forceLayout() {
	}

	@Override
	public void setScale(double newZoom) {
		// The scale is always snapped down to a listed value first; listeners fire only when the
		// snapped value differs from the current one.
		newZoom = getClosestScale(newZoom, true);
		if (newZoom != getScale()) {
			super.setScale(newZoom);
			fireScaleChanged();
		}
	}

	public List<IFigure> getExtensions() {
		// Only the drag layer is reported as an extension.
		return Arrays.asList(new IFigure[] { dragLayer });
	}

	public FreeformViewport getViewport() {
		return viewport;
	}

	public void dispose() {
		// Must be called on the UI thread, since Display.getCurrent() is used. The contents are
		// cleared later, and only if the canvas is still alive and still shows this figure's viewport.
		Display.getCurrent().asyncExec(new Runnable() {

			public void run() {
				if (!figureCanvas.isDisposed()) {
					if (figureCanvas.getContents() == viewport) {
						figureCanvas.setContents(null);
					}
				}
			}
		});
	}

	@Override
	public void add(IFigure figure, Object constraint, int index) {
		// The first matching type in getLayer decides the layer; figures of any other type, the
		// layers themselves included, go onto this pane directly at the end, ignoring the given
		// index.
		Layer l = getLayer(figure);
		if (l != null) {
			// A figure already in its layer is not added twice, but registration, layout and
			// listener notification below still run.
			if (!l.getChildren().contains(figure)) {
				l.add(figure, constraint);
			}
			if (figure instanceof SelectionFigure) {
				// isSelected reads this map; remove drops the entry again.
				this.selectionFigures.put(((SelectionFigure) figure).getSource(), (SelectionFigure) figure);
			}
			// Lays the layer out at once, so the new child has its bounds before content listeners
			// see it.
			l.getLayoutManager().layout(l);
			onFigureAdded(figure);
		} else {
			super.add(figure, constraint, -1);
		}
	}

	public Layer getLayer(IFigure figure) {
		if (figure instanceof Connection) {
			return getLayer(LayerConstants.CONNECTION_LAYER);
		} else if (figure instanceof SelectionFigure) {
			return getLayer(LayerConstants.SELECTION_LAYER);
		} else if (figure instanceof CommentFigure) {
			return getLayer(LayerConstants.COMMENTS_LAYER);
		} else if (figure instanceof TableFigure) {
			return getLayer(LayerConstants.TABLES_LAYER);
		} else if (figure instanceof DragFigure) {
			return getLayer(LayerConstants.FEEDBACK_LAYER);
		} else if (figure instanceof MarqueeFigure) {
			return getLayer(LayerConstants.FEEDBACK_LAYER);
		}
		return null;
	}

	public AbstractSelectionFigure getSelectionFigure(ISelectableFigure source) {
		// The source builds its own selection figure; a null result is passed straight back.
		AbstractSelectionFigure selectionFigure = source.createSelectionFigure();
		if (selectionFigure != null) {
			bringToFront(selectionFigure);
		}
		return selectionFigure;
	}

	@Override
	public void remove(IFigure figure) {
		// Only a figure present in its layer is removed there and reported; otherwise the pane's
		// own removal is used.
		Layer l = getLayer(figure);
		if (l != null && l.getChildren().contains(figure)) {
			l.remove(figure);
			if (figure instanceof SelectionFigure) {
				// The two-argument remove drops the entry only while it still maps to a figure
				// equal to this one, so a newer selection figure registered for the same source
				// survives.
				this.selectionFigures.remove(((SelectionFigure) figure).getSource(), figure);
			}
			l.getLayoutManager().layout(l);
			onFigureRemoved(figure);
		} else {
			super.remove(figure);
		}
	}

	public FigureCanvas getFigureCanvas() {
		return figureCanvas;
	}

	public void addMouseMoveListener(MouseMoveListener mouseMoveListener) {
		// Calls on a disposed canvas are skipped silently; the same guard applies to the other
		// listener methods below.
		if (!figureCanvas.isDisposed()) {
			figureCanvas.addMouseMoveListener(mouseMoveListener);
		}
	}

	public void addMouseListener(MouseListener mouseListener) {
		if (!figureCanvas.isDisposed()) {
			figureCanvas.addMouseListener(mouseListener);
		}
	}

	public void addKeyListener(KeyListener keyListener) {
		if (!figureCanvas.isDisposed()) {
			figureCanvas.addKeyListener(keyListener);
		}
	}

	public void removeMouseMoveListener(MouseMoveListener mouseMoveListener) {
		if (!figureCanvas.isDisposed()) {
			figureCanvas.removeMouseMoveListener(mouseMoveListener);
		}
	}

	public void removeMouseListener(MouseListener mouseListener) {
		if (!figureCanvas.isDisposed()) {
			figureCanvas.removeMouseListener(mouseListener);
		}
	}

	public void removeKeyListener(KeyListener keyListener) {
		if (!figureCanvas.isDisposed()) {
			figureCanvas.removeKeyListener(keyListener);
		}
	}

	/**
	 * The root has no selection figure of its own, so getSelectionFigure on it returns null.
	 */
	public AbstractSelectionFigure createSelectionFigure() {
		return null;
	}

	public void disposeSelectionFigure() {
	}

	public void addZoomListener(IZoomListener zoomListener) {
		if (!zoomListeners.contains(zoomListener)) {
			zoomListeners.add(zoomListener);
		}
	}

	public void removeZoomListener(IZoomListener zoomListener) {
		if (zoomListeners.contains(zoomListener)) {
			zoomListeners.remove(zoomListener);
		}
	}

	public void addContentListener(IFigureContentListener contentListener) {
		if (!contentListeners.contains(contentListener)) {
			contentListeners.add(contentListener);
		}
	}

	public void removeContentListener(IFigureContentListener contentListener) {
		if (contentListeners.contains(contentListener)) {
			contentListeners.remove(contentListener);
		}
	}

	public void addMarqueeSelectionListener(IMarqueeSelectionListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeMarqueeSelectionListener(IMarqueeSelectionListener listener) {
		if (listeners.contains(listener)) {
			listeners.remove(listener);
		}
	}

	public Point getScroll() {
		// The scroll offset is the canvas viewport's view location, copied so callers may change
		// it.
		return new Point(figureCanvas.getViewport().getViewLocation().getCopy());
	}

	public PrecisionPoint getAbsolutePoint(Point point) {
		// Turns a canvas point into unscaled diagram coordinates by adding the scroll, then
		// dividing by the zoom: (100, 50) with scroll (200, 0) at zoom 2 gives (150, 25).
		PrecisionPoint p = new PrecisionPoint(point.getCopy());
		p.translate(getScroll());
		p.scale(1.d / getScale());
		return p;
	}

	public void bringToFront(IFigure figure) {
		// Raising a column raises its parent instead.
		if (figure instanceof ColumnFigure) {
			figure = figure.getParent();
		}
		if (figure instanceof TableFigure || figure instanceof CommentFigure) {
			Layer l = getLayer(figure);
			if (l != null) {
				// Reorders the layer's live child list, moving the figure to the end so it paints
				// last and shows on top; figures of other types are left where they are.
				List<IFigure> children = l.getChildren();
				children.remove(figure);
				children.add(figure);
				figure.repaint();
			}
		}
	}

	public boolean isSelected(IFigure figure) {
		// True only while a SelectionFigure for this figure has been added and not yet removed.
		if (selectionFigures.get(figure) != null) {
			return true;
		}
		return false;
	}

	public void setIsDragging(boolean flag) {
		this.isDragging = flag;
	}

	public boolean isDragging() {
		return this.isDragging;
	}

	protected List<IFigure> getIntersectableFigures() {
		List<IFigure> intersectableFigures = new ArrayList<IFigure>();
		// Tables are always candidates; comments and connections join only when Shift was held in
		// the last mouse event the drag layer saw.
		intersectableFigures.addAll(getLayer(LayerConstants.TABLES_LAYER).getChildren());
		if ((this.keyModifiers & SWT.SHIFT) == SWT.SHIFT) {
			intersectableFigures.addAll(getLayer(LayerConstants.COMMENTS_LAYER).getChildren());
			intersectableFigures.addAll(getLayer(LayerConstants.CONNECTION_LAYER).getChildren());
		}
		return intersectableFigures;
	}

	/**
	 * Notifies all listeners of the figures intersecting the given bounds
	 * @param bounds The given bounds
	 */
	protected void notifyFiguresIntersected(Rectangle bounds) {
		List<IFigure> newIntersectedFigures = new ArrayList<IFigure>();
		for (IFigure figure : this.getIntersectableFigures()) {
			// Rectangle.intersect changes the rectangle it is called on, so each test works on a
			// fresh copy of the marquee bounds.
			Rectangle rect = bounds.getCopy();
			if (!rect.intersect(figure.getBounds()).isEmpty()) {
				newIntersectedFigures.add(figure);
			}
		}

		// Listeners fire only when the hit set changes, compared by size and membership regardless
		// of order, so dragging across the same figures does not notify again.
		if (!equalsUnorderedArray(newIntersectedFigures, intersectedFigures)) {
			intersectedFigures.clear();
			intersectedFigures.addAll(newIntersectedFigures);
			fireMarqueeIntersect();
		}
	}

	private void fireScaleChanged() {
		for (IZoomListener zoomListener : zoomListeners) {
			zoomListener.zoomChanged(getScale());
		}
	}

	private void onFigureAdded(IFigure figure) {
		for (IFigureContentListener contentListener : contentListeners) {
			contentListener.figureAdded(figure);
		}
	}

	private void onFigureRemoved(IFigure figure) {
		for (IFigureContentListener contentListener : contentListeners) {
			contentListener.figureRemoved(figure);
		}
	}

	private void fireMarqueeIntersect() {
		for (IMarqueeSelectionListener listener : listeners) {
			listener.marqueeIntersect(this.intersectedFigures);
		}
	}

	private boolean equalsUnorderedArray(List<?> a1, List<?> a2) {
		if (a1.size() != a2.size()) {
			return false;
		}
		for (Object object : a1) {
			if (!a2.contains(object)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Inner rather than static, because it converts points with the enclosing figure's
	 * getAbsolutePoint and reports hits through notifyFiguresIntersected.
	 */
	class MarqueeFigure extends RectangleFigure implements IDragFeedback.IMarqueeDragFeedback {

		private Point startPt;
		private final int[] DASHES = { 1, 2 };

		public MarqueeFigure(Point start) {
			// Both corners are held in unscaled diagram coordinates, so the marquee lines up with
			// figures at any zoom and scroll.
			startPt = getAbsolutePoint(start);
			setLocation(startPt);
		}

		protected void recomputeBounds(Point end) {
			end = getAbsolutePoint(end);
			// Normalises the two corners into a rectangle of non-negative size: start (10, 40) and
			// end (30, 20) give x 10, y 20, width 20, height 20.
			Rectangle bounds = new Rectangle(Math.min(startPt.x, end.x), Math.min(startPt.y, end.y), Math.abs(startPt.x - end.x), Math.abs(startPt.y - end.y));
			setBounds(bounds);
		}

		@Override
		public void paintFigure(Graphics graphics) {
			// Paints a translucent light-blue fill with a dotted outline; the outline is shrunk by
			// one pixel so its right and bottom edges stay inside the bounds.
			graphics.setAlpha(50);
			graphics.setLineDash(DASHES);
			graphics.setBackgroundColor(ColorConstants.lightBlue);
			graphics.fillRectangle(bounds);
			graphics.drawRectangle(bounds.getResized(-1, -1));
		}

		@Override
		public boolean allowsDrop() {
			return true;
		}

		@Override
		public void update(IFigure source, Point location, Dimension delta) {
			// Each drag update resizes the marquee to the new pointer position, then tests again
			// which figures it covers.
			recomputeBounds(location);
			notifyFiguresIntersected(getBounds());
		}
	}

	public static class FeedbackLayer extends Layer {

		FeedbackLayer() {
			// Disabled on creation, like the feedback layer built in createLayers.
			setEnabled(false);
		}

		/*
		 * (non-Javadoc)
		 * @see org.eclipse.draw2d.Figure#getPreferredSize(int, int)
		 */
		@Override
		public Dimension getPreferredSize(int wHint, int hHint) {
			// The size spans from the origin to the farthest child edge: one child at (10, 10)
			// sized 20 by 20 gives 30 by 30.
			Rectangle rect = new Rectangle();
			for (int i = 0; i < getChildren().size(); i++) {
				rect.union(((IFigure) getChildren().get(i)).getBounds());
			}
			return rect.getSize();
		}	
	}

	public List<Integer> getSearchActivationKeyCodes() {
		// F3 activates search and Escape deactivates it; SWT.ESC is a char, hence the cast to int.
		return Arrays.asList(new Integer[] { SWT.F3 });
	}

	public List<Integer> getSearchDeactivationKeyCodes() {
		return Arrays.asList(new Integer[] { (int) SWT.ESC });
	}

	public boolean isSearchClosedOnDeactivation() {
		return false;
	}

	public static interface IScrollListener {

		/**
		 * Listener notification for any scrolling action
		 * @return TRUE if the scroll action should be performed, FALSE else-wise
		 */
		public boolean performScrollUpdate();
	}

}
