package com.torvevia.bimodeler.bigf.figures.interfaces;

import com.torvevia.bimodeler.bigf.figures.RootFigure;
import com.torvevia.bimodeler.bigf.figures.helpers.FiguresHelper;
import com.torvevia.bimodeler.bigf.figures.utilitary.selection.AbstractSelectionFigure;
import com.torvevia.bimodeler.bigf.model.interfaces.ISelectableModel;

import java.util.Hashtable;
import java.util.Iterator;

import org.eclipse.draw2d.IFigure;

/**
 * <p><strong>Title :</strong>Methods defined by this interface will allow figures to create
 * and dispose selection figures bounded to it.</p>
 */
public interface ISelectableFigure {
    /**
    * The method creates a selection figure and adds it to the <code>Figures</code> tree
    * @return an AbstractSelectionFigure which bounds will draw with other selection figures
    * the selection feedback in a <code>SelectionLayer</code>.
    */
    AbstractSelectionFigure createSelectionFigure();
    /**
    * Disposes the reference to the selection figure bounded to this figure.
    */
    void disposeSelectionFigure();
    
    /**
     * Shared helper for ISelectableFigure implementations. Model selection lives in one static
     * table shared by every caller.
     */
    public class SelectableImpl {
  	  
    	  /**
    	   * Hashtable rejects null keys, so a null model makes get, put and remove throw
    	   * NullPointerException.
    	   */
    	  private static Hashtable<ISelectableModel,Boolean> map = new Hashtable<ISelectableModel, Boolean>();
    	  
    	  /**
    	   * Returns null when the figure has no root figure.
    	   */
    	  public static AbstractSelectionFigure createSelectionFigure(ISelectableFigure figure) {
    		  RootFigure root = FiguresHelper.getRootFigure((IFigure) figure);
    		  
    		  if(root!=null) {
    			  return root.getSelectionFigure(figure);
    		  }
    		  return null;
    	  }
    	  
    	  /**
    	   * The figure must have a root figure. It counts as selected when a direct child of the
    	   * root is a selection figure whose source is this figure.
    	   */
    	  public static boolean isSelected(ISelectableFigure figure) {
    		  RootFigure root = FiguresHelper.getRootFigure((IFigure) figure);
    		  Iterator iterator = root.getChildren().iterator();
    		  while(iterator.hasNext()) {
    			  Object o = iterator.next();
    			  if((o instanceof AbstractSelectionFigure) && (((AbstractSelectionFigure)o).getSource()==figure)){
    				  return true;
    			  }
    		  }
    		  return false;
    	  }
    	  
    	  public static boolean isSelected(ISelectableModel model) {
    		  if(map.get(model)!=null) {
    			  return true;
    		  }
    		  return false;
    	  }
    	  
    	  /**
    	   * Only true values are stored and deselecting removes the entry, so isSelected only
    	   * tests whether the key is present.
    	   */
    	  public static void setSelected(ISelectableModel model, boolean val) {
    		  if(val==isSelected(model)) {
    			  return;
    		  }
    		  if(val) {
    			  map.put(model, val);
    		  } else {
    			  map.remove(model);
    		  }
    	  }
    }
}
