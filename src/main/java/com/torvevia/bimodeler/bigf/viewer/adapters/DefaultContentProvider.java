/*
 * Reports no children for any element: each call returns a new empty array.
 */
package com.torvevia.bimodeler.bigf.viewer.adapters;

import com.torvevia.bimodeler.bigf.viewer.abstracts.AbstractContentProvider;

/**
 * No children.
 */
public class DefaultContentProvider<T> extends AbstractContentProvider<T> {

	/**
	 * The array is an Object[] cast to T[], which stays unchecked because T is erased.
	 */
	@SuppressWarnings("unchecked")
	public T[] getDisplayableChildren(T element) {
		return (T[]) new Object[0];
	}
}
