/*
 * Records one property change of an element, with its old and new values, for the undo/redo
 * manager to replay.
 */
package com.torvevia.bimodeler.bigf.model.abstracts;

class Block<T, P>
{
    public Block(P property, T element, Object oldValue, Object newValue) {
        this.property = property;
        this.element = element;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }
    P property;
    T element;
    Object oldValue;
    Object newValue;
}
