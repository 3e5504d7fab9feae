package com.torvevia.bimodeler.bigf.helpers;

/**
 * Lets an element report whether it is currently being dragged.
 */
public interface IDragDropSupport
{
    /**
     * Returns whether the element is being dragged
     */
    boolean isDragging();

}
