/*
 * Undo/redo manager that records and groups changes like its base class, but whose applyValue is
 * empty, so undo and redo only move the block pointer and notify listeners.
 */
package com.torvevia.bimodeler.bigf.model.adapters;

import com.torvevia.bimodeler.bigf.model.abstracts.AbstractModel;
import com.torvevia.bimodeler.bigf.model.abstracts.AbstractUndoRedoManager;

public final class DefaultUndoRedoManager<T, P> extends AbstractUndoRedoManager<T, P>
{
    public DefaultUndoRedoManager(AbstractModel<T, P> model)
    {
        super(model);
    }

    @Override
    protected void applyValue(P property, T element, Object value,
            Object oldValue, boolean undoing)
    {        
    }
}
