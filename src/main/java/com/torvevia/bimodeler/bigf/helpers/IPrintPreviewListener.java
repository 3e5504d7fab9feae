/*
 * Callback interface for changes to the print preview's ratio, page numbers or paper orientation.
 */
package com.torvevia.bimodeler.bigf.helpers;

import java.util.List;

interface IPrintPreviewListener
{
    void printRatioChanged(int ratio);

    void printPagesChanged(List<Integer> pageNumbers);

    void paperOrientationChanged(boolean landscape);
}
