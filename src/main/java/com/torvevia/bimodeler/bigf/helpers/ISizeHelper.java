/*
 * Interface that maps any object to a draw2d Dimension giving its size.
 */
package com.torvevia.bimodeler.bigf.helpers;

import org.eclipse.draw2d.geometry.Dimension;

public interface ISizeHelper
{
    Dimension getSize(Object o);
}
