/*
 * Holds the viewer's current selection as a list of elements and turns changes to it into selected
 * flags on the elements and events for listeners. setSelection compares the new selection with the
 * stored one, clears the flag on elements that left and sets it on those that joined, then calls
 * the subclass hook onSelectionChanged and last fires an event carrying both the new and the old
 * selection. The whole update runs through the model's executeAtomic.
 */
package com.torvevia.bimodeler.bigf.viewer.abstracts;

import com.torvevia.bimodeler.bigf.model.interfaces.ISelectableModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;

public abstract class AbstractSelectionProvider<T> implements ISelectionProvider
{
    /**
     * Selection event that also carries the selection in force before the change.
     */
    public static class SelectionChangedEventEx extends SelectionChangedEvent
    {
        private static final long serialVersionUID = 3221250591827452760L;
        private IStructuredSelection oldSelection = null;
        
        public SelectionChangedEventEx(ISelectionProvider source, IStructuredSelection newSelection, IStructuredSelection oldSelection)
        {
            super(source, newSelection);
            this.oldSelection = oldSelection;
        }
        
        @Override
        public IStructuredSelection getSelection()
        {
            // The cast holds because the only constructor takes an IStructuredSelection for the
            // new selection.
            return (IStructuredSelection) super.getSelection();
        }
        
        public IStructuredSelection getOldSelection()
        {
            return oldSelection;
        }
    }
    
    /**
     * Elements selected now, in the order given by the last setSelection; replaced as a whole on
     * each change.
     */
    private List<T> selection = new ArrayList<T>();

    /**
     * the listeners to SelectionChange events
     */
    private List<ISelectionChangedListener> listeners = new ArrayList<ISelectionChangedListener>();

    private AbstractViewer<T, ?> viewer;
    
    public AbstractSelectionProvider(AbstractViewer<T, ?> viewer)
    {
        this.viewer = viewer;
    }
    
    /* (non-Javadoc)
     * @see org.eclipse.jface.viewers.ISelectionProvider#addSelectionChangedListener(org.eclipse.jface.viewers.ISelectionChangedListener)
     */
    public final void addSelectionChangedListener(ISelectionChangedListener listener)
    {
        // A listener already registered is not added twice, so it gets one event per change.
        if(!listeners.contains(listener))
            listeners.add(listener);
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.viewers.ISelectionProvider#getSelection()
     */
    public IStructuredSelection getSelection()
    {
        return new StructuredSelection(selection);
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.viewers.ISelectionProvider#removeSelectionChangedListener(org.eclipse.jface.viewers.ISelectionChangedListener)
     */
    public final void removeSelectionChangedListener(ISelectionChangedListener listener)
    {
        if(listeners.contains(listener))
            listeners.remove(listener);
    }
    
    abstract protected void onSelectionChanged(List<T> elementsDeselected, List<T> elementsSelected);

    /**
     * Sets the current selection of the viewer
     * @param selection an IStructuredSelection of elements of class T
     */
    public void setSelection(ISelection selection)
    {
        // The argument must be an IStructuredSelection, or this cast throws ClassCastException.
        final IStructuredSelection structuredSelection = (IStructuredSelection)selection;
        // The lists compare element by element in order, so the same elements in another order
        // still count as a change, while an identical list returns at once without any event.
        if(this.selection.equals(structuredSelection.toList()))
            return;
        
        Runnable runnable = new Runnable()
        {
            public void run()
            {
                @SuppressWarnings("unchecked")
                List<T> oldSelection = new ArrayList<T>(AbstractSelectionProvider.this.selection);
                @SuppressWarnings("unchecked")
                List<T> newSelection = structuredSelection.toList();
                
                //---- Select elements
                List<T> elementsToDeselect = new ArrayList<T>(oldSelection);                       
                List<T> elementsToSelect = new ArrayList<T>(newSelection);
                
                // Example: old [A, B] and new [B, C] give [A] to deselect and [C] to select, and B
                // keeps its flag untouched.
                elementsToDeselect.removeAll(newSelection);
                elementsToSelect.removeAll(oldSelection);
                
                //---- Deselect all
                AbstractSelectionProvider.this.selection.clear();
                
                Iterator<T> it = elementsToDeselect.iterator();
                while(it.hasNext())
                {
                    T element = it.next();
                    // Elements that are not ISelectableModel change only the stored list, never a
                    // flag.
                    if(element instanceof ISelectableModel)
                    {
                        ((ISelectableModel)element).setSelected(false);
                    }
                }
                
                //---- Set current selection
                AbstractSelectionProvider.this.selection.addAll(newSelection);
                
                it = elementsToSelect.iterator();
                
                while(it.hasNext())
                {
                    T element = it.next();
                    if(element instanceof ISelectableModel)
                    {
                        ((ISelectableModel)element).setSelected(true);
                    }
                }
                
                // The subclass hook runs after all flags are set and before any listener hears of
                // the change.
                onSelectionChanged(elementsToDeselect, elementsToSelect);

                fireSelectionChanged(newSelection, oldSelection);
            }
        };
        
        // Running through executeAtomic groups any model changes the flag updates cause into one
        // undo step when the model has an undo/redo manager; without a model nothing happens, so
        // neither the stored selection nor any flag changes.
        if(viewer.getModel() != null)
            viewer.getModel().executeAtomic(runnable, null);
    }

    /**
     * Notify all listeners of a selection changed event
     * @param newSelection 
     * @param oldSelection 
     */
    protected final void fireSelectionChanged(List<T> newSelection, List<T> oldSelection)
    {
        for (ISelectionChangedListener listener : listeners)
        {
            // Each listener gets its own event object wrapping the new and the old selection.
            SelectionChangedEvent event = new SelectionChangedEventEx(this, new StructuredSelection(newSelection), new StructuredSelection(oldSelection));
            listener.selectionChanged(event);
        }
    }
}
