/*
 * Connects SWT drag-and-drop to a viewer's Draw2D canvas. A mouse-down listener records the figure
 * under the pointer; dragStart then maps that figure to a model element, builds a selection and
 * publishes it through LocalSelectionTransfer, and dragFinished clears this state. Only the first
 * adapter for a viewer registers a DragSource and listeners. Subclasses change behaviour through
 * the protected hooks, and modifier-key updates recheck isNativeDragEnabled().
 */
package com.torvevia.bimodeler.bigf.viewer.adapters.dnd;

import com.torvevia.bimodeler.bigf.figures.HeaderFigure;
import com.torvevia.bimodeler.bigf.figures.RootFigure;
import com.torvevia.bimodeler.bigf.figures.TableFigure;
import com.torvevia.bimodeler.bigf.figures.helpers.FiguresHelper;
import com.torvevia.bimodeler.bigf.figures.utilitary.dnd.DragFigure;
import com.torvevia.bimodeler.bigf.viewer.abstracts.AbstractEventProvider;
import com.torvevia.bimodeler.bigf.viewer.abstracts.AbstractViewer;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public class DragSourceAdapterEx<T,P> extends DragSourceAdapter implements AbstractEventProvider.IKeyModifierListener
{
	protected AbstractViewer<T,P> viewer;
	/**
	 * Set on every mouse-down and cleared when a drag finishes. It may hold a DragFigure that
	 * wraps the real source.
	 */
	protected IFigure dragSourceFigure = null;
	
	/**
	 * Last value seen from isNativeDragEnabled(). It starts false, so the first update where the
	 * hook returns true calls onDragModeChanged(true).
	 */
	private boolean isNativeDragEnabled= false;
	private boolean isDragging =  false;
	/**
	 * Stays null when the viewer already had an adapter, so getDragSource() can return null.
	 */
	private DragSource dragSource = null;
	private Point dragStartPoint = null;	
	private RootFigure rootFigure  = null;
	
	public DragSourceAdapterEx(final AbstractViewer<T,P> viewer)
	{
		this.viewer = viewer;
		
		// A second adapter built for the same viewer registers nothing and does not replace the
		// viewer's adapter.
		if (viewer.getDragSourceAdapter() == null)
		{
			final FigureCanvas canvas = viewer.getCanvas();
			
			dragSource = new DragSource(canvas, DND.DROP_MOVE|DND.DROP_COPY);
			dragSource.setTransfer(new Transfer[] {LocalSelectionTransfer.getTransfer() });
			dragSource.addDragListener(this);
			canvas.addListener(SWT.MouseDown, mouseDownListener);
			
			// Removes the mouse and key-modifier listeners when the canvas is disposed, so they no
			// longer refer to a dead widget.
			canvas.addDisposeListener(new DisposeListener()
			{
				@Override
				public void widgetDisposed(DisposeEvent e) 
				{
					canvas.removeListener(SWT.MouseDown, mouseDownListener);
					canvas.removeDisposeListener(this);
					viewer.removeKeyModifierListener(DragSourceAdapterEx.this);
				}
			});
			
			viewer.addKeyModifierListener(this);
			viewer.setDragSourceAdapter(this);
		}	
	}
	
	protected boolean canDrag(Object dragSource)
	{
		return true;
	}
	
	public final DragSource getDragSource()
	{
		return dragSource;
	}
	
	@Override
	public final void dragStart(DragSourceEvent e)
	{
		// A DragFigure is unwrapped, so the element lookup and the root figure come from the
		// figure it stands for.
		final IFigure actualDragSource = dragSourceFigure instanceof DragFigure ? ((DragFigure) dragSourceFigure).getSource() : dragSourceFigure;
		final Object elementSource = viewer.getFigureProvider().getElement(actualDragSource);
		
		final IStructuredSelection selection = getDragSelection(elementSource);
		final boolean enabled = isNativeDragEnabled();
	
		rootFigure = FiguresHelper.getRootFigure(actualDragSource);
		
		// The drag goes ahead only if the selection is non-empty, the hook enables native drag and
		// canDrag accepts the element. With no element and nothing selected, the selection is
		// empty and the drag is refused.
		e.doit = !selection.isEmpty() && enabled && canDrag(elementSource);
		
		if (e.doit)
		{
			if (rootFigure != null)
			{
				rootFigure.setIsDragging(true);
			}
			
			isDragging = true;
			// a tooltip left open would stand under the pointer and take the drop
			viewer.getFigureProvider().hideTooltip();
			
			e.image = getImage();
			dragStartPoint = new Point(e.x, e.y);
			LocalSelectionTransfer.getTransfer().setSelection(selection);
			onDragStart(getDraw2DPoint(e.x, e.y), actualDragSource);
		}
	}
	
	public final Point getDragStartPoint()
	{
		return dragStartPoint;
	}
	
	@Override
	public final void dragFinished(DragSourceEvent e)
	{
		viewer.getEventProvider().updateModifiersStatusOnReleased(268435455);
		
		if (rootFigure != null)
		{
			rootFigure.setIsDragging(false);
		}
		isDragging = false;
		
		LocalSelectionTransfer.getTransfer().setSelection(StructuredSelection.EMPTY);
		// onDragStop gets the raw recorded figure, which may still be a DragFigure, and it must
		// run before that field is cleared.
		onDragStop(getDraw2DPoint(e.x, e.y), dragSourceFigure);
		
		dragStartPoint = null;
		dragSourceFigure = null;
	}
	
	public boolean isDragging()
	{
		return isDragging;
	}
	
	protected final Point getDragDropLocation(int x, int y)
	{
		return viewer.getRootFigure().getAbsolutePoint(new Point(x, y));
	}
	
	protected boolean isNativeDragEnabled()
	{
		return true;
	}
	
	protected Image getImage()
	{
		return null;
	}
	
	/**
	 * A header stands for its parent, and the drag layer stands for the viewer's root figure. Null
	 * passes through unchanged.
	 */
	protected IFigure getActualSourceFigure(IFigure searched)
	{
		if (searched instanceof HeaderFigure)
		{
			return searched.getParent();
		}
		else if (searched instanceof RootFigure.DragLayer)
		{
			return viewer.getRootFigure();
		}
		return searched;
	}
	
	/**
	 * A table is dragged by its header figure; any other figure is returned as is.
	 */
	protected IFigure getDraggableFigure(IFigure searched)
	{
		if (searched instanceof TableFigure)
		{
			return ((TableFigure)searched).getHeaderFigure();
		}
		return searched;
	}
	
	/**
	 * Example: with A and B selected and source C, the result is [C, A, B]. With [input, A]
	 * selected and source A, the input is dropped, giving [A]. The input alone is kept, because
	 * removal only happens when there is more than one item.
	 */
	protected IStructuredSelection getDragSelection(Object source)
	{
		final List<Object> list = new ArrayList<Object>(viewer.getSelection().toList());
		
		// if source is not already selected, add it at beginning
		if (source != null && !list.contains(source))
		{
			list.add(0, source);
		}
		if (list.size() > 1)
		{
			list.remove(viewer.getInput());
		}
		return new StructuredSelection(list);
	}
	
	private Listener mouseDownListener = new Listener()
	{		
		@Override
		public void handleEvent(Event e)
		{
			final IFigure root = viewer.getCanvas().getContents();
			final IFigure figureAt = root.findFigureAt(getDraw2DPoint(e.x, e.y));
			
			// findFigureAt may give null here, and that null is stored as is.
			dragSourceFigure = getActualSourceFigure(figureAt);
		}
	};
	
	protected void onDragStart(Point p, IFigure src)
	{
		// nothing to do by default
	}
	protected void onDragStop(Point p, IFigure src)
	{
		// nothing to do by default
	}
	
	protected void onDragModeChanged(boolean mode)
	{		
	}
	
	@Override
	public final void keyModifierUpdated()
	{
		// onDragModeChanged fires only when the hook's answer differs from the cached value.
		if (isNativeDragEnabled() != isNativeDragEnabled)
		{
			isNativeDragEnabled = isNativeDragEnabled();
			
			onDragModeChanged(isNativeDragEnabled);
		}
	}
	
	/**
	 * Turns canvas coordinates into the root figure's relative coordinates. Without a root figure
	 * it returns (-1000, -1000).
	 */
	protected final Point getDraw2DPoint(int x, int y)
	{
		final RootFigure root = viewer.getRootFigure();
		
		if (root != null)
		{
			final Point point = new Point(x,y);
			
			root.translateToRelative(point);
			
			return point;
		}
		else
		{
			// off-canvas point when there is no root figure
			return new Point(-1000, -1000);
		}
	}
}
