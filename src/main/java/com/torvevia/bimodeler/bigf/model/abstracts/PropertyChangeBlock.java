/*
 * Groups the property changes that are undone or redone together as one step; the undo manager
 * appends to this list while an atomic execution is open.
 */
package com.torvevia.bimodeler.bigf.model.abstracts;

import java.util.ArrayList;
import java.util.List;

class PropertyChangeBlock<T, P>
{
    List<Block<T, P>> list = new ArrayList<Block<T,P>>();

    public PropertyChangeBlock(P property, T element, Object oldValue,
            Object newValue) {
        list.add(new Block<T, P>(property, element, oldValue, newValue));
    }

    /**
     * Starts an empty group, which executeAtomic fills as changes arrive.
     */
    public PropertyChangeBlock() {           
    }

    List<Block<T, P>> getList() {
        return list;
    }
}
