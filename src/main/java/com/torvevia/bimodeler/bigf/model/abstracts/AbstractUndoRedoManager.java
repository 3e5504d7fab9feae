package com.torvevia.bimodeler.bigf.model.abstracts;

import com.torvevia.bimodeler.bigf.viewer.interfaces.IEngineListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Provides undo/redo support to a model
 * Holds a collection of changes the user has made and allows to undo/redo these changes
 */
public abstract class AbstractUndoRedoManager<T, P> implements IEngineListener<T, P>
{    
    /**
     * if true changes made to model elements will be undone/redone
     */
    private boolean listening = true;
    
    /**
     * blockPtr points at the last block that has been performed.
     * If it points to -1, nothing has been done
     * To undo, decrement, to redo, increment
     */
    private int blockPtr = -1;
    
    /**
     * The collection of changes made to the Model since the loading of the document
     */
    private List<PropertyChangeBlock<T, P>> blocks = new ArrayList<PropertyChangeBlock<T, P>>();
    
    /**
     * if true, changes are appended to the current block instead of creating a new one
     */
    private boolean stackUndoRedo = false;
    
    /**
     * The current Model (may be null)
     * The Undo/Redo Manager keeps track of the changes performed onto this model 
     */
    protected AbstractModel<T, P> model = null;

    private LinkedHashSet<IUndoRedoListener<T, P>> listeners = null;

    /**
     * doPerformed() fires whenever blockPtr moves forward (a new block or a redo), and
     * undoPerformed() whenever it moves back.
     */
    public static interface IUndoRedoListener<T, P>
    {
        void undoPerformed();
        void doPerformed();
    }

    /**
     * modelChanged() is called by the Model, it is used here to track changes
     */
    @Override
    public final void modelChanged(AbstractModel<T, P> model, int eventType, P property, T element, Object oldValue, Object newValue)
    {
        //---- Add to block
        if(this.listening)
        {
            // Stacking is switched on by executeAtomic(). blockPtr then points at the block it
            // added, so this change joins that block.
            if(stackUndoRedo)
            {
                PropertyChangeBlock<T, P> block = this.blocks.get(blockPtr);
                block.getList().add(new Block<T, P>(property, element, oldValue, newValue));
            }
            else
            {
                //---- Else add a block
                PropertyChangeBlock<T, P> block = new PropertyChangeBlock<T, P>(property, element, oldValue, newValue);
                
                // Recording a new change discards any redo history above blockPtr.
                addBlock(block);
            }
        }
    }

    private void addBlock(PropertyChangeBlock<T, P> block) 
    {
        //---- First, remove blocks if needed
        int numBlocksToRemove = this.blocks.size()-1; //(/!\ Warning, size is 1 based and blockPtr is 0 based)
        int i = numBlocksToRemove;
        // Removes from the top down so lower indices stay valid. Example: 5 blocks with blockPtr 2
        // removes indices 4 and 3, then the new block lands at index 3 and blockPtr becomes 3.
        for(; i > this.blockPtr; i--) 
            this.blocks.remove(i);
        
        //---- Add the block to the list
        this.blocks.add(block);
        incBlockPtr();
    }

    /**
     * @return if the model can be undone
     */
    public final boolean canUndo()
    {
        if(this.blockPtr > -1)
            return true;
        return false;
    }
    
    /**
     * @return if the model can be redone
     */
    public final boolean canRedo()
    {
        // True when a block exists above the pointer. Example: 3 blocks with blockPtr 1 lets redo
        // move to block 2.
        if(this.blockPtr < this.blocks.size()-1 && this.blockPtr >= -1) // -1 because blockPtr can be -1
            return true;
        return false;
    }
    
    /**
     * Undoes the last change made to the model
     */
    public final void undo()
    {
        if(canUndo()) 
        {
            PropertyChangeBlock<T, P> block = this.blocks.get(this.blockPtr);
            
            //---- Loop through every element that should be undone
            this.listening = false;
            {
                undoBlock(block);        
            }
            this.listening = true;
            
            // The pointer moves only after the values are reverted, so undoPerformed() listeners
            // see the reverted state.
            decBlockPtr();
        }
        // Runs even when there was nothing to undo.
        onUndo();
    }   
    
    /**
     * Redoes the last undo made to the model
     */
    public final void redo()
    {
        if(canRedo()) 
        {
            // blockPtr points at the last performed block, so the block to redo is the next one.
            incBlockPtr();
            
            PropertyChangeBlock<T, P> block = this.blocks.get(this.blockPtr);
            
            this.listening = false;
            {
                redoBlock(block);                
            }
            this.listening = true;
        }     
        onRedo();
    }

    protected void onUndo() {}
    protected void onRedo() {}

    /**
     * Constructs the undo/redo manager
     * @param model the current Model
     */
    public AbstractUndoRedoManager(AbstractModel<T, P> model) 
    {
        // The manager subscribes itself to the model. With a null model it records only what
        // reaches modelChanged() some other way.
        this.model = model;
        
        if(this.model != null)
           model.addEngineListener(this);
        
        // A set keeps listeners unique and notifies them in the order they were added.
        listeners = new LinkedHashSet<AbstractUndoRedoManager.IUndoRedoListener<T,P>>();
    }
    
    public void addUndoRedoListener(IUndoRedoListener<T,P> l)
    {
        listeners.add(l);
    }
    
    public void removeUndoRedoListener(IUndoRedoListener<T,P> l)
    {
        listeners.remove(l);
    }
    
    protected void fireDoPerformed()
    {
        Iterator<IUndoRedoListener<T, P>> it = listeners.iterator();
        while (it.hasNext())
        {
            IUndoRedoListener<T, P> listener = it.next();
            listener.doPerformed();
        }        
    }
    
    protected void fireUndoPerformed()
    {
        Iterator<IUndoRedoListener<T, P>> it = listeners.iterator();
        while (it.hasNext())
        {
            IUndoRedoListener<T, P> listener = it.next();
            listener.undoPerformed();
        }        
    }

    /**
     * Groups every change fired while the runnable runs into one block. A nested call sees
     * stacking already on and adds to the outer block instead of starting its own.
     */
    public void executeAtomic(Runnable runnable, String name)
    {
        if (runnable != null)
        {
            PropertyChangeBlock<T, P> block = null;
            boolean stackUndoRedoBefore = this.stackUndoRedo;
            if (!stackUndoRedoBefore)
            {
                stackUndoRedo = true;
                //---- Add a block if scope is one method 
                addBlock(block = new PropertyChangeBlock<T, P>());
            }
            
            // call runnable
            runnable.run();
            
            // Restoring the previous mode ensures that a nested call never ends the outer
            // grouping.
            stackUndoRedo = stackUndoRedoBefore;
            // An empty block is dropped so undo never lands on a no-op step. block is non-null
            // here because this branch created it.
            if(!stackUndoRedoBefore && block.list.size() == 0)
            {
                block = blocks.get(blockPtr);
                blocks.remove(block);
                decBlockPtr();
            }
        }
    }

    /**
     * Subclasses write value into element. When undoing, value is the old value and oldValue holds
     * the newer one.
     */
    protected abstract void applyValue(P property, T element, Object value,
            Object oldValue, boolean undoing);

    /**
     * Incrementes the blockPtr (usually when performing an action or redoing)
     */
    private void incBlockPtr()
    {
        blockPtr++;
        fireDoPerformed();
    }

    /**
     * Decrementes the blockPtr (usually when undoing)
     */
    private void decBlockPtr()
    {
        blockPtr--;
        fireUndoPerformed();
    }

    /**
     * Changes are reverted in reverse order. Example: changes A then B revert B first, then A.
     */
    private void undoBlock(PropertyChangeBlock<T, P> block)
    {
        Block<T, P> b = null;
        List<Block<T, P>> invert = invert(block.getList());

        Iterator<Block<T, P>> it = invert.iterator();
        while(it.hasNext())
        {
            b = it.next();
            applyValue(getUndoProperty(b.property), b.element, b.oldValue, b.newValue, true);
        }
    }

    private void redoBlock(PropertyChangeBlock<T, P> block)
    {
        Block<T, P> b = null;
        Iterator<Block<T, P>> it = block.getList().iterator();
        while(it.hasNext())
        {
            b = it.next();
            applyValue(b.property, b.element, b.newValue, b.oldValue, false);
        }
    }
    
    /**
     * Hook for mapping a property to the one used when undoing. By default it is the same
     * property.
     */
    protected P getUndoProperty(P property) 
    {
        return property;
    }

    private List<Block<T, P>> invert(List<Block<T, P>> inList)
    {
        List<Block<T, P>> out = new ArrayList<Block<T, P>>();
        
        Iterator<Block<T, P>> it = inList.iterator();
        while(it.hasNext())
        {
            // Inserting at the front reverses the order.
            out.add(0, it.next());
        }
        return out;
    }
}
