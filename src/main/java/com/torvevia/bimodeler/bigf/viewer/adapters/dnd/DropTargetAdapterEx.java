/*
 * Listens for drops of JFace local selections on a viewer's canvas, draws drag feedback figures
 * while the pointer moves, and on release either commits a DropGesture picked from DNDMappings or
 * reports an internal or external drop to the viewer's event provider. The constructor registers
 * the adapter only when the viewer has none yet. It also hooks the viewer's drag source to record
 * the figure under the pointer at drag start and to tear down feedback at drag end. The SWT events
 * then arrive in the order dragEnter, dragOver, dragLeave or drop, sharing draggedFigures,
 * lastDragPos, primeTargetFigure, gesture and dropTargetPoint. Subclasses steer the outcome
 * through createDNDMappings, isDraggable, isDropGestureCandidate and getDragSupportFeedback.
 */
package com.torvevia.bimodeler.bigf.viewer.adapters.dnd;

import com.torvevia.bimodeler.bigf.figures.interfaces.IDragFeedback;
import com.torvevia.bimodeler.bigf.figures.interfaces.IDraggable;
import com.torvevia.bimodeler.bigf.figures.interfaces.IExtendedFigure;
import com.torvevia.bimodeler.bigf.figures.utilitary.selection.AbstractSelectionFigure;
import com.torvevia.bimodeler.bigf.figures.utilitary.selection.SelectionFigure;
import com.torvevia.bimodeler.bigf.helpers.SelectionHelper;
import com.torvevia.bimodeler.bigf.viewer.abstracts.AbstractViewer;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Viewport;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Rectangle;

/**
 * A small DND manager that helps viewers support external or internal drops.
 *
 */
@SuppressWarnings("all")
public class DropTargetAdapterEx extends DropTargetAdapter {


	protected AbstractViewer<?, ?> viewer;
	/**
	 * Feedback figures added to the viewer's root figure for the current drag. It is null before
	 * dragEnter builds them and again after dragFinished removes them.
	 */
	protected List<IDragFeedback> draggedFigures = null;
	/**
	 * Pointer position from the previous dragOver, used to turn absolute moves into per-event
	 * deltas; null makes the next delta zero.
	 */
	protected Point lastDragPos = null;
	/**
	 * Stays null when the viewer already had a drop target adapter, because then no DropTarget is
	 * created.
	 */
	protected DropTarget dropTarget = null;
	/**
	 * Canvas control coordinates of the last drop. It is cleared at drag start and read by
	 * updateDropLocation and getDragDropDelta.
	 */
	protected Point dropTargetPoint = null;
	/**
	 * Compared by identity in dragEnter to tell a new drag from re-entry of the same one.
	 */
	protected ISelection lastSelection = null;
	/**
	 * Figure found under the pointer when the drag started; it chooses the feedback kind in
	 * dragEnter and the selection passed on in drop.
	 */
	protected IFigure primeTargetFigure = null;
	/**
	 * Gesture chosen by the latest onSelectionDragOver, so the drop commits whatever the final
	 * dragOver picked.
	 */
	protected DropGesture gesture;
	/**
	 * Null unless createDNDMappings is overridden, in which case getDropGesture finds no gesture.
	 */
	protected DNDMappings dndMappings;
	/**
	 * Range-model units scrolled per dragOver event while the pointer is inside an edge band.
	 */
	protected int autoscrollIncrement = 15;

	/**
	 * Strategy resolved per drop element and dragged selection: initialize returns the gesture to
	 * use, getDropFeedback gives the DND detail shown, and commit performs the drop at a point.
	 */
	public interface DropGesture {
		CantDropGesture CANT_DROP_GESTURE = new CantDropGesture();

		int getDropFeedback();

		void commit(Point where);

		DropGesture initialize(Object dropElement, IStructuredSelection draggedElements);
	}

	/**
	 * Refusing gesture that reports DROP_NONE, returns itself from initialize and commits nothing;
	 * the private constructor leaves CANT_DROP_GESTURE as its only instance.
	 */
	public static final class CantDropGesture implements DropGesture {

		@Override
		public int getDropFeedback() {
			return DND.DROP_NONE;
		}

		@Override
		public DropGesture initialize(Object dropElement, IStructuredSelection draggedElements) {
			return this;
		}

		@Override
		public void commit(Point where) {
		}

		private CantDropGesture() {
		}
	}

	/**
	 * Rule pairing a dragged element type, a drop element type and a single/multi flag with the
	 * gesture to use when all three match.
	 */
	private static class DNDMapping {
		private Class<?> dragType;
		private Class<?> dropType;
		private boolean dragIsMulti;
		private DropGesture gesture;

		private DNDMapping(Class<?> dragType, Class<?> dropType, boolean dragIsMulti, DropGesture gesture) {
			this.dragType = dragType;
			this.dropType = dropType;
			this.dragIsMulti = dragIsMulti;
			this.gesture = gesture;
		}

		/**
		 * Rejects a null drop element; when single-only, rejects any selection size other than
		 * one; the drop element may be a subclass of dropType; the dragged elements must be
		 * homogeneous in dragType according to SelectionHelper. For example, a (Foo, Bar, false)
		 * mapping with two Foo elements dragged over a Bar fails at the size check.
		 */
		private boolean accept(Object dropElement, IStructuredSelection draggedElements) {
			if (dropElement == null) {
				return false;
			}
			if (!dragIsMulti && (draggedElements.size() != 1)) {
				return false;
			}
			if (!dropType.isAssignableFrom(dropElement.getClass())) {
				return false;
			}
			if (!SelectionHelper.isSelectionHomogeneous(draggedElements, dragType)) {
				return false;
			}
			return true;
		}

	}

	/**
	 * Ordered rule list: mappings are tried in the order they were added, so an earlier broad
	 * mapping shadows a later narrow one.
	 */
	public static class DNDMappings {

		private List<DNDMapping> mappings = new ArrayList<DNDMapping>();

		/**
		 * Shorthand that accepts selections of any size.
		 */
		public final <C1, C2> void add(Class<C1> dragType, Class<C2> dropType, DropGesture gesture) {
			add(dragType, dropType, true, gesture);
		}

		public final <C1, C2> void add(Class<C1> dragType, Class<C2> dropType, boolean dragIsMulti, DropGesture gesture) {
			mappings.add(new DNDMapping(dragType, dropType, dragIsMulti, gesture));
		}

		/**
		 * Returns the initialized gesture of the first accepting mapping, or null when none
		 * matches. onSelectionDragOver treats null as a plain DROP_MOVE.
		 */
		public final DropGesture getGesture(Object dropElement, IStructuredSelection draggedElements) {
			for (DNDMapping mapping : mappings) {
				if (mapping.accept(dropElement, draggedElements)) {
					return mapping.gesture.initialize(dropElement, draggedElements);
				}
			}

			return null;
		}
	}

	/**
	 * createDNDMappings runs inside this constructor, before any subclass constructor body, so an
	 * override sees its own fields still at their defaults.
	 */
	public DropTargetAdapterEx(AbstractViewer<?, ?> viewer) {

		this.viewer = viewer;
		dndMappings = createDNDMappings();
		// Only the first adapter built for a viewer attaches to its canvas; a later one keeps
		// dropTarget null and receives no drop events from it.
		if (viewer.getDropTargetAdapter() == null) {
			dropTarget = new DropTarget(viewer.getCanvas(), DND.DROP_MOVE | DND.DROP_COPY);
			// With LocalSelectionTransfer as the only transfer, each handler reads the dragged
			// data from the shared local selection rather than from the event.
			dropTarget.setTransfer(new Transfer[] { LocalSelectionTransfer.getTransfer() });
			dropTarget.addDropListener(this);
			viewer.setDropTargetAdapter(this);

			// Without a drag source adapter, primeTargetFigure is never set and feedback figures
			// are never cleaned up by this listener.
			if (viewer.getDragSourceAdapter() != null) {

				DragSource ds = viewer.getDragSourceAdapter().getDragSource();
				if (ds != null) {
					ds.addDragListener(new DragSourceListener() {

						public void dragStart(DragSourceEvent e) {
							// Starts each drag without the previous drop point, so
							// getDragDropDelta cannot reuse a stale one.
							dropTargetPoint = null;
							// Records the figure under the pointer when the drag starts, looked up
							// through the canvas's whole figure chain as Draw2D does. dragEnter
							// and drop use it to decide between dragging a selection handle,
							// draggable figures or plain selection data.
							primeTargetFigure= getViewer().getCanvas().getLightweightSystem().getRootFigure().findFigureAt(e.x,e.y);
							
							//Inhibit dragging of a selection figure that does not accept resize
							if(primeTargetFigure instanceof AbstractSelectionFigure){
								AbstractSelectionFigure abSelectionFigure = (AbstractSelectionFigure) primeTargetFigure;
								if (!abSelectionFigure.acceptResize()){
									//cancel the drag; no dragFinished follows, so the drag DragSourceAdapterEx began ends here
									e.doit=false;
									getViewer().getDragSourceAdapter().dragFinished(e);
									primeTargetFigure=null;
								}
							}							
						}

						public void dragSetData(DragSourceEvent e) {

						}

						// Removes every feedback figure from the root figure and resets the drag
						// state, so the next dragEnter builds feedback from scratch whatever
						// lastSelection holds.
						public void dragFinished(DragSourceEvent e) {
							for (IFigure figure : draggedFigures) {
								getViewer().getRootFigure().remove(figure);
							}
							draggedFigures.clear();
							draggedFigures = null;
							lastDragPos = null;
							primeTargetFigure=null;

						}
					});
				}
			}
		}
	}

	public final DropTarget getDropTarget() {
		return dropTarget;
	}

	public final Point getDropTargetPoint() {
		return dropTargetPoint;
	}

	public int getAutoscrollIncrement() {
		return autoscrollIncrement;
	}

	public void setAutoscrollIncrement(int autoScrollIncrement) {
		this.autoscrollIncrement = autoScrollIncrement;
	}

	protected AbstractViewer<?, ?> getViewer() {
		return viewer;
	}

	/**
	 * Converts display coordinates into canvas control coordinates, with neither scroll offset nor
	 * zoom applied.
	 */
	protected Point getDropLocation(int x, int y) {
		return new Point(viewer.getCanvas().toControl(x, y));
	}

	/**
	 * Shifts the stored drop point by (x, y) and stores the result; dropTargetPoint must already
	 * be set, which happens in drop.
	 */
	protected Point updateDropLocation(int x, int y) {
		return dropTargetPoint = dropTargetPoint.getTranslated(x, y);
	}

	protected final Viewport getViewport() {
		return viewer.getCanvas().getViewport();
	}

	protected final Point getViewLocation() {
		return viewer.getCanvas().getViewLocation();
	}

	@Override
	public final void dragEnter(DropTargetEvent event) {

		// Location is in the root figure's absolute coordinates; it positions new feedback figures
		// and is passed on to onSelectionDragEnter.
		ISelection selection = LocalSelectionTransfer.getTransfer().getSelection();
		Point location = getTargetCoordinates(event.x, event.y);

		if (selection instanceof IStructuredSelection) {
			// A different selection object means a new drag, so older feedback and the last
			// position are dropped.
			if (lastSelection != selection) {
				draggedFigures = null;
				lastSelection = selection;
				lastDragPos = null;
			}
			// Existing feedback means the pointer left and came back; dragLeave only hid these
			// figures, so showing them again is enough.
			if (draggedFigures != null) {
				for (IFigure figure : draggedFigures) {
					if (figure != null) {
						figure.setVisible(true);
					}
				}
			} else {
				draggedFigures = new ArrayList<IDragFeedback>();
				// A selection handle that is draggable yields a single feedback figure for the
				// handle itself.
				if (primeTargetFigure instanceof SelectionFigure) {
					if (primeTargetFigure instanceof IDraggable) {
						IDragFeedback dragFigure = ((IDraggable) primeTargetFigure).createDraggedFigure(location);
						// A feedback that refuses drops still gets added as a visual cue with
						// DROP_NONE, but a null feedback returns early and skips
						// onSelectionDragEnter.
						if (dragFigure == null || !dragFigure.allowsDrop()) {
							event.detail = DND.DROP_NONE;
							if (dragFigure == null) {
								return;
							}
						}
						draggedFigures.add(dragFigure);
						viewer.getRootFigure().add(dragFigure);
					}
				}else if (primeTargetFigure instanceof IDraggable) {
					// Figures for the dragged elements come from the figure provider. Each is
					// asked for its own feedback, or failing that for its draggable extensions.
					List<IFigure> candidates = viewer.getFigureProvider().getFigures(((IStructuredSelection) selection).toList(), IFigure.class);
					for (IFigure figure : candidates) {
						//black list
						if (!hasVisualDragFeedback(viewer.getFigureProvider().getElement(figure))) {
							continue;
						}
						IDragFeedback dragFigure = null;
						if (figure instanceof IDraggable) {
							dragFigure = ((IDraggable) figure).createDraggedFigure(location);
							if (dragFigure == null || !dragFigure.allowsDrop()) {
								event.detail = DND.DROP_NONE;
								if (dragFigure == null) {
									// no fallback
									return;
								}
							}
							draggedFigures.add(dragFigure);
							viewer.getRootFigure().add(dragFigure);
						}
						else if (figure instanceof IExtendedFigure) {
							for (IFigure ext : ((IExtendedFigure) figure).getExtensions()) {
								if (ext instanceof IDraggable) {
									dragFigure = ((IDraggable) ext).createDraggedFigure(location);
									if (dragFigure == null || !dragFigure.allowsDrop()) {
										event.detail = DND.DROP_NONE;
										if (dragFigure == null) {
											// no fallback
											return;
										}
									}
									draggedFigures.add(dragFigure);
									viewer.getRootFigure().add(dragFigure);
								}
							}

						}
					}
				} else {
					// With no draggable prime figure there is no visual feedback, and the detail
					// comes from getDragSupportFeedback, DROP_NONE by default.
					event.detail = getDragSupportFeedback((IStructuredSelection) selection);
				}
			}
			onSelectionDragEnter(event, (IStructuredSelection) selection, primeTargetFigure, location);
		}

	}

	@Override
	public final void dragOver(DropTargetEvent event) {
		IStructuredSelection selection = (IStructuredSelection) LocalSelectionTransfer.getTransfer().getSelection();

		//lets find out if we can connect or not
		List<IDragFeedback.IConnectionDragFeedback> connectables = SelectionHelper.getSelectedObjects(new StructuredSelection(draggedFigures), IDragFeedback.IConnectionDragFeedback.class);
		List<IDragFeedback.IMoveDragFeedback> movables = SelectionHelper.getSelectedObjects(new StructuredSelection(draggedFigures), IDragFeedback.IMoveDragFeedback.class);
		List<IDragFeedback.IMarqueeDragFeedback> marqueeable = SelectionHelper.getSelectedObjects(new StructuredSelection(draggedFigures), IDragFeedback.IMarqueeDragFeedback.class);
		boolean isConnecting = false;
		Point elementCoordinates;
		Point positionCoordinates;

		// Counting is done per kind: when every selected element has a connection feedback,
		// scrolled canvas coordinates are used. For example, 3 selected elements and 3 connection
		// feedbacks means connecting.
		if (connectables.size() == selection.size()) {
			//when connecting, the location is the scrolled canvas location
			elementCoordinates = getScrolledLocation(event.x, event.y);
			positionCoordinates = elementCoordinates;
			isConnecting = true;
		} else if (movables.size() == selection.size()) {
			elementCoordinates = getTargetCoordinates(event.x, event.y);
			positionCoordinates = elementCoordinates;
		} else if (marqueeable.size() == selection.size()) {
			elementCoordinates = getTargetCoordinates(event.x, event.y);
			positionCoordinates = elementCoordinates;
		} else {
			elementCoordinates = getScrolledLocation(event.x, event.y);
			positionCoordinates = elementCoordinates;
		}
		// The feedback figures are excluded so the figure found is what lies beneath them, not the
		// feedback itself.
		// The target is found at the scrolled canvas location, as in dragLeave and drop, since the
		// root figure applies the zoom itself.
		Point targetLocation = getScrolledLocation(event.x, event.y);
		IFigure targetFigure = viewer.getCanvas().getContents().findFigureAtExcluding(targetLocation.x, targetLocation.y, draggedFigures);
		// On the first dragOver after dragEnter the stored position is the current one, so the
		// first delta is zero.
		if (lastDragPos == null) {
			lastDragPos = elementCoordinates;
		}
		// Delta is current minus previous, e.g. previous (100,50) and current (110,45) give
		// (10,-5).
		Dimension delta = elementCoordinates.getDifference(lastDragPos);
		if (isConnecting) {
			double inverseScale = 1.0 / viewer.getRootFigure().getScale();
			// performScale mutates in place, and positionCoordinates is the same object. The
			// position passed to update, the stored lastDragPos and so the delta taken between them
			// are in unscaled units. For example, a 10 pixel move at scale 2 gives a delta of 5.
			elementCoordinates.performScale(inverseScale);
			delta = elementCoordinates.getDifference(lastDragPos);

		}
		// Each feedback figure gets the figure beneath, the current position and the move since
		// the last event.
		for (IDragFeedback dragFeedback : draggedFigures) {
			dragFeedback.update(targetFigure, positionCoordinates, delta);
		}

		lastDragPos = elementCoordinates;
		// Fails only when the selection is null, since the cast above already assumed the type.
		if (selection instanceof IStructuredSelection) {
			onSelectionDragOver(event, selection, targetFigure, elementCoordinates);
		}

	}

	@Override
	public final void dragLeave(DropTargetEvent event) {
		ISelection selection = LocalSelectionTransfer.getTransfer().getSelection();
		Point location = getTargetCoordinates(event.x, event.y);
		IFigure targetFigure = viewer.getCanvas().getContents().findFigureAt(getScrolledLocation(event.x, event.y));
		// Figures are hidden rather than removed so re-entry can show them again; dragFinished
		// does the removal.
		for (IFigure figure : draggedFigures) {
			figure.setVisible(false);
		}
		if (selection instanceof IStructuredSelection) {
			onSelectionDragLeave(event, (IStructuredSelection) selection, targetFigure, location);
		}
	}

	@Override
	public final void drop(DropTargetEvent event) {
		ISelection selection = LocalSelectionTransfer.getTransfer().getSelection();
		// The target is looked up at the scrolled location, matching dragOver, while the drop
		// point is stored in control coordinates.
		IFigure targetFigure = viewer.getCanvas().getContents().findFigureAt(getScrolledLocation(event.x, event.y));
		dropTargetPoint = getDropLocation(event.x, event.y);
		// A viewer without a drag source adapter only takes drops from other controls.
		boolean external = viewer.getDragSourceAdapter() == null || !viewer.getDragSourceAdapter().isDragging();

		//For Dropping Element over a selectable element
		if (primeTargetFigure instanceof AbstractSelectionFigure) {
			// Dropping a selection handle passes the handle figure itself as the selection,
			// instead of the transferred elements.
			onSelectionDrop(external,event, new StructuredSelection(primeTargetFigure), targetFigure, dropTargetPoint);
		} else if (selection instanceof IStructuredSelection) {
			onSelectionDrop(external,event, (IStructuredSelection) selection, targetFigure, dropTargetPoint);
		}

	}

	/**
	 * Here the target is primeTargetFigure, the figure under the pointer at drag start. If its
	 * element is not draggable, the drop is refused.
	 */
	protected void onSelectionDragEnter(DropTargetEvent event, IStructuredSelection draggedSelection, IFigure target, Point where) {
		Object element = getViewer().getFigureProvider().getElement(target);
		if (!isDraggable(element)) {
			event.detail = DND.DROP_NONE;
		}
	}

	protected void onSelectionDragOver(DropTargetEvent event, IStructuredSelection draggedSelection, IFigure target, Point where) {
		// Cleared on each event so a stale gesture never survives into a drop where no gesture
		// matched.
		gesture = null;
		if (isDropGestureCandidate(draggedSelection)) {

			gesture = getDropGesture(getViewer().getFigureProvider().getElement(target), draggedSelection);
			if (gesture != null) {
				event.detail = gesture.getDropFeedback();
			} else {
				event.detail = DND.DROP_MOVE;
			}
		} else {
			event.detail = DND.DROP_MOVE;
		}

		// autoscroll
		org.eclipse.swt.graphics.Point pt = viewer.getCanvas().toControl(event.x, event.y);
		Point p = new Point(pt.x, pt.y);
		handleAutoScroll(p);
	}

	protected void onSelectionDragLeave(DropTargetEvent event, IStructuredSelection draggedSelection, IFigure target, Point where) {
	}

	protected void onSelectionDrop(boolean external,DropTargetEvent event, final IStructuredSelection structuredSelection, final IFigure target, final Point where) {
		//Dropping is only handled in the viewer's default mode
		if (viewer.getMode() != AbstractViewer.UNRESTRICTED) {
			return;
		}

		// The gesture is committed later on the display thread through asyncExec, after the drop
		// handler has returned, at the captured drop point.
		if (gesture != null) {
			getViewer().getCanvas().getDisplay().asyncExec(new Runnable() {
				public void run() {
					gesture.commit(where);
				}
			});
		} else if (viewer.getMode() == AbstractViewer.UNRESTRICTED) {
			// External drops come from other controls or from a viewer not currently dragging;
			// both go to the event provider with the dropped elements, target figure and point.
			if (external) {
				viewer.getEventProvider().externalDrop(structuredSelection.toList(), target, where);
			} else {
				viewer.getEventProvider().internalDrop(structuredSelection.toList(), target, where);
			}
		}
	}

	/**
	 * @param element the dragged element
	 * @return true if the element is draggable and the viewer is in its default mode
	 */
	protected boolean hasVisualDragFeedback(Object element) {
		// Used in dragEnter to skip selected elements that should get no feedback figure.
		return isDraggable(element) && getViewer().getMode() == AbstractViewer.UNRESTRICTED;
	}

	/**
	 * Gets the drag support feedback not the drop.
	 * @param selection all selected objects
	 * @return the dnd feedback value that correspond to the drag source local selection
	 */
	protected int getDragSupportFeedback(IStructuredSelection selection) {
		return DND.DROP_NONE;
	}

	/**
	 * Tells whether the element can be dragged; override to filter elements.
	 * @param element
	 * @return true by default
	 */
	protected boolean isDraggable(Object element) {
		return true;
	}

	/**
	 * Need to be properly overwritten
	 * @param draggedElements
	 * @return false by default
	 */
	protected boolean isDropGestureCandidate(IStructuredSelection draggedElements) {
		return false;

	}

	/**
	 * 
	 * @param dropTarget the drop target element
	 * @param draggedElements
	 * @return the drop gesture mapped to dragged elements and the drop target element
	 */
	protected DropGesture getDropGesture(Object dropTarget, IStructuredSelection draggedElements) {
		// Without mappings there is never a gesture, and onSelectionDragOver falls back to
		// DROP_MOVE.
		if (dndMappings != null)
			return dndMappings.getGesture(dropTarget, draggedElements);

		return null;
	}

	protected void handleAutoScroll(Point pt) {

		// Each edge of the client area has a 20 pixel band, and a pointer in a corner scrolls in
		// both directions.
		Rectangle r = viewer.getCanvas().getClientArea();
		org.eclipse.draw2d.geometry.Rectangle leftSide = new org.eclipse.draw2d.geometry.Rectangle(r.x, r.y, 20, r.height);
		org.eclipse.draw2d.geometry.Rectangle topSide = new org.eclipse.draw2d.geometry.Rectangle(r.x, r.y, r.width, 20);
		org.eclipse.draw2d.geometry.Rectangle rightSide = new org.eclipse.draw2d.geometry.Rectangle(r.width - 20, r.y, 20, r.height);
		org.eclipse.draw2d.geometry.Rectangle bottomSide = new org.eclipse.draw2d.geometry.Rectangle(r.x, r.height - 20, r.width, 20);

		if (leftSide.contains(new Point(pt.x, pt.y))) {

			// Scrolling left or up clamps at the range minimum: value 100 with increment 15 gives
			// 85, or 90 when the minimum is 90.
			int value = getViewport().getHorizontalRangeModel().getValue() - autoscrollIncrement;
			if (value < getViewport().getHorizontalRangeModel().getMinimum()) {
				value = getViewport().getHorizontalRangeModel().getMinimum();
			}
			getViewport().getHorizontalRangeModel().setValue(value);
		}

		if (topSide.contains(new Point(pt.x, pt.y))) {

			int value = getViewport().getVerticalRangeModel().getValue() - autoscrollIncrement;
			if (value < getViewport().getVerticalRangeModel().getMinimum()) {
				value = getViewport().getVerticalRangeModel().getMinimum();
			}
			getViewport().getVerticalRangeModel().setValue(value);
		}

		if (rightSide.contains(new Point(pt.x, pt.y))) {

			// Scrolling right or down grows the range maximum instead of clamping, so dragging
			// keeps extending the scrollable area.
			int value = getViewport().getHorizontalRangeModel().getValue() + autoscrollIncrement;
			if (value > getViewport().getHorizontalRangeModel().getMaximum()) {
				getViewport().getHorizontalRangeModel().setMaximum(value);
			}
			getViewport().getHorizontalRangeModel().setValue(value);
		}

		if (bottomSide.contains(new Point(pt.x, pt.y))) {

			int value = getViewport().getVerticalRangeModel().getValue() + autoscrollIncrement;
			if (value > getViewport().getVerticalRangeModel().getMaximum()) {
				getViewport().getVerticalRangeModel().setMaximum(value);
			}
			getViewport().getVerticalRangeModel().setValue(value);
		}
	}

	protected DNDMappings createDNDMappings() {
		// Null means no gesture mapping at all; subclasses return rules built with
		// DNDMappings.add.
		return null;
	}

	/**
	 * Drop position  - start position of the click in the item in the diagram canvas
	 */
	public final Dimension getDragDropDelta() {
		// Needs a completed drop and a drag source adapter. With start (100,100), drop (160,130)
		// and scale 2 the pixel move (60,30) becomes (30,15) in unzoomed units.
		Dimension pixelsMove = dropTargetPoint.getDifference(viewer.getDragSourceAdapter().getDragStartPoint());
		return pixelsMove.getScaled(1.0 / viewer.getRootFigure().getScale());
	}

	protected final Point getScrolledLocation(int x, int y) {
		// Adds the scrollbar positions to the control point: pointer at control (40,30) with
		// horizontal bar at 200 and vertical at 0 gives (240,30).
		Point delta = new Point(viewer.getCanvas().getHorizontalBar().getSelection(), viewer.getCanvas().getVerticalBar().getSelection());
		FigureCanvas canvas = viewer.getCanvas();
		org.eclipse.swt.graphics.Point pt = canvas.toControl(x, y);
		Point p = new Point(pt.x, pt.y);
		p = p.translate(delta);
		return p;
	}

	protected final Point getTargetCoordinates(int x, int y) {

		final FigureCanvas canvas = viewer.getCanvas();
		org.eclipse.swt.graphics.Point pt = canvas.toControl(x, y);
		Point p = new Point(pt.x, pt.y);

		// The control point is handed to the root figure's getAbsolutePoint, so the result is in
		// the same coordinates as feedback placement.
		return viewer.getRootFigure().getAbsolutePoint(p);
	}
}
