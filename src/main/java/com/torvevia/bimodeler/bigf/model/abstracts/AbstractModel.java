package com.torvevia.bimodeler.bigf.model.abstracts;

import com.torvevia.bimodeler.bigf.viewer.interfaces.IEngineListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.widgets.Display;

/**
 * Base for a model of elements T with properties P. Every property change is forwarded to the
 * registered engine listeners, which include the undo/redo manager when it was built with this
 * model.
 */
public abstract class AbstractModel<T, P>
{
    private ArrayList<IEngineListener<T, P>> listeners = new ArrayList<IEngineListener<T,P>>();
    
    private AbstractUndoRedoManager<T, P> undoRedoManager = null;
    
    /**
     * Default constructor for AbstractModel.
     * Populates the model, then installs the manager returned by createUndoRedoManager().
     */
    protected AbstractModel()
    {
        // populateModel() runs from the superclass constructor, before subclass field initializers
        // and before any manager exists, so changes fired while populating are not recorded for
        // undo.
        populateModel();
        setUndoRedoManager(createUndoRedoManager());
    }
    
    protected abstract AbstractUndoRedoManager<T, P> createUndoRedoManager();

    /**
     * Sets the current undo/redo manager
     * @param l manager
     */
    public final void setUndoRedoManager(AbstractUndoRedoManager<T, P> l)
    {
        this.undoRedoManager = l;
    }
    
    /**
     * Returns the current undo/redo manager
     * @return the manager, or null
     */
    public final AbstractUndoRedoManager<T, P> getUndoRedoManager()
    {
        return this.undoRedoManager;
    }
    
    /**
     * Adds a listener to the current model
     * @param el A listener
     */
    public final void addEngineListener(IEngineListener<T, P> el){
        // Duplicates are ignored, so a listener is notified at most once per change.
        if(!this.listeners.contains(el))
            this.listeners.add(el);
    }

    /**
     * Removes a listener from the current model
     * @param el A listener
     */
    public final void removeEngineListener(IEngineListener<T, P> el){
        if(this.listeners.contains(el))
            this.listeners.remove(el);
    }
    
    /**
     * Fires a modelChanged() to all listeners
     * @param eventID the type of event dispatched
     * @param what the property that has changed
     * @param occurredOn the element this property belongs to 
     * @param oldValue the old value of the property
     * @param newValue the new value of the property
     */
    public final void firePropertyChanged(int eventID, P what, T occurredOn, Object oldValue, Object newValue) 
    {
        //-- Notify engine listener
        IEngineListener<T,P> l;
        // Listeners run in registration order. They must not add or remove engine listeners from
        // modelChanged(), or the ArrayList iterator throws ConcurrentModificationException.
        Iterator<IEngineListener<T, P>> it = listeners.iterator();
        while(it.hasNext()){
            l = it.next();
            l.modelChanged(this, eventID, what, occurredOn, oldValue, newValue);
        }
    }
    
    
    /**
     * Asynchronously removes a list of elements from the current model
     * @param elements a list of T
     */
    public final void removeElements(final List<T> elements)
    {        
        // Must be called on the SWT UI thread, since Display.getCurrent() is null elsewhere. The
        // removal runs on a later event-loop pass, not before this method returns.
        Runnable runnable = new Runnable()
        {
            public void run()
            {
                final Runnable atomicRunnable = new Runnable()
                {
                    public void run()
                    {
                        internalRemoveElements(elements);
                    }
                };
                
                // The whole removal is grouped into a single undo step.
                executeAtomic(atomicRunnable, "Remove elements");
            }
        };
        Display.getCurrent().asyncExec(runnable);        
    }

    /**
     * Executes something in an "atomic" way (through the undo/redo manager if there is one)
     * @param runnable
     * @param name
     */
    public final void executeAtomic(Runnable runnable, String name)
    {        
        // A null runnable is ignored. Without a manager the runnable runs directly and nothing is
        // recorded.
        if (runnable != null)
        {
            if(getUndoRedoManager() != null)
				getUndoRedoManager().executeAtomic(runnable, name);
            else
            	runnable.run();
        }
    }

    /**
     * Does nothing when no manager is installed.
     */
    public final void undo() 
    {
        if(getUndoRedoManager() != null)
            getUndoRedoManager().undo();
    }
    
    public final void redo()
    {
        if(getUndoRedoManager() != null)
            getUndoRedoManager().redo();
    }    

    protected abstract void internalRemoveElements(final List<T> elements);
    
    protected abstract void populateModel();
}
