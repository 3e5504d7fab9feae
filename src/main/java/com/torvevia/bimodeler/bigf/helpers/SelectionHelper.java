package com.torvevia.bimodeler.bigf.helpers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;

public class SelectionHelper
{

    /**
     * Convenience method that returns the single selected object if it is an
     * instance of the specified class, and <code>null</code> otherwise.
     * 
     * @param selection The selection to test
     * @param type The class type to test
     * @return the selected object, or <code>null</code>
     */
    public static <T> T getSelectedObject(ISelection selection, Class<T> type)
    {
        // A selection of two or more elements gives null, even if the first one matches.
        if (selection instanceof IStructuredSelection)
        {
            IStructuredSelection structuredSelection = (IStructuredSelection) selection;
            if (structuredSelection.size() == 1)
            {
                Object object = structuredSelection.getFirstElement();

                if (type.isInstance(object))
                {
                    return type.cast(object);
                }
            }
        }

        return null;
    }

    /**
     * Convenience method that return list of objects which corresponding to a
     * specified class
     * 
     * @param selection The selection to test
     * @param type The class type to test
     * @return the selected objects that are instances of the specified class
     */
    public static <T> List<T> getSelectedObjects(ISelection selection, Class<T> type)
    {
        List<T> result = new ArrayList<>();

        if (selection instanceof IStructuredSelection)
        {
            IStructuredSelection structuredSelection = (IStructuredSelection) selection;

            // Elements that are Lists are flattened one level only. Lists nested inside them are
            // never searched. Order is kept, and the result is never null.
            for (Object object : structuredSelection.toArray())
            {
                if (object instanceof List<?>)
                {
                    List<?> objects = (List<?>) object;
                    for (Object o : objects)
                    {
                        if (type.isInstance(o))
                        {
                            result.add(type.cast(o));
                        }
                    }
                }
                else if (type.isInstance(object))
                {
                    result.add(type.cast(object));
                }
            }

            return result;
        }

        return result;
    }

    /**
     * Convenience method that returns <code>true</code> if all objects in the
     * selection are of the same class and false otherwise.
     * 
     * @param selection The selection to test
     * @return <code>true</code> if all objects in the
     *         selection are of the same class
     */
    public static boolean isSelectionHomogeneous(ISelection selection)
    {
        // Compares exact runtime classes, so a subclass and its parent count as different. An
        // empty structured selection gives true; any other selection type gives false.
        if (selection instanceof IStructuredSelection)
        {
            Iterator<?> it = ((IStructuredSelection) selection).iterator();
            Class<?> type = null;

            while (it.hasNext())
            {
                Object obj = it.next();

                if (type == null || obj.getClass() == type)
                {
                    type = obj.getClass();
                }
                else
                {
                    return false;
                }

            }

            return true;
        }

        return false;
    }

    /**
     * Convenience method that returns <code>true</code> if the selection is not
     * empty and all objects in it are instances of the specified class, and
     * false otherwise.
     * 
     * @param selection The selection to test
     * @param type The class type to test
     * @return <code>true</code> if all objects in the
     *         selection are instances of the specified class
     */
    public static <T> boolean isSelectionHomogeneous(ISelection selection, Class<?> type)
    {
        // Uses isInstance, so subclasses of type also match. Unlike the one-argument overload, an
        // empty selection gives false here.
        if (selection instanceof IStructuredSelection)
        {
            if (selection.isEmpty())
                return false;

            IStructuredSelection structuredSelection = (IStructuredSelection) selection;
            for (Object obj : structuredSelection.toArray())
            {
                if (!type.isInstance(obj))
                {
                    return false;
                }
            }

            return true;
        }

        return false;
    }
}
