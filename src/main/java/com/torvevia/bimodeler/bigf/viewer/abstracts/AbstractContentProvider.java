/*
 * Supplies the children of an element that a viewer should display.
 */
package com.torvevia.bimodeler.bigf.viewer.abstracts;

public abstract class AbstractContentProvider<T>
{
    public abstract T[] getDisplayableChildren(T element);
}
