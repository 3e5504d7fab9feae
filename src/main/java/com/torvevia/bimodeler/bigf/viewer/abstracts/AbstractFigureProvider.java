/*
 * Maps a viewer's model elements to draw2d figures and keeps that mapping while figures are built,
 * hooked into their parents and removed. getFigure creates a figure through the subclass hooks
 * createFigure and updateFigure and caches it by element; attach then marks the element loaded,
 * adds the figure under the figure from getParentFigure and draws a selection mark; detach undoes
 * both and drops the cache entries. Lookups run either way between elements and figures, with or
 * without creating missing figures, and label images, tooltips and sizes are served from the same
 * cache.
 */
package com.torvevia.bimodeler.bigf.viewer.abstracts;

import com.torvevia.bimodeler.bigf.figures.RootFigure;
import com.torvevia.bimodeler.bigf.figures.helpers.TooltipDisplayerStub;
import com.torvevia.bimodeler.bigf.figures.helpers.TooltipHelper;
import com.torvevia.bimodeler.bigf.figures.interfaces.ISelectableFigure;
import com.torvevia.bimodeler.bigf.helpers.ISizeHelper;
import com.torvevia.bimodeler.bigf.helpers.SharedContext;
import com.torvevia.bimodeler.bigf.model.interfaces.ISelectableModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public abstract class AbstractFigureProvider<T> implements ISizeHelper
{

    protected FigureCanvas canvas = null;
    protected AbstractViewer<T, ?> viewer;

    protected abstract IFigure createFigure(T element);
    public abstract IFigure getParentFigure(T element);
    public abstract void updateFigure(T element);
    
    /**
     * The canvas is taken from the viewer once, at construction, and is not refreshed later.
     */
    public AbstractFigureProvider(AbstractViewer<T, ?>viewer)
    {
        this.canvas = viewer.getCanvas();
        this.viewer = viewer;
    }

    /**
     * Cache of element to figure in insertion order; getFigure fills it and detach empties it, and
     * keys are never null because getFigure returns before caching a null element.
     */
    private Map<T, IFigure> mapElement2Figure = new LinkedHashMap<T, IFigure>();

    /**
     * Elements that have gone through attach, with their figures; isLoaded answers from this map,
     * so an element whose figure was only created by getFigure counts as not loaded.
     */
    private Map<T, IFigure> loadedElements = new LinkedHashMap<T, IFigure>();

    private TooltipHelper tooltipHelper = null;
    
    private List<LabelProvider> labelProviders = new ArrayList<LabelProvider>();
    
    public final TooltipHelper getTooltipHelper()
    {
        return tooltipHelper;
    }
    
    public final void setTooltipHelper(TooltipHelper tooltipHelper)
    {
        this.tooltipHelper = tooltipHelper;
    }

    /**
     * Providers are queried in the order they were added, and a provider already present is not
     * added twice.
     */
    public final void addLabelProvider(LabelProvider labelProvider)
    {
        if(!labelProviders.contains(labelProvider))
            labelProviders.add(labelProvider);
    }
    
    /**
     * Returns the live list, so changes made by the caller affect getImage.
     */
    public final List<LabelProvider> getLabelProviders()
    {
        return labelProviders;
    }
    
    /**
     * Asks each label provider in turn and returns the first non-null image, or null when none has
     * one.
     */
    public final Image getImage(Object element)
	{
        Image img = null; 
        Iterator<LabelProvider> it = labelProviders.iterator();
        while(it.hasNext())
        {
            LabelProvider lb = it.next();
            img = lb.getImage(element);
            if(img != null)
                return img;
        }
        
        return null;
    }

    /**
     * @param element
     * @return
     */
    public final IFigure attach(T element)
    {
        //---- Create figure
        IFigure figure = getFigure(element);
        
        // Only the first attach of an element records it; later attaches keep the figure stored
        // then.
        if(figure != null && loadedElements.get(element) == null)
        {
            loadedElements.put(element, figure);
        }
       
        //---- Attach it to the graphical tree
        IFigure parent = (element == viewer.getInput() ? null : getParentFigure(element));
        
        // The viewer input is the root and gets no parent, so its figure is only created and
        // recorded, never added under another figure.
        if(parent != null)
        {
            parent.add(figure);
        }

        //---- If element is selected -> add the selection figure if the figure is an ISelectableFigure
        if(element instanceof ISelectableModel && ((ISelectableModel)element).isSelected())
        {
            // Re-creates the selection mark for an element that was already selected before its
            // figure was attached.
            if(figure instanceof ISelectableFigure)
            {
                ISelectableFigure.SelectableImpl.createSelectionFigure((ISelectableFigure)figure);
            }
        }
        
        return figure;
    }
    
    public final IFigure detach(T element)
    {
        IFigure figure = null;
        
        if(element != null)
        {
            // Reads the cache directly instead of calling getFigure, so detaching an element that
            // has no figure creates none and returns null.
            figure = mapElement2Figure.get(element);
            if(figure == null)
            {
                return null;
            }
            
            // The root figure is disposed rather than removed from a parent, and this cast
            // requires the input's figure to be a RootFigure.
            if(element == viewer.getInput())
            {
                RootFigure root = (RootFigure)getFigure(element);
                if(root != null)
                {
                    root.dispose();
                }
            }
            else
            {
                // The parent is asked from the subclass first and falls back to the figure's own
                // parent when the subclass gives none.
                IFigure parent = getParentFigure(element);
                if(parent == null)
                    parent = figure.getParent();
                
                if(parent != null)
                {
                    try
                    {
                        parent.remove(figure);
                    }
                    catch(Exception e)
                    {
                        // A figure that sits under another parent leaves that one instead.
                        if(figure.getParent() != null && figure.getParent() != parent)
                            figure.getParent().remove(figure);
                    }
                }
            }
            
            // Both maps lose the element, so a later getFigure builds a fresh figure and a later
            // attach records it again.
            mapElement2Figure.remove(element);
            loadedElements.remove(element);
        }
        
        return figure;
    }
    
    public final void detachAll()
    {
        // iterate over a copy since detach() removes entries from the map
        Iterator<T> it = new ArrayList<T>(mapElement2Figure.keySet()).iterator();

        T element;
        while (it.hasNext())
        {
            element = it.next();
            detach(element);
        }
    }
    
    /**
     * True only for elements attached and not detached since; a null element gives false.
     */
    public final boolean isLoaded(T element)
    {
        if(element == null)
            return false;
        
        if(loadedElements.get(element) != null)
        {
            return true;
        }
        return false;
    }

    /**
     * Returns the cached figure without creating one, or null.
     */
    public IFigure getFigureNoCreate(T element)
    {
        return (element != null ? mapElement2Figure.get(element) : null);          
    }

    public IFigure getFigure(T element)
    {        
        if(element == null)
            return null;
        
        IFigure figure  = null;

        if((figure = mapElement2Figure.get(element)) != null)
        {
            //---- Restore a missing parent
            if(figure.getParent() == null)
                figure.setParent(getParentFigure(element));
            
            return figure;
        }
        
        //---- If figure is null, create it
        figure = createFigure(element);
        
        //---- Add the figure to fast access list 
        if (figure != null)
        {
            // The figure is cached before updateFigure runs, so an updateFigure that calls
            // getFigure for the same element finds it instead of creating a second one.
            mapElement2Figure.put(element, figure);
            
            // Figures that support a shared context receive the viewer's one as soon as they are
            // created.
            if (figure instanceof SharedContext.ISharedContextSupport)
            {
                ((SharedContext.ISharedContextSupport)figure).setSharedContext(viewer.getSharedContext());
            }           
            
            //---- Update properties
            updateFigure(element);
        }
        
        // When createFigure returns null the replacement is returned uncached, so both
        // createFigure and getReplacementFigure are asked again on every later call for that
        // element.
        if(figure != null)
            return figure;
        else
            return getReplacementFigure(element);
    }
    
    /**
     * Returns null by default, so an element that createFigure cannot draw stays without a figure.
     */
    protected IFigure getReplacementFigure(T element)
    {
        return null;
    }
    
    /**
     * Creates missing figures and keeps those whose class is cls or a subtype, in the order of
     * elements; elements that yield no figure are skipped, so the result may be shorter than the
     * input.
     */
    public final <C> List<C> getFigures(List<? extends T> elements, Class<C> cls)
    {
        List<C> list = new ArrayList<C>();
                
        Iterator<? extends T> it = elements.iterator();
        while(it.hasNext())
        {
            try
            {
                IFigure figure = getFigure(it.next());
                if (figure != null && cls.isAssignableFrom(figure.getClass()))
                {
                     list.add(cls.cast(figure));                
                }
            }
            catch (ClassCastException e)
            {
              //BI_TODO: would like to log something here
            }
        }
        
        return list;
    }

    /**
     * Same as getFigures(List, Class) but does not create missing figures
     * @param elements
     * @param cls
     * @return
     */
    public final <C> List<C> getFiguresNoCreate(List<? extends T> elements, Class<C> cls)
    {
        List<C> list = new ArrayList<C>();
                
        Iterator<? extends T> it = elements.iterator();
        while(it.hasNext())
        {
            T element = it.next();

            try
            {
                // Only cached figures are considered, so elements never drawn are skipped without
                // building figures for them.
                IFigure figure = getFigureNoCreate(element);
                if (figure != null && cls.isAssignableFrom(figure.getClass()))
                {
                     list.add(cls.cast(figure));                
                }
            }
            catch (ClassCastException e)
            {
              //BI_TODO would like to log something here
            }
        }
        
        return list;
    }

	/**
	 * Reverse lookup by a linear scan of the cache comparing figures by identity, costing one pass
	 * over all elements and returning null for a figure not created here.
	 */
	public T getElement(IFigure value)
	{
	    if(value == null)
	        return null;
	    
        Iterator<T> it = mapElement2Figure.keySet().iterator();
        
        T key = null;
        while(it.hasNext())
        {
            key = it.next();
            if(mapElement2Figure.get(key) == value)
                return key;
        }
        
        return null;
    }

    /**
     * @param figures
     * @return
     */
    public List<T> getElements(List<? extends IFigure> figures)
    {
        // A null list gives null while an empty list gives an empty result; matches follow the
        // cache's insertion order rather than the order of figures, and contains compares with
        // equals.
        if(figures == null)
            return null;
        
        Iterator<T> it = mapElement2Figure.keySet().iterator();
        
        T key = null;
        List<T> elements = new ArrayList<T>(); 
        while(it.hasNext())
        {
            key = it.next();
            if(figures.contains(mapElement2Figure.get(key)))
            {
                elements.add(key);
            }
        }
        
        return elements;
    }

    public final List<IFigure> getAllFigures()
    {
       // Returns a copy, so callers may change it without touching the cache.
       return new ArrayList<IFigure>(mapElement2Figure.values());
    }

    public final List<T> getAllElements()
    {
        Iterator<T> it = mapElement2Figure.keySet().iterator();
        T key = null; 
        List<T> allElements = new ArrayList<T>();
        while(it.hasNext())
        {
            key = it.next();
            // Map keys are already distinct, so this check never drops an element; the result is a
            // copy of the keys in insertion order.
            if (!allElements.contains(key))
            {
                allElements.add(key);
            }
        }
        
        return allElements;
    }

    /**
     * @param elements
     * @return
     */
    public final Set<IFigure> getParentFigures(List<T> elements)
    {
        // The set collapses elements that share a parent: three elements under two parents give
        // two entries, in the order first met, and a null parent is kept as an entry.
        Set<IFigure> parentFigures = new LinkedHashSet<IFigure>();
        Iterator<T> it = elements.iterator();
        T element;
        
        while(it.hasNext())
        {
           element = it.next();
           parentFigures.add(getParentFigure(element));
        }
        
        return parentFigures;
    }

    /**
     * @param element
     * @return
     */
    public final List<T> getSiblings(T element)
    {
        // Siblings come from the content provider for the parent figure's element and include the
        // element itself; if the parent figure has no element in the cache the result is an empty
        // list.
        IFigure parent = getParentFigure(element);
        T parentElement = getElement(parent);
        if(parentElement != null)
        {
            return Arrays.asList(viewer.getContentProvider().getDisplayableChildren(parentElement));
        }
        
        return new ArrayList<T>();
    }

    /**
     * @param figure
     * @return
     */
    @SuppressWarnings("unchecked")
    public final List<IFigure> getSiblings(IFigure figure)
    {
        // The figure must not be null; this uses its actual parent instead of getParentFigure and
        // returns only sibling figures that already exist, including the given one when it is
        // cached.
        IFigure parent = figure.getParent();
        T parentElement = getElement(parent);
        
        if(parentElement != null)
        {
            List<T> siblings = Arrays.asList(viewer.getContentProvider().getDisplayableChildren(parentElement));
            return getFiguresNoCreate(siblings, IFigure.class);
        }
        
        return new ArrayList<IFigure>();
    }

    public void displayTooltip(IFigure owner, String text, Point ref, long delay)
    {
        // A new stub is made on each call and handed the current tooltip helper, which is null
        // until setTooltipHelper is called.
        new TooltipDisplayerStub().displayTooltip(owner, text, ref, getTooltipHelper(), delay);
    }

    public void hideTooltip()
    {
        new TooltipDisplayerStub().hideTooltip(getTooltipHelper());
    }

    /* (non-Javadoc)
     * @see com.torvevia.bimodeler.bigf.helpers.ISizeHelper#getSize(java.lang.Object)
     */
    public Dimension getSize(Object element)
    {
        // Builds the figure if it is missing, so asking for a size can create figures; an element
        // with no figure measures as an empty Dimension.
        IFigure fig = getFigure((T)element);
        return (fig == null ? new Dimension() : fig.getBounds().getSize());
    }
    
    public void updateAll()
    {
        // Works on a copy so updateFigure can create figures without breaking the iteration; the
        // HashMap copy does not keep insertion order, so the update order is unspecified.
        Map<T, IFigure> clone = new HashMap<T, IFigure>();
        clone.putAll(mapElement2Figure);
        Iterator <T> it = clone.keySet().iterator();
        T element;
        while(it.hasNext())
        {
            element = it.next();
            updateFigure(element);
        }
    }        

    public void reloadAll()
    {
        // Rebuilds every figure by clearing the input and setting it back; input and scale are
        // saved first, the scale is set again afterwards so the zoom is kept, and the canvas stays
        // disabled during the swap.
        T input = viewer.getInput();
        
        double scale = viewer.getScale();
               
        viewer.getCanvas().setEnabled(false);
        
        viewer.setInput(null);
        viewer.setInput(input);
        
        viewer.setScale(scale);
       
        viewer.getCanvas().setEnabled(true);                
    }

    @SuppressWarnings("unchecked")
    public final <C extends T> List<C> getElements(Class<C> cls)
    {
        List<C> result = new ArrayList<C>();
        
        Iterator<T> it = mapElement2Figure.keySet().iterator();
        T next;
        while (it.hasNext())
        {
            next = it.next();
            // Matches on each element's runtime class, so subtypes of cls are included; keys are
            // never null, so getClass cannot fail on a key.
            if(cls.isAssignableFrom(next.getClass()))
            {
                result.add(cls.cast(next));
            }
        }
        
        return result;
    }

    @SuppressWarnings("unchecked")
    public final <F extends IFigure> List<F> getFigures(Class<F> cls)
    {
        List<F> result = new ArrayList<F>();
        Collection<IFigure> values = mapElement2Figure.values();
        
        Iterator<IFigure> it = values.iterator();
        while(it.hasNext())
        {
            IFigure v = it.next();
            // Same runtime-class filter over the cached figures, in insertion order; figures that
            // only came from getReplacementFigure are not cached and so never appear.
            if(cls.isAssignableFrom(v.getClass()))
            {
                result.add(cls.cast(v));
            }
        }
        return result;
    }
}
