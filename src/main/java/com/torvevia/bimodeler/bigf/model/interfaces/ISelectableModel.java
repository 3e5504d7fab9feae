/*
 * Lets an element report and change its selected state.
 */
package com.torvevia.bimodeler.bigf.model.interfaces;

public interface ISelectableModel
{
    public boolean isSelected();
    public void setSelected(boolean selected);
}
