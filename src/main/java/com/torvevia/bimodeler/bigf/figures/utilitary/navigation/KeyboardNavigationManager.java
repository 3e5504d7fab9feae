package com.torvevia.bimodeler.bigf.figures.utilitary.navigation;

import com.torvevia.bimodeler.bigf.figures.interfaces.IFocusable;
import com.torvevia.bimodeler.bigf.figures.interfaces.IResizable;
import com.torvevia.bimodeler.bigf.figures.utilitary.navigation.KeyboardNavigationMappings.IKeyboardNavigationHandler;
import com.torvevia.bimodeler.bigf.figures.utilitary.navigation.KeyboardNavigationMappings.KeyboardNavigationBehavior;
import com.torvevia.bimodeler.bigf.viewer.abstracts.AbstractContentProvider;
import com.torvevia.bimodeler.bigf.viewer.abstracts.AbstractFigureProvider;
import com.torvevia.bimodeler.bigf.viewer.abstracts.AbstractViewer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.ui.services.IDisposable;

/**
 * A manager that can be shared between all the keyboard navigation handlers of
 * a viewer.
 * <p>
 * It provides handlers for tab, nudge, selection, resize and focus navigation,
 * and keeps the internal references they need.
 * 
 * @param <T>
 *            elements type
 */
public class KeyboardNavigationManager<T> implements IDisposable {

  /**
   * viewer reference
   */
  private AbstractViewer<T, ?> viewer;

  /**
   * reference element used for some selection logic
   */
  private T selectCollectReference;

  /**
   * flag used to keep the selection reference unchanged
   */
  private boolean keepSelectionReference;
  /**
   * Flag to not reset focus when changing selection
   */
  private boolean keepFocus;

  /**
   * listener to viewer selection to reset internal references
   */
  private ISelectionChangedListener viewerSelectionListener;
  /**
   * listener to viewer dispose to dispose this manager
   */
  private DisposeListener viewerDisposeListener;

  /**
   * Creates a keyboard navigation manager.
   * 
   * @param viewer
   *            target viewer
   */
  public KeyboardNavigationManager(AbstractViewer<T, ?> viewer) {
    this.viewer = viewer;
    selectCollectReference = null;
    keepSelectionReference = false;
    keepFocus = false;

    // listeners
    viewerSelectionListener = new ISelectionChangedListener() {
      public void selectionChanged(SelectionChangedEvent event) {
        // Only selection changes made outside doSelectCollect clear the reference, so the next
        // collect move starts again from the new selection's edge.
        if (!keepSelectionReference) {
          selectCollectReference = null;
        }
        if (!keepFocus) {
          // Any selection change drops the focus unless the change comes from a navigation that
          // manages the focus itself.
          KeyboardNavigationManager.this.viewer.killFocus();
        }
      }
    };

    viewerDisposeListener = new DisposeListener() {
      @Override
      public void widgetDisposed(DisposeEvent e) {
        // Disposing the canvas disposes this manager, which detaches the selection listener from
        // the viewer.
        dispose();
      }

    };

    // install listeners
    this.viewer.addSelectionChangedListener(viewerSelectionListener);
    this.viewer.getCanvas().addDisposeListener(viewerDisposeListener);

  }

  /**
   * @see org.eclipse.ui.services.IDisposable#dispose()
   */
  @Override
  public void dispose() {
    // remove listeners
    if (viewerSelectionListener != null) {
      viewer.removeSelectionChangedListener(viewerSelectionListener);
    }
    viewerSelectionListener = null;
    // When dispose runs from the canvas dispose event, the canvas is already disposed and the
    // removal is skipped. Nulling both listeners makes a second dispose call do nothing.
    if (viewerDisposeListener != null && !viewer.getCanvas().isDisposed()) {
      viewer.getCanvas().removeDisposeListener(viewerDisposeListener);
    }
    viewerDisposeListener = null;
  }

  /**
   * Implementation generic of a tab navigation.
   * 
   * @param elements
   *            impacted elements
   * @param behavior
   *            behavior
   * @return <code>true</code> if the navigation has been successfully processed,
   *         <code>false</code> otherwise
   */
  public boolean doTabNavigation(List<T> elements, KeyboardNavigationBehavior behavior) {

    // only SELECT_NEXT, SELECT_PREV, SELECT_NEXT_KIND or SELECT_PREV_KIND is allowed
    if (!KeyboardNavigationBehavior.SELECT_NEXT.equals(behavior)
        && !KeyboardNavigationBehavior.SELECT_PREV.equals(behavior)
        && !KeyboardNavigationBehavior.SELECT_NEXT_KIND.equals(behavior)
        && !KeyboardNavigationBehavior.SELECT_PREV_KIND.equals(behavior)) {
      // Any other behavior is reported as not processed.
      return false;
    }

    // retrieve top level children
    List<T> topLevelElements = Arrays.asList(getContentProvider().getDisplayableChildren(viewer.getInput()));
    // An input with no displayable children reports not processed.
    if (topLevelElements.size() == 0) {
      // no children, nothing to do
      return false;
    }

    // check if there is an element => get current top level element
    T currentTopLevelElement = null;
    // With no selection, the first top-level element is selected.
    if (getSelection().size() > 0) {
      for (T element : getSelection().toList()) {
        if (topLevelElements.contains(element)) {
          currentTopLevelElement = element;
          break;
        }
      }
      // if current top level element == null => take the parent of selected
      // element
      if (currentTopLevelElement == null) {
        // Goes only one level up from the first selected element. A deeper selection leaves the
        // current element null, so the first top-level element is chosen.
        IFigure parentFigure = getFigureProvider().getParentFigure(getSelection().getFirstElement());
        T parent = getFigureProvider().getElement(parentFigure);
        if (topLevelElements.contains(parent))
          currentTopLevelElement = parent;
      }
    }
    T elementToSelect;
    // get the top element to select
    if (currentTopLevelElement == null) {
      // the best choice is the first element
      elementToSelect = topLevelElements.get(0);
    } else {
      // SELECT_NEXT_KIND & SELECT_PREV_KIND : prefilter
      if (KeyboardNavigationBehavior.SELECT_NEXT_KIND.equals(behavior)
          || KeyboardNavigationBehavior.SELECT_PREV_KIND.equals(behavior)) {
        List<T> filteredTopLevelElements = new ArrayList<T>();
        for (T element : topLevelElements) {
          // Keeps elements whose class is the current element's class or one of its supertypes.
          // Example: if the current element is a subclass B of A, elements of class A are kept. If
          // it is of class A, elements of class B are dropped.
          if (element.getClass().isAssignableFrom(currentTopLevelElement.getClass())) {
            filteredTopLevelElements.add(element);
          }
        }
        topLevelElements = filteredTopLevelElements;
        if (topLevelElements.isEmpty())
          return false;
      }

      // find the position of the current top level element
      int pos = topLevelElements.indexOf(currentTopLevelElement);
      // select the next element
      if (behavior.isNext()) {
        // Wraps around. With 3 elements, next from index 2 gives 0, and previous from 0 gives 2.
        pos++;
        if (pos >= topLevelElements.size()) {
          pos = 0;
        }
      }
      // select the previous element
      else {
        pos--;
        if (pos < 0) {
          pos = topLevelElements.size() - 1;
        }
      }
      // For the KIND behaviors this index refers to the filtered list, not to all top-level
      // elements.
      elementToSelect = topLevelElements.get(pos);
    }

    // show the element to select in the viewer
    viewer.select(elementToSelect, true);

    // everything OK
    return true;
  }

  /**
   * Implementation generic of a nudge navigation.
   * 
   * @param elements
   *            impacted elements
   * @param behavior
   *            behavior
   * @return <code>true</code> if the navigation has been successfully processed,
   *         <code>false</code> otherwise
   */
  public boolean doNudgeNavigation(List<T> elements, KeyboardNavigationBehavior behavior) {

    // move flag
    Point nudge = null;

    // apply a nudge
    switch (behavior) {
    case BIG_NUDGE_DOWN:
      // Big nudges use the viewer's distance. Plain nudges below move by 1 unit.
      nudge = new Point(0, viewer.getBigNudge());
      break;
    case BIG_NUDGE_LEFT:
      nudge = new Point(-viewer.getBigNudge(), 0);
      break;
    case BIG_NUDGE_RIGHT:
      nudge = new Point(viewer.getBigNudge(), 0);
      break;
    case BIG_NUDGE_UP:
      nudge = new Point(0, -viewer.getBigNudge());
      break;
    // Scroll behaviors are reported as not processed.
    case BIG_SCROLL_DOWN:
    case BIG_SCROLL_UP:
    case SCROLL_DOWN:
    case SCROLL_LEFT:
    case SCROLL_RIGHT:
    case SCROLL_UP:
      return false;
    case NUDGE_DOWN:
      nudge = new Point(0, 1);
      break;
    case NUDGE_LEFT:
      nudge = new Point(-1, 0);
      break;
    case NUDGE_RIGHT:
      nudge = new Point(1, 0);
      break;
    case NUDGE_UP:
      nudge = new Point(0, -1);
      break;
    }
    // nudge stays null for any behavior not listed in the switch, which reports not processed.
    if (nudge != null) {
      viewer.nudgeElements(elements, nudge);
      return true;
    }
    return false;
  }

  /**
   * Implementation generic of a focus navigation.
   * 
   * @param elements
   *            impacted elements
   * @param behavior
   *            behavior
   * @return <code>true</code> if the navigation has been successfully processed,
   *         <code>false</code> otherwise
   */
  public boolean doFocusNavigation(List<T> elements, KeyboardNavigationBehavior behavior) {

    switch (behavior) {
    case FOCUS_NEXT:
    case FOCUS_PREV:
      return doFocus(elements, behavior);
    case KILL_CHILDREN_FOCUS:
      return doKillChildrenFocus(elements, behavior);
    case KILL_FOCUS:
      return doKillFocus(elements, behavior);
    default:
      break;
    }

    // behavior unknown
    return false;
  }

  /**
   * Implementation generic of a selection navigation.
   * 
   * @param elements
   *            impacted elements
   * @param behavior
   *            behavior
   * @return <code>true</code> if the navigation has been successfully processed,
   *         <code>false</code> otherwise
   */
  public boolean doSelectNavigation(List<T> elements, KeyboardNavigationBehavior behavior) {

    switch (behavior) {
    case SELECT:
      return doHitSelect(elements, behavior);
    case SELECT_CHILD:
      return doSelectChildren(elements, behavior);
    case SELECT_NEXT:
    case SELECT_PREV:
      return doSelect(elements, behavior);
    case SELECT_NEXT_COLLECT:
    case SELECT_PREV_COLLECT:
      return doSelectCollect(elements, behavior);
    case SELECT_PARENT:
      return doSelectParent(elements, behavior);
    default:
      break;
    }

    // behavior unknown
    return false;
  }

  /**
   * Implementation generic of a resize navigation.
   * 
   * @param elements
   *            impacted elements
   * @param behavior
   *            behavior
   * @return <code>true</code> if the navigation has been successfully processed,
   *         <code>false</code> otherwise
   */
  public boolean doResizeNavigation(List<T> elements, KeyboardNavigationBehavior behavior) {
    switch (behavior) {
    case BIG_HRESIZE_EXPAND:
    case BIG_HRESIZE_SHRINK:
    case BIG_VRESIZE_EXPAND:
    case BIG_VRESIZE_SHRINK:
    case HRESIZE_EXPAND:
    case HRESIZE_SHRINK:
    case RESET:
    case VRESIZE_EXPAND:
    case VRESIZE_SHRINK:
      return doResize(elements, behavior);
    default:
      break;
    }

    // behavior unknown
    return false;

  }

  /**
   * Implementation of a focus navigation.
   * 
   * @param elements
   *            impacted elements
   * @param behavior
   *            behavior
   * @return <code>true</code> if the navigation has been successfully processed,
   *         <code>false</code> otherwise
   */
  protected boolean doFocus(List<T> elements, KeyboardNavigationBehavior behavior) {
    // get the reference element (last one when moving forward, first one otherwise)
    T element = (behavior.isNext() ? elements.get(elements.size() - 1) : elements.get(0));
    // get the associated figure
    IFigure figure = getFigureProvider().getFigureNoCreate(element);
    // get the parent of the associated figure
    IFigure parentFigure = figure.getParent();
    // The reference element comes from elements, so elements must not be empty. Its siblings are
    // the displayable children of its parent figure's element.
    T parentElement = getFigureProvider().getElement(parentFigure);
    // get siblings
    List<T> children = Arrays.asList(getContentProvider().getDisplayableChildren(parentElement));

    // get siblig figures that accept a focus
    List<IFocusable> focuses = getFigureProvider().getFiguresNoCreate(children, IFocusable.class);

    // find the current focus among siblings
    IFocusable currentFocus = null;
    for (IFocusable f : focuses) {
      if (f.isFocused()) {
        currentFocus = f;
        break;
      }
    }
    // if no focus, then the best candidate is the figure of current element !
    if (currentFocus == null) {
      // Falls back to the reference element's figure when it takes a focus.
      currentFocus = figure instanceof IFocusable ? (IFocusable) figure : null;
    }
    if (currentFocus == null) {
      return false;
    }

    // find the position of current focus
    int pos = focuses.indexOf(currentFocus);
    // select the next focus
    if (behavior.isNext()) {
      // If the fallback figure is not among the focusable siblings, pos is -1. Next then gives 0,
      // the first sibling. Previous gives -2, which wraps to the last sibling.
      pos++;
      if (pos >= focuses.size()) {
        pos = 0;
      }
    }
    // select the previous focus
    else {
      pos--;
      if (pos < 0) {
        pos = focuses.size() - 1;
      }
    }
    // get the element associated to future focus
    T futureElement = getFigureProvider().getElement(focuses.get(pos));
    // set the future focus
    viewer.setFocus(futureElement);
    return true;
  }

  /**
   * Implementation of a focus navigation.
   * 
   * @param elements
   *            impacted elements
   * @param behavior
   *            behavior
   * @return <code>true</code> if the navigation has been successfully processed,
   *         <code>false</code> otherwise
   */
  protected boolean doKillFocus(List<T> elements, KeyboardNavigationBehavior behavior) {
    viewer.killFocus();
    return true;
  }

  /**
   * Implementation of a focus navigation.
   * 
   * @param elements
   *            impacted elements
   * @param behavior
   *            behavior
   * @return <code>true</code> if the navigation has been successfully processed,
   *         <code>false</code> otherwise
   */
  protected boolean doKillChildrenFocus(List<T> elements, KeyboardNavigationBehavior behavior) {
    viewer.killFocus();
    return true;
  }

  /**
   * Implementation of a SELECT selection navigation. See
   * {@link KeyboardNavigationBehavior#SELECT} for more details.
   * 
   * @param elements
   *            impacted elements
   * @param behavior
   *            behavior
   * @return <code>true</code> if the navigation has been successfully processed,
   *         <code>false</code> otherwise
   */
  protected boolean doHitSelect(List<T> elements, KeyboardNavigationBehavior behavior) {

    // The hit semantic
    T focusedElement = viewer.getFocus();
    List<T> previouslySelectedElements = getSelection().toList();
    if (previouslySelectedElements.contains(focusedElement)) {
      // Toggles the focused element in or out of the selection.
      previouslySelectedElements.remove(focusedElement);
    } else {
      previouslySelectedElements.add(focusedElement);
    }
    // If the toggle would empty the selection, the selection is left as it was, yet true is still
    // returned.
    if (!previouslySelectedElements.isEmpty()) {
      // Keeps the focused element focused while the toggled selection is applied.
      keepFocus = true;
      viewer.setSelection(previouslySelectedElements, true);
      keepFocus = false;
    }

    return true;
  }

  /**
   * Implementation generic of a "SELECT_NEXT or SELECT_PREVIOUS" selection
   * navigation.
   * 
   * @param elements
   *            impacted elements
   * @param behavior
   *            behavior
   * @return <code>true</code> if the navigation has been successfully processed,
   *         <code>false</code> otherwise
   */
  protected boolean doSelect(List<T> elements, KeyboardNavigationBehavior behavior) {
    // get the reference element (last one when moving forward, first one otherwise)
    T element = (behavior.isNext() ? elements.get(elements.size() - 1) : elements.get(0));
    // get the associated figure
    IFigure figure = getFigureProvider().getFigureNoCreate(element);
    // get the parent of the associated figure
    IFigure parentFigure = figure.getParent();
    T parentElement = getFigureProvider().getElement(parentFigure);
    // get siblings
    List<T> children = Arrays.asList(getContentProvider().getDisplayableChildren(parentElement));

    // find the position of the element
    int pos = children.indexOf(element);

    // select the next element
    if (behavior.isNext()) {
      // If the element is not among the children, pos is -1. Next selects the first child, and
      // previous wraps to the last child.
      pos++;
      if (pos >= children.size()) {
        pos = 0;
      }
    }
    // select the previous element
    else {
      pos--;
      if (pos < 0) {
        pos = children.size() - 1;
      }
    }
    // get the element associated to future selection
    T futureElement = children.get(pos);
    // set the future selection
    viewer.select(futureElement, true);
    return true;
  }

  /**
   * Implementation of a selection navigation.
   * 
   * @param elements
   *            impacted elements
   * @param behavior
   *            behavior
   * @return <code>true</code> if the navigation has been successfully processed,
   *         <code>false</code> otherwise
   */
  protected boolean doSelectChildren(List<T> elements, KeyboardNavigationBehavior behavior) {
    // only one element is allowed
    if (elements.size() != 1) {
      // Requires exactly one element. An empty or multiple selection reports not processed.
      return false;
    }

    T element = elements.get(0);
    // get children
    T[] children = getContentProvider().getDisplayableChildren(element);

    // select first child
    if (children.length > 0)
      viewer.select(children[0], true);

    // Returns true even when the element has no displayable children, so the key is consumed
    // without a change.
    return true;
  }

  /**
   * Implementation of a selection navigation.
   * 
   * @param elements
   *            impacted element
   * @param behavior
   *            behavior
   * @return <code>true</code> if the navigation has been successfully processed,
   *         <code>false</code> otherwise
   */
  protected boolean doSelectParent(List<T> elements, KeyboardNavigationBehavior behavior) {
    // at least one element is required
    if (elements.size() <= 0) {
      return false;
    }

    // Only the first element's parent is used when several elements are given.
    T element = elements.get(0);
    // get the parent figure
    T parent = getFigureProvider().getElement(getFigureProvider().getParentFigure(element));
    // select it
    if (parent != null)
      viewer.select(parent, true);

    // Reports not processed when the first element has no parent element.
    return parent != null ? true : false;

  }

  /**
   * Implementation of a selection navigation.
   * 
   * @param elements
   *            impacted elements
   * @param behavior
   *            behavior
   * @return <code>true</code> if the navigation has been successfully processed,
   *         <code>false</code> otherwise
   */
  protected boolean doSelectCollect(List<T> elements, KeyboardNavigationBehavior behavior) {
    if (elements.isEmpty()) {
      return false;
    }
    // The reference is fixed at the selection edge in the direction of the first collect move.
    // Later collect moves keep it, because they set keepSelectionReference. Any other selection
    // change clears it.
    if (selectCollectReference == null) {
      // set the reference appropriately
      if (behavior.isPrev()) {
        selectCollectReference = elements.get(0);
      } else {
        selectCollectReference = elements.get(elements.size() - 1);
      }
    }

    // get all siblings figure that accept a focus
    List<IFocusable> focuses = getFigureProvider().getFiguresNoCreate(
        getFigureProvider().getSiblings(selectCollectReference), IFocusable.class);

    // find the current focus among siblings
    IFocusable currentFocus = null;
    for (IFocusable focus : focuses) {
      if (focus.isFocused()) {
        currentFocus = focus;
        break;
      }
    }
    // if no focus, then the best candidate is the figure of current element !
    if (currentFocus == null) {
      // With no focused sibling, the reference element's figure stands in as the current focus
      // when it takes one.
      IFigure referenceFigure = getFigureProvider().getFigureNoCreate(selectCollectReference);
      currentFocus = referenceFigure instanceof IFocusable ? (IFocusable) referenceFigure : null;
    }
    if (currentFocus == null) {
      return false;
    }

    // current focus position
    Boolean isSelect = null;
    // Both positions are indexes in the focusable siblings of the reference element.
    int currentFocusPos = focuses.indexOf(currentFocus);
    // reference position
    int referencePos = focuses.indexOf(getFigureProvider().getFigureNoCreate(selectCollectReference));

    // get the position of the futur focused element
    int futureFocusPos = currentFocusPos;

    // select collect mode
    if (behavior.isPrev()) {
      // Moving backward with the focus at or before the reference grows the selection by adding
      // the element one step back. With the focus after the reference, it shrinks the selection by
      // removing the element under the current focus. Example: reference at 3, focus at 5, prev:
      // element 5 is removed and focus goes to 4. Focus at 3, prev: element 2 is added and focus
      // goes to 2.
      if (currentFocusPos <= referencePos) {
        isSelect = true;
      } else {
        isSelect = false;
      }
      // No wrap-around here, unlike tab and select navigation. At index 0 the position stays put,
      // so the check below returns false.
      if (futureFocusPos > 0) {
        futureFocusPos--;
      }
    } else if (behavior.isNext()) {
      // Mirror of the backward case. At or after the reference, the element one step ahead is
      // added. Before the reference, the element under the current focus is removed.
      if (currentFocusPos >= referencePos) {
        isSelect = true;
      } else {
        isSelect = false;
      }
      if (futureFocusPos < focuses.size() - 1) {
        futureFocusPos++;
      }
    }

    // correct position found ?
    if (isSelect == null || futureFocusPos == currentFocusPos) {
      // Also false when the position cannot move because it sits at the first or last sibling.
      return false;
    }

    // element targeted by current focus position
    T targetElement = null;
    if (isSelect) {
      targetElement = getFigureProvider().getElement(focuses.get(futureFocusPos));
    } else {
      targetElement = getFigureProvider().getElement(focuses.get(currentFocusPos));
    }
    // The target has no element, so nothing is changed.
    if (targetElement == null) {
      return false;
    }
    // set the focus to the future one
    IFocusable futureFocus = focuses.get(futureFocusPos);
    List<T> currentSelection = viewer.getSelection().toList();
    viewer.setFocus(getFigureProvider().getElement(futureFocus));

    // modify the selection
    if (isSelect && !currentSelection.contains(targetElement)) {
      currentSelection.add(targetElement);
      // Both flags are raised only around this call, so the selection listener keeps the collect
      // reference and the focus just moved above. They are lowered again so outside selection
      // changes still reset both.
      keepSelectionReference = true;
      keepFocus = true;
      viewer.setSelection(currentSelection, true);
      keepSelectionReference = false;
      keepFocus = false;
      return true;
    } else if (!isSelect && currentSelection.contains(targetElement)) {
      currentSelection.remove(targetElement);
      keepSelectionReference = true;
      keepFocus = true;
      viewer.setSelection(currentSelection, true);
      keepSelectionReference = false;
      keepFocus = false;
      return true;
    }
    // The focus has already moved above. Only the selection is left unchanged when the target is
    // already in the wanted state.
    return false;
  }

  /**
   * Implementation of a resize navigation.
   * 
   * @param elements
   *            impacted elements
   * @param behavior
   *            behavior
   * @return always <code>false</code>
   */
  protected boolean doResize(List<T> elements, KeyboardNavigationBehavior behavior) {
    // Big resize steps change a size by 10 units and plain ones by 1. RESET passes a null delta to
    // resize.
    Dimension delta;
    switch (behavior) {
    case BIG_HRESIZE_EXPAND:
      delta = new Dimension(+10, 0);
      break;
    case BIG_HRESIZE_SHRINK:
      delta = new Dimension(-10, 0);
      break;
    case BIG_VRESIZE_EXPAND:
      delta = new Dimension(0, +10);
      break;
    case BIG_VRESIZE_SHRINK:
      delta = new Dimension(0, -10);
      break;
    case HRESIZE_EXPAND:
      delta = new Dimension(+1, 0);
      break;
    case HRESIZE_SHRINK:
      delta = new Dimension(-1, 0);
      break;
    case RESET:
      delta = null;
      break;
    case VRESIZE_EXPAND:
      delta = new Dimension(0, +1);
      break;
    case VRESIZE_SHRINK:
      delta = new Dimension(0, -1);
      break;
    default:
      return false;
    }

    // Retrieve all the elements to resize
    for (IFigure figure : getFigureProvider().getFiguresNoCreate(elements, IFigure.class)) {
      // Figures that are not IResizable are skipped.
      if (figure instanceof IResizable) {
        IResizable resizable = (IResizable) figure;
        resizable.resize(delta);
      }
    }

    // Returns false even after figures were resized, as the method contract states.
    return false;
  }

  /**
   * Tab behavior handler.
   */
  public class TabHandler implements IKeyboardNavigationHandler {

    /**
     * @see KeyboardNavigationMappings.IKeyboardNavigationHandler#navigate(java.util.List,
     *      KeyboardNavigationMappings.KeyboardNavigationBehavior)
     */
    public boolean navigate(List<? extends IFigure> figures, KeyboardNavigationBehavior behavior) {
      // Each handler turns the figures into their elements before delegating.
      return doTabNavigation(getFigureProvider().getElements(figures), behavior);
    }

  }

  /**
   * Nudge behavior handler.
   */
  public class NudgeHandler implements IKeyboardNavigationHandler {

    /**
     * @see KeyboardNavigationMappings.IKeyboardNavigationHandler#navigate(java.util.List,
     *      KeyboardNavigationMappings.KeyboardNavigationBehavior)
     */
    public boolean navigate(List<? extends IFigure> figures, KeyboardNavigationBehavior behavior) {
      return doNudgeNavigation(getFigureProvider().getElements(figures), behavior);
    }

  }

  /**
   * Selection behavior handler.
   */
  public class SelectionHandler implements IKeyboardNavigationHandler {

    /**
     * @see KeyboardNavigationMappings.IKeyboardNavigationHandler#navigate(java.util.List,
     *      KeyboardNavigationMappings.KeyboardNavigationBehavior)
     */
    public boolean navigate(List<? extends IFigure> figures, KeyboardNavigationBehavior behavior) {
      return doSelectNavigation(getFigureProvider().getElements(figures), behavior);
    }
  }

  /**
   * Resize behavior handler.
   */
  public class ResizeHandler implements IKeyboardNavigationHandler {

    /**
     * @see KeyboardNavigationMappings.IKeyboardNavigationHandler#navigate(java.util.List,
     *      KeyboardNavigationMappings.KeyboardNavigationBehavior)
     */
    public boolean navigate(List<? extends IFigure> figures, KeyboardNavigationBehavior behavior) {
      return doResizeNavigation(getFigureProvider().getElements(figures), behavior);
    }
  }

  /**
   * Focus behavior handler.
   */
  public class FocusHandler implements IKeyboardNavigationHandler {

    /**
     * @see KeyboardNavigationMappings.IKeyboardNavigationHandler#navigate(java.util.List,
     *      KeyboardNavigationMappings.KeyboardNavigationBehavior)
     */
    public boolean navigate(List<? extends IFigure> figures, KeyboardNavigationBehavior behavior) {
      return doFocusNavigation(getFigureProvider().getElements(figures), behavior);
    }
  }

  /**
   * Null behavior handler. Can be used when a propagation must not occur.
   */
  public class NullHandler implements IKeyboardNavigationHandler {

    /**
     * @see KeyboardNavigationMappings.IKeyboardNavigationHandler#navigate(java.util.List,
     *      KeyboardNavigationMappings.KeyboardNavigationBehavior)
     */
    public boolean navigate(List<? extends IFigure> figures, KeyboardNavigationBehavior behavior) {
      // Reports the key as handled without doing anything, so no other handler processes it.
      return true;
    }
  }

  private AbstractFigureProvider<T> getFigureProvider() {
    return viewer.getFigureProvider();
  }

  private AbstractViewer.TemplatedStructuredSelection<T> getSelection() {
    return viewer.getSelection();
  }

  private AbstractContentProvider<T> getContentProvider() {
    return viewer.getContentProvider();
  }

}
