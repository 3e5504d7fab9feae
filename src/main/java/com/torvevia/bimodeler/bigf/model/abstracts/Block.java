package com.torvevia.bimodeler.bigf.model.abstracts;

/**
 * One recorded change: element's property went from oldValue to newValue.
 */
class Block<T, P>
{
    public Block(P property2, T element2, Object oldValue2, Object newValue2) {
        this.property = property2;
        this.element = element2;
        this.oldValue = oldValue2;
        this.newValue = newValue2;
    }
    P property;
    T element;
    Object oldValue;
    Object newValue;
}
