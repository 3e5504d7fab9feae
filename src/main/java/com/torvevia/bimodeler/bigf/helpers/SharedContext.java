package com.torvevia.bimodeler.bigf.helpers;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;

/**
 * The class that defines a shared context
 */
public class SharedContext
{
    /**
     * Identifies which drawing property changed when listeners are notified.
     */
    public static enum DrawingContextDetail
    {
        ALPHA, ANTIALIAS, TEXTANTIALIAS, INTERPOLATION, COLUMNJUSTIFICATION
    };

    public static interface DrawingContextChangeListener
    {
        public void contextChanged(DrawingContextDetail detail);
    }

    /**
     * Elements that hold the same SharedContext see the same drawing settings and drag flag.
     */
    public static interface ISharedContextSupport
    {
        /**
         * Gets the element's shared context
         * 
         * @return a SharedContext
         */
        public SharedContext getSharedContext();

        /**
         * Sets the element's shared context
         * 
         * @param newSharedContext a SharedContext
         */
        public void setSharedContext(SharedContext newSharedContext);
    }

    /**
     * Each listener appears at most once; duplicates are detected with equals. Listeners are
     * notified in the order they were added.
     */
    protected List<DrawingContextChangeListener> drawingContextChangeListeners = new ArrayList<>();

    /**
     * Drawing context (real properties shared are here)
     */
    protected DrawingContext                     drawingContext                = new DrawingContext();

    /**
     * Determines if the root is being dragged
     */
    protected boolean                            isDragging                    = false;

    /**
     * Gets the drawing context
     * 
     * @return the drawing context
     */
    public DrawingContext getDrawingContext()
    {
        return drawingContext;
    }

    /**
     * Determines if the root is being dragged
     * 
     * @return a boolean <code>true</code> if the root is being dragged, <code>false</code> otherwise
     */
    public boolean isDragging()
    {
        return isDragging;
    }

    /**
     * Sets a flag to determine if the root is being dragged
     */
    public void setDragging(boolean isDragging)
    {
        this.isDragging = isDragging;
    }

    /**
     * Add a new drawing context change listener
     * 
     * @param drawingContextChangeListener - the listener
     */
    public final void addDrawingContextChangeListener(DrawingContextChangeListener drawingContextChangeListener)
    {
        if (!drawingContextChangeListeners.contains(drawingContextChangeListener))
        {
            drawingContextChangeListeners.add(drawingContextChangeListener);
        }
    }

    /**
     * Remove a drawing context change listener
     * @param drawingContextChangeListener - the listener
     */
    public final void removeDrawingContextChangeListener(DrawingContextChangeListener drawingContextChangeListener)
    {
        if (drawingContextChangeListeners.contains(drawingContextChangeListener))
        {
            drawingContextChangeListeners.remove(drawingContextChangeListener);
        }
    }

    /**
     * Iterates the live list. A listener must not add or remove listeners from inside
     * contextChanged, or the iteration fails.
     */
    protected void fireDrawingContextChanged(DrawingContextDetail contextChange)
    {
        for (DrawingContextChangeListener drawingContextChangeListener : drawingContextChangeListeners)
        {
            drawingContextChangeListener.contextChanged(contextChange);
        }
    }

    /**
     * The shared drawing properties; every change notifies the listeners
     */
    public class DrawingContext
    {
        /**
         * True if alpha is supported
         */
        private boolean supportsAlpha                  = true;

        /**
         * True if anti aliasing is supported
         */
        private boolean supportsPaintAntialiasing      = true;

        /**
         * True if anti aliasing for text rendering is supported
         */
        private boolean supportsTextAntialiasing       = true;

        /**
         * True if interpolation is supported
         */
        private boolean supportsInterpolation          = true;

        /**
         * Justification of the columns
         */
        private int     columnsJustification           = SWT.LEFT;

        /**
         * Is alpha supported?
         */
        public boolean supportsAlpha()
        {
            return supportsAlpha;
        }

        /**
         * Sets whether alpha is supported
         * 
         * @param supportsAlpha - a boolean value to determine if alpha is supported
         */
        public void setSupportsAlpha(boolean supportsAlpha)
        {
            // Listeners fire only on a real change, so setting the current value again is silent.
            // The other setters follow the same rule.
            if (this.supportsAlpha != supportsAlpha)
            {
                this.supportsAlpha = supportsAlpha;
                // DrawingContext is an inner class, so this notifies the listeners of the
                // SharedContext that owns it.
                fireDrawingContextChanged(DrawingContextDetail.ALPHA);
            }
        }

        /**
         * Is antialiasing supported?
         */
        public boolean supportsPaintAntialiasing()
        {
            return supportsPaintAntialiasing;
        }

        /**
         * Sets whether antialiasing is supported
         * 
         * @param supportsPaintAntialiasing - a boolean value to determine if antialiasing is supported
         */
        public void setSupportsPaintAntialiasing(boolean supportsPaintAntialiasing)
        {
            if (this.supportsPaintAntialiasing != supportsPaintAntialiasing)
            {
                this.supportsPaintAntialiasing = supportsPaintAntialiasing;
                fireDrawingContextChanged(DrawingContextDetail.ANTIALIAS);
            }
        }

        /**
         * Is text antialiasing supported?
         */
        public boolean supportsTextAntialiasing()
        {
            return supportsTextAntialiasing;
        }

        /**
         * Sets whether text antialiasing is supported
         * 
         * @param supportsTextAntialiasing - a boolean value to determine if text antialiasing is supported
         */
        public void setSupportsTextAntialiasing(boolean supportsTextAntialiasing)
        {
            if (this.supportsTextAntialiasing != supportsTextAntialiasing)
            {
                this.supportsTextAntialiasing = supportsTextAntialiasing;
                fireDrawingContextChanged(DrawingContextDetail.TEXTANTIALIAS);
            }
        }

        /**
         * Is interpolation supported?
         */
        public boolean supportsInterpolation()
        {
            return supportsInterpolation;
        }

        /**
         * Sets whether interpolation is supported
         * 
         * @param supportsInterpolation - a boolean value to determine if interpolation is supported
         */
        public void setSupportsInterpolation(boolean supportsInterpolation)
        {
            if (this.supportsInterpolation != supportsInterpolation)
            {
                this.supportsInterpolation = supportsInterpolation;
                fireDrawingContextChanged(DrawingContextDetail.INTERPOLATION);
            }
        }

        /**
         * Gets the columns justification
         * 
         * @return the columns justification
         */
        public int getColumnsJustification()
        {
            return columnsJustification;
        }

        /**
         * Sets the columns justification
         * 
         * @param columnsJustification the columns justification
         */
        public void setColumnsJustification(int columnsJustification)
        {
            if (this.columnsJustification != columnsJustification)
            {
                this.columnsJustification = columnsJustification;
                fireDrawingContextChanged(DrawingContextDetail.COLUMNJUSTIFICATION);
            }
        }
    }
}
