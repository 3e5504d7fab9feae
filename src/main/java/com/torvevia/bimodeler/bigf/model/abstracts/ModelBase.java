package com.torvevia.bimodeler.bigf.model.abstracts;

/**
 * Base of model elements: fires a propertyChanged() on the model
 * when one of its properties is updated 
 */
public abstract class ModelBase<P>
{        
    /**
     * @return The root of the model
     */
    protected abstract AbstractModel<Object, P> getModel();

    /**
     * Notifies only when a model is attached, the values differ, and firesNotification() allows
     * the property. Setting an equal value therefore creates no undo entry.
     */
    protected final void firePropertyChanged(int what, P property, Object oldValue, Object newValue) 
    {        
        if (getModel() != null && !equals(oldValue, newValue))
        {
            if (firesNotification(property))
            {
                // This model element is passed as the changed element, which is why the model's
                // element type is Object.
                getModel().firePropertyChanged(what, property, this, oldValue, newValue);
            }
        }
    }
    
    protected abstract boolean firesNotification(P property);
    
    /**
     * Null-tolerant equality: two nulls are equal, and null never equals a non-null value.
     */
    protected final boolean equals(Object o1, Object o2)
    {
        if (o1 == null && o2 == null)
            return true;
        if (o1 == null)
            return false;
        if (o2 == null)
            return false;
        return o1.equals(o2);          
    }
    
 
    /**
     * Hook for copying a property value. By default it returns the same instance.
     */
    protected Object cloneProperty(P property, Object source)
    {
        return source;
    }
    
    public abstract Object setProperty(P property, Object value);
}
