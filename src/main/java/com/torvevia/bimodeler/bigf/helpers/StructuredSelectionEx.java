/*
 * Selection that works out which types all its elements share. compact() collects the distinct
 * runtime classes of the elements and expands each into itself plus every superclass and interface
 * it reaches. It then intersects these lists and, when getOnlyInterfaces is set, drops the
 * non-interface entries. getCommonInterfaces() reruns compact() on every call, and isHomogeneous()
 * is true when that intersection is non-empty.
 */
package com.torvevia.bimodeler.bigf.helpers;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.eclipse.jface.viewers.StructuredSelection;

public class StructuredSelectionEx extends StructuredSelection
{

    private List<Class<?>>                commonInterfaces    = new ArrayList<>();
    private Hashtable<Class<?>, List<Class<?>>> mapClass2Interfaces = new Hashtable<>();
    private boolean                       getOnlyInterfaces   = true;

    public StructuredSelectionEx(Object object, boolean getOnlyInterfaces)
    {
        super(object);
        this.getOnlyInterfaces = getOnlyInterfaces;
    }

    public StructuredSelectionEx(List<?> selection, boolean getOnlyInterfaces)
    {
        super(selection);
        this.getOnlyInterfaces = getOnlyInterfaces;
    }

    public boolean isHomogeneous()
    {
        if (getCommonInterfaces().size() > 0)
        {
            return true;
        }
        return false;
    }

    public List<Class<?>> getCommonInterfaces()
    {
        compact();
        return commonInterfaces;
    }

    @SuppressWarnings("unchecked")
    public void compact()
    {
        List<Class<?>> objectClasses = new ArrayList<>();
        commonInterfaces.clear();

        for (Object o : toList())
        {
            Class<?> aClass = o.getClass();
            if (!objectClasses.contains(aClass))
                objectClasses.add(aClass);
        }

        List<List<Class<?>>> allInterfaces = new ArrayList<>();
        for (Class<?> c : objectClasses)
        {
            List<Class<?>> interfaces = new ArrayList<>();
            getAllInterfaces(c, interfaces);
            allInterfaces.add(interfaces);
        }

        // The first class's list becomes the result and is narrowed in place by retainAll; an
        // empty selection leaves the cleared list, so isHomogeneous() is false.
        if (allInterfaces.size() > 0)
            commonInterfaces = allInterfaces.get(0);

        for (List<Class<?>> lc : allInterfaces)
            commonInterfaces.retainAll(lc);

        List<Class<?>> classes = new ArrayList<>();
        for (Class<?> clazz : commonInterfaces)
        {
            if (!clazz.isInterface())
                classes.add(clazz);
        }

        // Object and any shared superclasses are removed here, so with getOnlyInterfaces two
        // classes related only through Object have no common entry.
        if (getOnlyInterfaces)
            commonInterfaces.removeAll(classes);
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    private void getAllInterfaces(Class<?> aClass, List<Class<?>> classList)
    {
        List<Class<?>> cached = mapClass2Interfaces.get(aClass);

        // The class itself is included, so when getOnlyInterfaces is false a selection of one
        // class always keeps at least that class.
        if (!classList.contains(aClass))
            classList.add(aClass);

        if (cached != null)
        {
            for (Class<?> c : cached)
            {
                if (!classList.contains(c))
                    classList.add(c);
            }

            return;
        }

        for (Class c : aClass.getInterfaces())
        {
            // The contains check skips types already reached through another path, so each appears
            // once and the recursion ends.
            if (!classList.contains(c))
            {
                classList.add(c);
                getAllInterfaces(c, classList);
            }
        }

        Class<?> superClass = aClass.getSuperclass();
        if (superClass != null && !classList.contains(superClass))
        {
            classList.add(superClass);
            getAllInterfaces(superClass, classList);
        }
    }
}
