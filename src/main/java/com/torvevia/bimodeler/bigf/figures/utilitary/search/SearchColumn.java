/*
 * Draws a table column as a search box: a white text field with red pattern text, set between a
 * find icon and a clear icon. Clicks on the text field or the clear icon are passed to the
 * registered listeners as doEdit or doClear, and the cursor changes as the mouse moves across
 * these areas. Mouse listeners and the viewer's event hooks are attached in addNotify and detached
 * in removeNotify, so they are live only while the figure is in a tree. The filtering overrides
 * are no-ops that report 0, so ColumnSearcher can neither hide the box nor restore a value onto
 * it. Setting the text can show a tooltip that holds the pattern.
 */
package com.torvevia.bimodeler.bigf.figures.utilitary.search;

import com.torvevia.bimodeler.bigf.Icons;
import com.torvevia.bimodeler.bigf.Messages;
import com.torvevia.bimodeler.bigf.figures.ColumnFigure;
import com.torvevia.bimodeler.bigf.figures.RootFigure;
import com.torvevia.bimodeler.bigf.figures.helpers.Draw2DHelper;
import com.torvevia.bimodeler.bigf.figures.helpers.FiguresHelper;
import com.torvevia.bimodeler.bigf.figures.helpers.TooltipHelper;
import com.torvevia.bimodeler.bigf.figures.interfaces.Enums;
import com.torvevia.bimodeler.bigf.viewer.abstracts.AbstractViewer;

import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Cursors;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.MouseMotionListener;
import org.eclipse.draw2d.TextUtilities;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;

public class SearchColumn extends ColumnFigure {

    public interface IColumnSearchListener {

        void doEdit();

        void doClear();
    }

    /**
     * Created on the first addSearchListener call. The LinkedHashSet notifies listeners in the
     * order they were registered and ignores a listener added twice.
     */
    private Set<IColumnSearchListener> listeners;

    private TooltipHelperEx ttHelper;

    private MouseListener mouseListener;

    private MouseMotionListener mouseMotionListener;

    public SearchColumn() {
        super("");

        setOpaque(true);
        setForegroundColor(ColorConstants.black);
        setBackgroundColor(ColorConstants.lightGray);

        this.setLeftImage(Icons.Misc.getFind(true));
        this.setRightImage(Icons.Misc.getClear(true));

        // The text area is tested before the clear icon. A click anywhere else, for example on the
        // find icon, notifies no one.
        mouseListener = new MouseListener.Stub() {

            @Override
            public void mouseReleased(MouseEvent me) {
                if (listeners == null) {
                    return;
                }
                if (getTextRectangle().contains(new Point(me.x, me.y))) {
                    for (IColumnSearchListener listener : listeners) {
                        listener.doEdit();
                    }
                } else if (getRightImageRectangle().contains(new Point(me.x, me.y))) {
                    for (IColumnSearchListener listener : listeners) {
                        listener.doClear();
                    }
                }
            }
        };

        mouseMotionListener = new MouseMotionListener.Stub() {

            @Override
            public void mouseMoved(MouseEvent me) {
                Point where = new Point(me.x, me.y);

                if (getRightImageRectangle().contains(where)) {
                    setCursor(Cursors.HAND);
                } else if (getTextRectangle().contains(where)) {
                    setCursor(Cursors.IBEAM);
                } else {
                    setCursor(Cursors.ARROW);
                }
            }
        };

    }

    @Override
    public void addNotify() {
        super.addNotify();

        addMouseListener(mouseListener);
        addMouseMotionListener(mouseMotionListener);

        // When the figure is not under a RootFigure, the viewer hooks are skipped; the same test
        // in removeNotify keeps hook and unhook paired.
        RootFigure root = FiguresHelper.getRootFigure(this);
        if (root != null) {
            AbstractViewer<?, ?> viewer = root.getViewer();
            viewer.getEventProvider().hookEvents(this);
        }
    }

    @Override
    public void removeNotify() {
        super.removeNotify();

        removeMouseListener(mouseListener);
        removeMouseMotionListener(mouseMotionListener);

        RootFigure root = FiguresHelper.getRootFigure(this);
        if (root != null) {
            AbstractViewer<?, ?> viewer = root.getViewer();
            viewer.getEventProvider().unhookEvents(this);
        }
    }

    @Override
    public Dimension getPreferredSize(int hHint, int vHint) {
        Dimension dim = super.getPreferredSize(hHint, vHint);
        // Adds 2 pixels to the inherited height, for example 18 to 20.
        dim.height += 2;

        return dim;
    }

    public void addSearchListener(IColumnSearchListener listener) {
        if (listeners == null) {
            listeners = new LinkedHashSet<>();
        }

        listeners.add(listener);
    }

    public void removeSearchListener(IColumnSearchListener listener) {
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    /**
     * getFiltering always returns 0 and the three setters ignore their argument, so filter flags
     * never change this figure.
     */
    @Override
    public long getFiltering() {
        return 0L;
    }

    @Override
    public void setFiltering(long filteringStatus) {
        // Do nothing
    }

    @Override
    public void addFiltering(long filteringStatus) {
        // Do nothing
    }

    @Override
    public void removeFiltering(long filteringStatus) {
        // Do nothing
    }

    public void dispose() {
        if (ttHelper != null) {
            ttHelper.hideToolTip();
        }
    }

    @Override
    public void setText(String text) {
        super.setText(text);

        // An empty pattern hides the tooltip. Otherwise the tooltip is shown only when the text's
        // width fits inside the text rectangle, and it is placed above the rectangle's top-left
        // corner, moved up by TOOLTIP_OFFSET.y and converted to absolute coordinates.
        if (text.length() == 0) {
            if (ttHelper != null) {
                ttHelper.hideToolTip();
            }
        } else {
            Rectangle r = getTextRectangle();
            Dimension dim = TextUtilities.INSTANCE.getTextExtents(getText(), getFont());
            if (dim.width <= r.width) {
                if (ttHelper == null) {
                    ttHelper = new TooltipHelperEx();
                }

                Point absolute = FiguresHelper.getAbsolute(this, r.getTopLeft().getTranslated(0, -TooltipHelper.TOOLTIP_OFFSET.y));

                ttHelper.showToolTip(NLS.bind(Messages.DAFO_EDT_TBL_TT_INPLACE_SEARCHING_PATTERN, getText()), 10000000L, absolute);
            } else {
                if (ttHelper != null) {
                    ttHelper.hideToolTip();
                }
            }
        }
    }

    /**
     * Moves the find icon 2 pixels left; the override below moves the clear icon 2 pixels right,
     * so both sit further from the field.
     */
    @Override
    protected Rectangle getLeftImageRectangle() {
        return super.getLeftImageRectangle().getTranslated(-2, 0);
    }

    @Override
    protected Rectangle getRightImageRectangle() {
        return super.getRightImageRectangle().getTranslated(+2, 0);
    }

    /**
     * getExpanded(0, -1) removes one pixel at the top and one at the bottom, and getResized(0, -2)
     * then takes 2 more off the height while keeping the top. Example: (0,0,100,20) becomes
     * (0,1,100,18) and then (0,1,100,16).
     */
    @Override
    protected Rectangle getTextRectangle() {
        return super.getTextRectangle().getExpanded(0, -1).getResized(0, -2);
    }

    @Override
    protected void paintFigure(Graphics g) {
        // The field is painted after the inherited painting so that its fill covers whatever the
        // parent drew in the text area. The text is then drawn 1 pixel in from each side.
        super.paintFigure(g);

        Rectangle r = getTextRectangle();

        g.setForegroundColor(ColorConstants.lightGray);
        g.setBackgroundColor(ColorConstants.white);
        g.fillRectangle(r);
        g.drawRectangle(r);

        g.setForegroundColor(ColorConstants.red);
        Draw2DHelper.drawText(g, getText(), r.getExpanded(-1, 0), Enums.HorizontalAlignment.LEFT, Enums.VerticalAlignment.CENTER);
    }

    /**
     * Sets the display offset to zero, so the tooltip appears exactly at the point it is given. It
     * must be created on the UI thread, because Display.getCurrent() is null on any other thread.
     */
    private class TooltipHelperEx extends TooltipHelper {

        public TooltipHelperEx() {
            super(Display.getCurrent().getCursorControl());
        }

        @Override
        protected org.eclipse.swt.graphics.Point getDisplayOffset() {
            return new org.eclipse.swt.graphics.Point(0, 0);
        }
    }
}
