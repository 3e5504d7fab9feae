/*
 * Keeps an ordered registry that ties a figure class, a key code and an exact modifier mask to a
 * navigation behavior and the handler that carries it out. Callers register entries with addSingle
 * or addMulti and drop them with remove. navigate passes the current figures and key to each entry
 * in registration order. The first entry whose accepts test passes has its handler run, and that
 * handler's boolean is returned; if no entry accepts, the result is false. The nested behavior
 * enum offers predicates that sort its constants into overlapping groups such as next/prev, nudge,
 * select, focus, resize and scroll.
 */
package com.torvevia.bimodeler.bigf.figures.utilitary.navigation;

import com.torvevia.bimodeler.bigf.helpers.SelectionHelper;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.IFigure;
import org.eclipse.jface.viewers.StructuredSelection;

public class KeyboardNavigationMappings {

    /**
     * Called only for the first mapping that accepts the key event; whatever it returns becomes
     * the result of navigate.
     */
    public interface IKeyboardNavigationHandler {
        boolean navigate(List<? extends IFigure> figures,
                         KeyboardNavigationBehavior navigationBehavior);
    }

    /**
     * The groups overlap: FOCUS_NEXT is both isNext and isFocus, and SELECT_NEXT is both isNext
     * and isSelect. NONE, KILL_CHILDREN_FOCUS and the direction-free SELECT_CHILD/SELECT_PARENT
     * fall outside the next/prev and direction groups; NONE and KILL_CHILDREN_FOCUS match no
     * predicate at all.
     */
    public enum KeyboardNavigationBehavior {
        BIG_HRESIZE_EXPAND, BIG_HRESIZE_SHRINK, BIG_NUDGE_DOWN, BIG_NUDGE_LEFT, BIG_NUDGE_RIGHT, BIG_NUDGE_UP, BIG_SCROLL_DOWN, BIG_SCROLL_UP, BIG_VRESIZE_EXPAND, BIG_VRESIZE_SHRINK, FOCUS_NEXT, FOCUS_PREV, HRESIZE_EXPAND, HRESIZE_SHRINK, KILL_CHILDREN_FOCUS, KILL_FOCUS, NONE, NUDGE_DOWN, NUDGE_LEFT, NUDGE_RIGHT, NUDGE_UP, RESET, SCROLL_DOWN, SCROLL_LEFT, SCROLL_RIGHT, SCROLL_UP, SELECT, SELECT_CHILD, SELECT_NEXT, SELECT_NEXT_COLLECT, SELECT_NEXT_KIND, SELECT_PARENT, SELECT_PREV, SELECT_PREV_COLLECT, SELECT_PREV_KIND, VRESIZE_EXPAND, VRESIZE_SHRINK;

        /**
         * True for FOCUS_NEXT and the three SELECT_NEXT variants; plain SELECT is neither next nor
         * prev.
         */
        public boolean isNext() {
            if (!KeyboardNavigationBehavior.FOCUS_NEXT.equals(this)
                    && !KeyboardNavigationBehavior.SELECT_NEXT.equals(this)
                    && !KeyboardNavigationBehavior.SELECT_NEXT_COLLECT.equals(this)
                    && !KeyboardNavigationBehavior.SELECT_NEXT_KIND.equals(this)) {
                return false;
            }
            return true;
        }

        public boolean isPrev() {
            if (!KeyboardNavigationBehavior.FOCUS_PREV.equals(this)
                    && !KeyboardNavigationBehavior.SELECT_PREV.equals(this)
                    && !KeyboardNavigationBehavior.SELECT_PREV_COLLECT.equals(this)
                    && !KeyboardNavigationBehavior.SELECT_PREV_KIND.equals(this)) {
                return false;
            }
            return true;
        }

        public boolean isUp() {
            if (!KeyboardNavigationBehavior.NUDGE_UP.equals(this)
                    && !KeyboardNavigationBehavior.BIG_NUDGE_UP.equals(this)) {
                return false;
            }
            return true;
        }

        public boolean isDown() {
            if (!KeyboardNavigationBehavior.NUDGE_DOWN.equals(this)
                    && !KeyboardNavigationBehavior.BIG_NUDGE_DOWN.equals(this)) {
                return false;
            }
            return true;
        }

        public boolean isLeft() {
            if (!KeyboardNavigationBehavior.NUDGE_LEFT.equals(this)
                    && !KeyboardNavigationBehavior.BIG_NUDGE_LEFT.equals(this)) {
                return false;
            }
            return true;
        }

        public boolean isRight() {
            if (!KeyboardNavigationBehavior.NUDGE_RIGHT.equals(this)
                    && !KeyboardNavigationBehavior.BIG_NUDGE_RIGHT.equals(this)) {
                return false;
            }
            return true;
        }

        /**
         * Built from the four direction predicates, so it is true for the small and BIG nudges
         * alike but false for every SCROLL constant.
         */
        public boolean isNudge() {
            if (!isUp()
                    && !isDown()
                    && !isLeft()
                    && !isRight()) {
                return false;
            }
            return true;
        }

        public boolean isSelect() {
            if (!KeyboardNavigationBehavior.SELECT_NEXT.equals(this)
                    && !KeyboardNavigationBehavior.SELECT_NEXT_COLLECT.equals(this)
                    && !KeyboardNavigationBehavior.SELECT_NEXT_KIND.equals(this)
                    && !KeyboardNavigationBehavior.SELECT_PREV.equals(this)
                    && !KeyboardNavigationBehavior.SELECT_PREV_COLLECT.equals(this)
                    && !KeyboardNavigationBehavior.SELECT_PREV_KIND.equals(this)
                    && !KeyboardNavigationBehavior.SELECT.equals(this)
                    && !KeyboardNavigationBehavior.SELECT_CHILD.equals(this)
                    && !KeyboardNavigationBehavior.SELECT_PARENT.equals(this)) {
                return false;
            }
            return true;
        }

        /**
         * KILL_CHILDREN_FOCUS is not part of this group; only KILL_FOCUS and the two FOCUS_ moves
         * are.
         */
        public boolean isFocus() {
            if (!KeyboardNavigationBehavior.KILL_FOCUS.equals(this)
                    && !KeyboardNavigationBehavior.FOCUS_NEXT.equals(this)
                    && !KeyboardNavigationBehavior.FOCUS_PREV.equals(this)) {
                return false;
            }
            return true;
        }

        /**
         * RESET counts as a resize here, together with the eight expand/shrink variants.
         */
        public boolean isResize() {
            if (!KeyboardNavigationBehavior.BIG_HRESIZE_EXPAND.equals(this)
                    && !KeyboardNavigationBehavior.HRESIZE_EXPAND.equals(this)
                    && !KeyboardNavigationBehavior.BIG_VRESIZE_EXPAND.equals(this)
                    && !KeyboardNavigationBehavior.VRESIZE_EXPAND.equals(this)
                    && !KeyboardNavigationBehavior.BIG_HRESIZE_SHRINK.equals(this)
                    && !KeyboardNavigationBehavior.HRESIZE_SHRINK.equals(this)
                    && !KeyboardNavigationBehavior.BIG_VRESIZE_SHRINK.equals(this)
                    && !KeyboardNavigationBehavior.VRESIZE_SHRINK.equals(this)
                    && !KeyboardNavigationBehavior.RESET.equals(this)) {
                return false;
            }
            return true;
        }

        public boolean isScroll() {
            if (!KeyboardNavigationBehavior.BIG_SCROLL_DOWN.equals(this)
                    && !KeyboardNavigationBehavior.BIG_SCROLL_UP.equals(this)
                    && !KeyboardNavigationBehavior.SCROLL_DOWN.equals(this)
                    && !KeyboardNavigationBehavior.SCROLL_UP.equals(this)
                    && !KeyboardNavigationBehavior.SCROLL_LEFT.equals(this)
                    && !KeyboardNavigationBehavior.SCROLL_RIGHT.equals(this)) {
                return false;
            }
            return true;        }
    }

    /**
     * Order is priority: navigate stops at the first match, so an entry registered earlier shadows
     * a later one with the same class, key and modifiers. add does not check for duplicates.
     */
    private List<KeyboardNavigationMapping> mappings = new ArrayList<KeyboardNavigationMapping>();

    /**
     * The mapping accepts only a list of exactly one figure.
     */
    public final <T extends IFigure> void addSingle(Class<T> clazz, int keyCode, int modifiers, KeyboardNavigationBehavior behavior, IKeyboardNavigationHandler handler) {
        add(clazz, keyCode, modifiers, false, behavior, handler);
    }

    /**
     * The mapping accepts any non-empty list, as long as the list passes the class checks in
     * accepts.
     */
    public final <T extends IFigure> void addMulti(Class<T> clazz, int keyCode, int modifiers, KeyboardNavigationBehavior behavior, IKeyboardNavigationHandler handler) {
        add(clazz, keyCode, modifiers, true, behavior, handler);
    }

    /**
     * The class is compared by identity, so an entry registered for a superclass is not removed by
     * passing a subclass. Only the first matching entry is removed; if the same triple was added
     * twice, the second stays active. The return value tells whether anything was removed.
     */
    public final <T extends IFigure> boolean remove(Class<T> clazz, int keyCode, int modifiers) {
        KeyboardNavigationMapping mapping = null;
        for (KeyboardNavigationMapping m : mappings) {
            if (m != null && m.clazz == clazz && m.keyCode == keyCode && m.modifiers == modifiers) {
                mapping = m;
                break;
            }
        }

        if (mapping != null) {
            mappings.remove(mapping);
        }

        if (mapping != null) {
            return true;
        }
        return false;
    }

    /**
     * A handler that returns false does not pass the key on to later mappings. For example, with A
     * then B both accepting key 'x', only A's handler runs and its false is returned.
     */
    public final boolean navigate(List<? extends IFigure> figures, int keyCode, int modifiers) {
        for (KeyboardNavigationMapping mapping : mappings) {
            if (mapping.accepts(figures, keyCode, modifiers)) {
                return mapping.handler.navigate(figures, mapping.behavior);
            }
        }

        return false;
    }

    private <T extends IFigure> void add(Class<T> clazz, int keyCode, int modifiers, boolean isMulti, KeyboardNavigationBehavior behavior, IKeyboardNavigationHandler handler) {
        mappings.add(new KeyboardNavigationMapping(clazz, keyCode, modifiers, isMulti, behavior, handler));
    }

    /**
     * Immutable once built; it holds the key triple together with the behavior and handler that
     * navigate hands over.
     */
    private static class KeyboardNavigationMapping {

        private Class<? extends IFigure> clazz;
        private int keyCode;
        private int modifiers;
        private boolean isMulti;
        private KeyboardNavigationBehavior behavior;
        private IKeyboardNavigationHandler handler;

        private KeyboardNavigationMapping(Class<? extends IFigure> clazz, int keyCode, int modifiers, boolean isMulti, KeyboardNavigationBehavior behavior, IKeyboardNavigationHandler handler) {
            super();
            this.clazz = clazz;
            this.keyCode = keyCode;
            this.modifiers = modifiers;
            this.isMulti = isMulti;
            this.behavior = behavior;
            this.handler = handler;
        }

        private boolean accepts(List<? extends IFigure> figures, int keyCode, int modifiers) {
            // This is checked first so that figures.get(0) below can never fail on an empty list.
            if (figures == null || figures.isEmpty()) {
                return false;
            }
            if (this.keyCode != keyCode) {
                return false;
            }
            // The masks must be equal: an entry stored with 0x1 rejects an event with 0x3, even
            // though that event contains the 0x1 bit.
            if (modifiers != this.modifiers) {
                return false;
            }
            if (!isMulti
                    && figures.size() != 1) {
                return false;
            }
            if (!SelectionHelper.isSelectionHomogeneous(new StructuredSelection(figures), clazz)) {
                return false;
            }
            // Only the first figure's runtime class is tested, with isAssignableFrom, so figures
            // of a subclass match an entry registered for their superclass.
            if (!clazz.isAssignableFrom(figures.get(0).getClass())) {
                return false;
            }

            return true;
        }
    }
}
