/*
 * Draws a table box as a draw2d figure: a header, a vertical stack of column figures and an
 * optional footer over a vertical gradient body, sized and placed by the inner TableLayout.
 * Changes that alter content, such as adding or removing columns, renaming or toggling the footer,
 * call forceLayout, which resizes the figure to its preferred size at the same top-left corner and
 * then places the children. A TableState decides which columns show, and a non-search column with
 * nonzero filtering is hidden in every state. An activation key released while the figure is in a
 * hierarchy starts an incremental search: a SearchColumn is inserted first in the column list, a
 * ColumnSearcher takes keys through doIncrementalSearch, and stopSearching removes both and
 * re-collapses a table that was collapsed before the search. Highlighting through opacity,
 * east/west-only resizing through a cached selection figure, and cloning complete the figure.
 */
package com.torvevia.bimodeler.bigf.figures;

import com.torvevia.bimodeler.bigf.Icons;
import com.torvevia.bimodeler.bigf.figures.helpers.FiguresHelper;
import com.torvevia.bimodeler.bigf.figures.interfaces.IDragFeedback;
import com.torvevia.bimodeler.bigf.figures.interfaces.IExtendedFigure;
import com.torvevia.bimodeler.bigf.figures.interfaces.IHighlightable;
import com.torvevia.bimodeler.bigf.figures.interfaces.IResizable;
import com.torvevia.bimodeler.bigf.figures.interfaces.ISearchable;
import com.torvevia.bimodeler.bigf.figures.interfaces.ISelectableFigure;
import com.torvevia.bimodeler.bigf.figures.utilitary.border.DropShadowBorder;
import com.torvevia.bimodeler.bigf.figures.utilitary.search.ColumnSearcher;
import com.torvevia.bimodeler.bigf.figures.utilitary.search.SearchColumn;
import com.torvevia.bimodeler.bigf.figures.utilitary.selection.AbstractSelectionFigure;
import com.torvevia.bimodeler.bigf.figures.utilitary.selection.SelectionFigure;
import com.torvevia.bimodeler.bigf.helpers.SharedContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.draw2d.AbstractLayout;
import org.eclipse.draw2d.Border;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.KeyEvent;
import org.eclipse.draw2d.KeyListener;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

public class TableFigure extends Figure implements SharedContext.ISharedContextSupport, ISelectableFigure, IExtendedFigure, IHighlightable,
    FiguresHelper.IClonableFigure, IResizable, ISearchable {
    /**
     * Pairs a display name with an optional exception; the constructor and setName(TableName) turn
     * a non-null exception into the error flag, which paints the body white.
     */
    public static class TableName {
        public String    name;
        public Exception exception;

        public TableName(String name, Exception exception) {
            this.name = name;
            this.exception = exception;
        }
    }

    /**
     * Used by clone; the null exception means a clone starts without the error flag, so clone
     * copies the flag afterwards.
     */
    private TableFigure (final String name) {
        this(new TableName(name, null));
    }

    public TableLayout getLayout () {
        return layout;
    }

    /**
     * Inner, non-static class, so it reads the enclosing table's header, footer, column list and
     * state directly instead of going through the container argument.
     */
    public class TableLayout extends AbstractLayout {
        @Override
        public Dimension getPreferredSize (IFigure container, int wHint, int hHint) {
            return calculatePreferredSize(container, wHint, hHint);
        }
        /**
         * Width is the largest of the header, every column and the visible footer; height sums the
         * header, the visible columns and the visible footer; insets are then added. Example:
         * header 100x20, one visible 80x16 column and one hidden 120x16 column, hidden footer,
         * insets of 2 on each side, gives 124x40.
         */
        protected Dimension calculatePreferredSize (IFigure container, int wHint, int hHint) {
            Dimension headerPreferredSize = TableFigure.this.headerFigure.getPreferredSize();
            Dimension columnsPreferredSize = new Dimension();
            for (ColumnFigure columnFigure : TableFigure.this.columnFigures) {
                Dimension columnPreferredSize = columnFigure.getPreferredSize();
                columnsPreferredSize.width = Math.max(columnsPreferredSize.width, columnPreferredSize.width);
                // A hidden column still widens the table but adds no height, so hiding columns
                // through state changes does not narrow the box.
                if (TableFigure.this.isColumnFigureVisible(columnFigure)) {
                    columnsPreferredSize.height += columnPreferredSize.height;
                }
            }
            Dimension dimension = new Dimension(Math.max(headerPreferredSize.width,columnsPreferredSize.width),
            headerPreferredSize.height+columnsPreferredSize.height);
            if (TableFigure.this.footerFigure.isVisible()) {
                Dimension footerPreferedSize = TableFigure.this.footerFigure.getPreferredSize();
                dimension.width = Math.max(dimension.width, footerPreferedSize.width);
                dimension.height += footerPreferedSize.height;
            }
            Insets insets = container.getInsets();
            dimension.width += insets.left + insets.right;
            dimension.height += insets.top + insets.bottom;
            // Any hint other than -1 replaces the computed value outright, even when it is smaller
            // than the content.
            if (wHint != -1) {
                dimension.width = wHint;
            }

            if (hHint != -1) {
                dimension.height = hHint;
            }
            return dimension;
        }
        @Override
        public void layout (IFigure container) {
            // Stacks the children top to bottom in columnFigures order, so a search column, which
            // add puts at index 0, sits directly under the header.
            Rectangle clientRect = container.getClientArea();
            Dimension headerPreferredSize = TableFigure.this.headerFigure.getPreferredSize();

            // When collapsed, the header height is not added to the start offset. It is added back
            // where the search column and the footer are placed, so both still sit below the
            // header.
            int offset = clientRect.y + (TableFigure.this.state == TableState.COLLAPSED ? 0 : headerPreferredSize.height);
            // The header extends one pixel past the client area on the left, top and right, so its
            // edges overlap the border.
            TableFigure.this.headerFigure.setBounds(new Rectangle(clientRect.x - 1, clientRect.y - 1, clientRect.width + 2,
                headerPreferredSize.height + 1));
            for (ColumnFigure columnFigure : TableFigure.this.columnFigures) {
                int columnHeight = columnFigure.getPreferredSize().height;
                boolean isVisible = TableFigure.this.isColumnFigureVisible(columnFigure);
                // Columns with nonzero filtering are all placed at the top of the client area
                // instead of at the running offset; they are hidden by the visibility rule, so
                // they take no space in the stack.
                if (columnFigure.getFiltering() == 0L) {
                	if( (columnFigure instanceof SearchColumn) && 
                	     TableFigure.this.state == TableState.COLLAPSED) {
                		columnFigure.setBounds(new Rectangle(clientRect.x - 1, offset + headerPreferredSize.height,
                        		               clientRect.width + 2, columnHeight));
                		
                	} else {
                		columnFigure.setBounds(new Rectangle(clientRect.x - 1, offset, clientRect.width + 2, columnHeight));
                	}
                } else {
                	// move filters outside of scrollable area
                	columnFigure.setBounds(new Rectangle(clientRect.x - 1, clientRect.y, clientRect.width + 2, columnHeight));
                }
                // Only visible columns advance the offset, so hidden ones share the position of
                // the next visible column and leave no gap.
                offset += !isVisible ? 0 : columnHeight;
                // take out filters from display only from here, because until now it was needed to get heights
                columnFigure.setVisible(isVisible);
            }
            if (TableFigure.this.footerFigure.isVisible()) {
                Dimension footerPreferredSize = TableFigure.this.footerFigure.getPreferredSize();

                // When collapsed the header height is added back here, matching the search column
                // case above; the one-pixel lift and two extra pixels let the footer overlap the
                // last column and the bottom border.
                TableFigure.this.footerFigure.setBounds(new Rectangle(clientRect.x - 1, offset + (TableFigure.this.state == TableState.COLLAPSED ? headerPreferredSize.height : 0) - 1,
                clientRect.width + 2, footerPreferredSize.height + 2));
            }
        }
    }

    /**
     * The header and footer are both created before either is added, because the overridden add
     * calls forceLayout, whose layout reads both of them; layout is assigned first for the same
     * reason.
     */
    public TableFigure (TableName name) {
        layout = new TableLayout();
        setOpaque(true);

        // Stored before setBorder because the overridden setBorder falls back to this border when
        // given null.
        this.dropShadowBorder = new DropShadowBorder();
        setBorder(this.dropShadowBorder);

        headerFigure = new HeaderFigure(name.name);
        footerFigure = new FooterFigure();

        add(headerFigure);
        add(footerFigure);

        setLayoutManager(layout);

        footerFigure.setText("");

        setError(name.exception != null);

        // Released keys whose code is in the root figure's activation list start a search; the
        // listener is attached only between addNotify and removeNotify.
        keyListener = new KeyListener.Stub() {
            public void keyReleased (KeyEvent ke) {
            	if (getSearchActivationKeyCodes().contains(ke.keycode)) {
            		initSearching();
            	}
            }
        };
    }

    public void setError (boolean isError) {
        this.isError = isError;
    }

    public boolean isError () {
        return this.isError;
    }

    public SharedContext getSharedContext () {
        return this.sharedContext;
    }

    /**
     * Passes the context to the header and footer only; columns get it elsewhere, and the search
     * column gets it in initSearching. paintBorder, paintFigure and setOpacity read this context,
     * so it must be set before those run.
     */
    public void setSharedContext (SharedContext sharedContext) {
        this.sharedContext = sharedContext;

        this.headerFigure.setSharedContext(sharedContext);
        this.footerFigure.setSharedContext(sharedContext);
    }

    public String getName () {
        return headerFigure.getText();
    }

    /**
     * A new name can change the header's preferred width, so the table is resized and laid out
     * again.
     */
    public void setName (String name) {
    	headerFigure.setText(name);
        forceLayout();
    }

    public void setName (TableName name) {
        setName(name.name);
        setError(name.exception != null);
    }

    /**
     * Only ColumnFigure children receive the font; the header keeps its own font, which
     * setHeaderFont changes.
     */
    @Override
    public void setFont (Font f) {
        super.setFont(f);

        for (Object o : this.getChildren()) {
            if (o instanceof ColumnFigure) {
                ((ColumnFigure) o).setFont(f);
            }
        }
    }

    @Override
    public void setBorder (Border border) {
        if (border == null) {
            super.setBorder(this.dropShadowBorder);
        } else {
            super.setBorder(border);
        }
    }

    /**
     * A SearchColumn goes to the front of columnFigures so layout stacks it under the header; any
     * other column is appended and hidden at once if the current state or its filtering hides it.
     */
    @Override
    public void add (IFigure figure, Object constraint, int index) {
        super.add(figure, constraint, index);

        if (figure instanceof ColumnFigure) {
            ColumnFigure columnFigure = (ColumnFigure) figure;

            if (figure instanceof SearchColumn) {
                this.columnFigures.add(0, columnFigure);
            } else { 
                this.columnFigures.add(columnFigure);
                if (!isColumnFigureVisible(columnFigure)) {
                    figure.setVisible(false);
                }
            }
        }

        forceLayout();
    }

    /**
     * A removed column that this table had hidden is made visible again, so it does not stay
     * hidden by a state it no longer belongs to.
     */
    @Override
    public void remove (IFigure figure) {
        super.remove(figure);

        if (figure instanceof ColumnFigure) {
            ColumnFigure columnFigure = (ColumnFigure) figure;

            this.columnFigures.remove(columnFigure);

            if (!isColumnFigureVisible(columnFigure)) {
                figure.setVisible(true);
            }
        }

        forceLayout();
    }

    /**
     * Created once and cached until disposeSelectionFigure; north and south handles are disabled
     * and only east or west drags are accepted, because the height always comes from the layout.
     */
    public SelectionFigure createSelectionFigure () {
        if (this.selectionFigure == null) {
            this.selectionFigure = new SelectionFigure(this) {
                @Override
                public IDragFeedback createDraggedFigure (Point where) {
                    return new AbstractSelectionFigure.RectangleFigureEx(getClientArea().getExpanded(1, 1), TableFigure.this.selectionFigure.getDirection()) {
                        @Override
                        protected boolean isAllowedDirection (AbstractSelectionFigure.Direction direction) {
                            if(AbstractSelectionFigure.Direction.EAST.equals(direction) || AbstractSelectionFigure.Direction.WEST.equals(direction)) {
                            		return true;
                            }
                            return false;
                        }
                    };
                }

                @Override
                protected boolean supportsNorthResize () {
                    return false;
                }

                @Override
                protected boolean supportsSouthResize () {
                    return false;
                }

                @Override
                public boolean acceptResize () {
                    if(AbstractSelectionFigure.Direction.EAST.equals(direction) || AbstractSelectionFigure.Direction.WEST.equals(direction)) {
                        return true;
                    }
                    return false;
                }
            };
        }

        return this.selectionFigure;
    }

    /**
     * Deselection also ends an active search when the root figure is set to close searches on
     * deactivation.
     */
    public void disposeSelectionFigure () {
        if (this.selectionFigure != null) {
            this.selectionFigure.dispose();
            this.selectionFigure = null;
        }
        if (isSearchClosedOnDeactivation()) {
            stopSearching();
        }
    }

    public List<IFigure> getExtensions () {
        return Arrays.asList(new IFigure[] { this.headerFigure });
    }

    /**
     * Keeps the current top-left corner and takes the layout's preferred size with no hints, then
     * places the children inside the new bounds.
     */
    public void forceLayout () {
        // While layout is ignored, this call and layoutParent are dropped and not replayed when the
        // flag is cleared.
        if (isIgnoreLayout) {
            return;
        }
        if (this.layout != null) {
            this.setBounds(new Rectangle(this.bounds.getTopLeft(),
                this.layout.getPreferredSize(this, -1, -1)));
        }
        if (this.layout != null) {
            this.layout.layout(this);
        }
    }

    protected int getWidth () {
        return this.bounds.width;
    }

    /**
     * Opacity is applied only where the drawing context supports alpha, so the border and body
     * fade together with the columns.
     */
    protected void paintBorder (Graphics graphics) {
        if (this.sharedContext.getDrawingContext().supportsAlpha()) {
            graphics.setAlpha(this.opacity);
        }

        super.paintBorder(graphics);
    }

    /**
     * Fills only the part below the header with a vertical gradient from the start color to the
     * end color. Example: client area 0,0,100,80 and header height 20 give the rectangle
     * -1,18,102,63, one pixel wider on each side and tucked two pixels under the header.
     */
    @Override
    protected void paintFigure (Graphics graphics) {
        Rectangle rect = getClientArea();

        rect.x--;
        rect.width += 2;
        rect.y += this.headerFigure.getSize().height - 2;
        rect.height -= this.headerFigure.getSize().height - 3;

        Display display = Display.getCurrent();

        // SWT colors hold system resources, so they are created for each paint and disposed at the
        // end of it.
        Color start = new Color(display, (isError ? ColorConstants.white.getRGB() : this.startColor));
        Color end = new Color(display, (isError ? ColorConstants.white.getRGB() : this.endColor));

        if (this.sharedContext.getDrawingContext().supportsAlpha()) {
            graphics.setAlpha(this.opacity);
        }

        graphics.setForegroundColor(start);
        graphics.setBackgroundColor(end);

        graphics.fillGradient(rect, true);

        start.dispose();
        end.dispose();
    }

    public final void setLeftImage (Image image) {
        this.headerFigure.setLeftImage(image);
    }

    public final void setRightImage (Image image) {
        this.headerFigure.setRightImage(image);
    }

    public final Rectangle getLeftImageRectangle () {
        return this.headerFigure.getLeftImageRectangle();
    }

    public final Rectangle getRightImageRectangle () {
        return this.headerFigure.getRightImageRectangle();
    }

    public int getOpacity () {
        return this.opacity;
    }

    public RGB getStartColor () {
        return this.startColor;
    }

    public RGB getEndColor () {
        return this.endColor;
    }

    public RGB getTextColor () {
        return this.textColor;
    }

    public RGB getBorderColor () {
        return this.borderColor;
    }

    /**
     * Unlike dim, this does not pass the value to the columns; the repaint is skipped without
     * alpha support because painting ignores opacity then.
     */
    public void setOpacity (int opacity) {
        this.opacity = opacity;

        if (this.sharedContext.getDrawingContext().supportsAlpha()) {
            repaint();
        }
    }

    // @see IHighlightable.dim
    public void dim (int value) {
        // Returns early when the value is unchanged, so repeated dim calls cause no repaint.
        if (this.opacity == value) {
            return;
        }

        this.opacity = value;

        for (ColumnFigure columnFigure : this.columnFigures) {
            columnFigure.setOpacity(value);
        }

        repaint();
    }

    // @see IHighlightable.highlight
    public void highlight () {
        if (this.opacity == HIGHLIGHTED_VALUE) {
            return;
        }

        this.opacity = HIGHLIGHTED_VALUE;
		
        for (ColumnFigure columnFigure : this.columnFigures) {
            columnFigure.setOpacity(HIGHLIGHTED_VALUE);
        }

        repaint();
    }

    // @see IHighlightable.reset
    public void reset () {
        // Resetting means returning to full highlight, the same state a new table starts in.
        highlight();
    }

    // @see IHighlightable.isHighlighted
    public boolean isHighlighted () {
        // Only full opacity, HIGHLIGHTED_VALUE, counts as highlighted.
        if (this.opacity == HIGHLIGHTED_VALUE) {
            return true;
        }

        return false;
    }

    public void setStartColor (RGB startColor) {
        this.startColor = startColor;
        repaint();
    }

    public void setEndColor (RGB endColor) {
        this.endColor = endColor;
        repaint();
    }

    /**
     * These header setters only forward to the header figure; any repaint is left to it.
     */
    public void setHeaderStartColor (RGB startColor) {
    	this.headerFigure.setStartColor(startColor);
    }

    public void setHeaderEndColor (RGB endColor) {
    	this.headerFigure.setEndColor(endColor);
    }

    public void setHeaderTextColor (RGB textColor) {
    	this.headerFigure.setTextColor(textColor);
    }

    public void setHeaderFont (Font font) {
    	this.headerFigure.setFont(font);
    }

    public void setTextColor (RGB textColor) {
        this.textColor = textColor;
        repaint();
    }

    /**
     * The drop shadow border always receives the color, even when another border is installed
     * through setBorder.
     */
    public void setBorderColor (RGB borderColor) {
        this.borderColor = borderColor;
        this.dropShadowBorder.setBorderColor(borderColor);
        repaint();
    }

	public RGB getColumnsSeparatorColor () {
		return this.columnsSeparatorColor; 
	}

    /**
     * Applies the color only to columns present now; the stored value is also returned by the
     * getter.
     */
    public void setColumnsSeparatorColor (RGB separatorColor) {
    	this.columnsSeparatorColor = separatorColor; 
        for (ColumnFigure columnFigure : this.columnFigures) {
        	columnFigure.setBorderColor(separatorColor);
        }
    }

    /**
     * The footer's height counts only while it is visible, so toggling it needs a new size and
     * layout.
     */
    public void setFooterVisible (boolean isVisible) {
        this.footerFigure.setVisible(isVisible);
        forceLayout();
    }

    public void setFooterText (String text) {
        this.footerFigure.setText(text);
    }

    public final TableState getState () {
        return this.state;
    }

    /**
     * Re-evaluates every column's visibility for the new state and then updates the search and the
     * parent layout; it does not resize the table itself, so stopSearching and clone follow it
     * with setSize(getPreferredSize()).
     */
    public final void setState (TableState newState) {

        if (this.state == newState) {
            return;
        }

        this.state = newState;

        for (ColumnFigure columnFigure : this.columnFigures) {
            columnFigure.setVisible(isColumnFigureVisible(columnFigure));
        }

        updateSearch();
    }

    /**
     * Rules in order: a search column is always visible; nonzero filtering hides a column in every
     * state; COLLAPSED hides all other columns; JOINSONLY shows only columns with joins; EXPANDED
     * shows the rest. In JOINSONLY the column's visibility is also set here as a side effect, even
     * when only called from layout.
     */
    private boolean isColumnFigureVisible (ColumnFigure columnFigure) {
    	if (columnFigure instanceof SearchColumn) {
    		return true;
    	}
    	boolean visible = true;
        if (columnFigure.getFiltering() != 0L) { 
        	visible = false;
        } else if (this.state == TableState.COLLAPSED) {
            visible = false;
        } else if (this.state == TableState.JOINSONLY) {
            final boolean hasJoins = columnFigure.hasJoins();

            if (columnFigure.isVisible() != hasJoins) {
                columnFigure.setVisible(hasJoins);
            }
            visible = hasJoins;
        }
        return visible;
    }

    public HeaderFigure getHeaderFigure () {
        return this.headerFigure;
    }

    public FooterFigure getFooterFigure () {
        return this.footerFigure;
    }

    // @see IClonableFigure.clone
    public IFigure clone (IFigure parent, Hashtable<IFigure, IFigure> mapOriginalsToClones) {
		// create the clone
        TableFigure clone = new TableFigure(getName());

		// initialize
        clone.setSharedContext(this.sharedContext);

        clone.setLeftImage(this.headerFigure.getLeftImage());
        clone.setRightImage(this.headerFigure.getRightImage());

        clone.setFooterVisible(this.footerFigure.isVisible());
        clone.setFooterText(this.footerFigure.getText());

        clone.setBorder(this.getBorder());
        clone.setStartColor(this.startColor);
        clone.setEndColor(this.endColor);

        clone.setHeaderStartColor(this.headerFigure.getStartColor());
        clone.setHeaderEndColor(this.headerFigure.getEndColor());

        clone.setError(this.isError());

		// add the columns
        for (ColumnFigure columnFigure : this.columnFigures) {
            columnFigure.clone(clone, mapOriginalsToClones);
        }

		// NOTE : do this once the clone is fully built

        clone.setLocation(new Point(this.bounds.x, this.bounds.y + this.bounds.height + 10));
        clone.setState(this.state);

		// resize + layout the clone
        clone.setSize(clone.getPreferredSize());
        // setSize alone does not lay out the children, so the clone's layout manager runs
        // explicitly before the clone is handed to a parent.
        clone.getLayoutManager().layout(clone);

		// update
        if (parent != null) {
            parent.add(clone);
        }

        // Records the pairing so callers can map other figures, such as connections, from
        // originals to clones.
        mapOriginalsToClones.put(this, clone);

        return clone;
    }

    /**
     * The set is created on first use; a LinkedHashSet notifies listeners in the order they were
     * added and ignores duplicate registrations.
     */
    public void addResizeListener (IResizable.IResizeListener listener) {
        if (this.resizeListeners == null) {
            this.resizeListeners = new LinkedHashSet<IResizable.IResizeListener>();
        }

        this.resizeListeners.add(listener);
    }

    public void removeResizeListener (IResizable.IResizeListener listener) {
        if (this.resizeListeners != null) {
            this.resizeListeners.remove(listener);
        }
    }

    /**
     * Only notifies listeners and does not change this figure's bounds; with no listener
     * registered it does nothing.
     */
    public void resize (Rectangle newBounds) {
        if (this.resizeListeners == null) {
            return;
        }

        for (IResizable.IResizeListener listener : this.resizeListeners) {
            listener.resizeComplete(this, newBounds);
        }
    }

    public void resize (Dimension delta) {
        if (this.resizeListeners == null) {
            return;
        }

        for (IResizable.IResizeListener listener : this.resizeListeners) {
            listener.resizeComplete(this, delta);
        }
    }

	@Override
	public void addNotify() {
        super.addNotify();

        addKeyListener(this.keyListener);
	}

	@Override
	public void removeNotify() {
        super.removeNotify();

        removeKeyListener(this.keyListener);
	}

    /**
     * The key lists and the close-on-deactivation setting are read from the root figure, so these
     * calls depend on the table being inside that hierarchy.
     */
    protected List<Integer> getSearchActivationKeyCodes () {
        return FiguresHelper.getRootFigure(this).getSearchActivationKeyCodes();
    }

    protected List<Integer> getSearchDeactivationKeyCodes () {
        return FiguresHelper.getRootFigure(this).getSearchDeactivationKeyCodes();
    }

    protected boolean isSearchClosedOnDeactivation () {
        return FiguresHelper.getRootFigure(this).isSearchClosedOnDeactivation();
    }
    /**
     * Handle platform dependent non printable characters
     * @param keyCode
     * @return -1 when the search was stopped, 0 otherwise
     */
    protected Integer doSpecialKeyCode(int keyCode) {
        // ESC and DEL end the search and return -1; F3 starts or restarts it and returns 0; any
        // other key returns 0.
        switch(keyCode) {
            case SWT.ESC :
            case SWT.DEL :
            		// stop search and DON'T handle the key
            		stopSearching();                    	
            		return -1;
            case SWT.F3 :
                    // (re)start searching
                    initSearching();
                    return 0;
            default :
                    return 0;
        }

    }

	/**
	 * A collapsed table is expanded for the search, with its header's right image saved and
	 * replaced by the filtered icon; stopSearching undoes this. The searcher and search column are
	 * created only when missing, so repeated calls keep the current search.
	 */
	public void initSearching() {
		if (TableState.COLLAPSED.equals(this.state)) {
			this.wasInitiallyCollapsed = true;
			setState(TableState.EXPANDED);
			this.initialHeaderRightImage = this.headerFigure.getRightImage(); 
			this.setRightImage(Icons.Misc.getFiltered(true));
		}
        if (this.columnSearcher == null) {
            this.columnSearcher = new ColumnSearcher(this);
        }
        if (this.searchColumn == null) {
            this.searchColumn = new SearchColumn();
            this.searchColumn.setSharedContext(getSharedContext());
            this.searchColumn.addSearchListener(new SearchColumn.IColumnSearchListener() {
				public void doEdit() {
					//currently not used
				}
				// Reads the fields when the clear event fires, so it acts on whatever column and
				// searcher are current then.
				public void doClear() {
					searchColumn.setText("");
					columnSearcher.clear();
				}
            });
            // Index 0 puts the search column first among the children, and the overridden add puts
            // it first in columnFigures and relays the table out.
            this.add(this.searchColumn, null, 0);
        } 
     }

	/**
	 * Returns the searcher's hit count, or -1 when the searcher asks to stop, in which case the
	 * search is already torn down.
	 */
	public int doIncrementalSearch(int code, char character) {
        if (!ColumnSearcher.isDisplayableSearchCharacter(character)) {
            // In this class doSpecialKeyCode never returns null, so every non-displayable
            // character returns here without reaching the searcher; an override returning null
            // would let the key through.
            Integer retCode = doSpecialKeyCode(code);
            if (retCode != null) {
                // special key processed or special key need to be returned to the platform
                return retCode;
            }
        }
		// Makes sure the searcher and search column exist before the first character is handled.
		initSearching();
		int hits = this.columnSearcher.search(code, character);
		this.searchColumn.setText(this.columnSearcher.getSearchPattern());
		if (hits == -1) {
			stopSearching();
		}
		return hits;
	}

    /**
     * A search counts as active exactly while a ColumnSearcher exists.
     */
    public boolean isSearching() {
        if( this.columnSearcher != null) {
            return true;
        } else {
            return false;
        }
    }

	/**
	 * When no search is active, only layoutParent runs. Otherwise the search column's removal
	 * relays out the table, a table expanded by initSearching is collapsed and resized again, and
	 * its saved header image is restored.
	 */
	public void stopSearching() {
		if (this.columnSearcher != null) {
			this.columnSearcher.dispose();
		}
		this.columnSearcher = null;
		if (this.searchColumn != null) {
			this.searchColumn.dispose();
			this.remove(this.searchColumn);
		}
		this.searchColumn = null;
		
		if (this.wasInitiallyCollapsed ) {
			this.wasInitiallyCollapsed = false;
			setState(TableState.COLLAPSED);
    		setSize(getPreferredSize());
			this.headerFigure.setRightImage(this.initialHeaderRightImage);
		}
		layoutParent();
	} 

	/**
	 * Also called by setState, so a state change refreshes search results before the parent is
	 * laid out again.
	 */
	public void updateSearch() {
		if (this.columnSearcher != null) {
			this.columnSearcher.update();
		}
		layoutParent();
	}

    /**
     * Lays out the parent through its layout manager so that siblings react to this table's new
     * size.
     */
    public void layoutParent() {
        if (isIgnoreLayout) {
            return;
        }
        if (this.getParent() != null) {
            this.getParent().getLayoutManager().layout(this.getParent());
        }
    }

    public void setIgnoreLayout(boolean ignore) {
        this.isIgnoreLayout = ignore;
    }

    public enum TableState {
        COLLAPSED,
        EXPANDED,
        JOINSONLY
    }

    /**
     * Also installed as the layout manager; forceLayout calls it directly through this field.
     */
    protected TableLayout          layout;
    protected HeaderFigure         headerFigure;
    protected FooterFigure         footerFigure;
    /**
     * Order is display order from top to bottom; a search column is always kept at index 0.
     */
    protected List<ColumnFigure>   columnFigures   = new ArrayList<ColumnFigure>();
    protected SelectionFigure      selectionFigure;
    IDragFeedback dragFeedback;

    /**
     * Tables start expanded; initSearching and stopSearching may change this temporarily.
     */
    protected TableState           state           = TableState.EXPANDED;
    protected SearchColumn         searchColumn; 
    protected DropShadowBorder     dropShadowBorder;

    public static final RGB        DEFAULT_START_COLOR = new RGB(210, 210, 210);
    public static final RGB        DEFAULT_END_COLOR   = new RGB(255, 255, 255);

    /**
     * Starts at the highlighted value, so a new table is not dimmed.
     */
    protected int                  opacity        = HIGHLIGHTED_VALUE;
    protected RGB                  startColor     = DEFAULT_START_COLOR;
    protected RGB                  endColor       = DEFAULT_END_COLOR;
    protected RGB                  textColor      = new RGB(0, 0, 0);
    protected RGB                  borderColor    = new RGB(0, 0, 0);
    protected RGB                  columnsSeparatorColor = ColumnFigure.DEFAULT_BORDER_COLOR;

    protected ColumnSearcher       columnSearcher; 
    private SharedContext          sharedContext;
    private boolean                isError        = false;
    /**
     * Set only when initSearching expands a collapsed table, and cleared by stopSearching after it
     * collapses the table again and restores initialHeaderRightImage.
     */
    private boolean                wasInitiallyCollapsed = false;
    private Image                  initialHeaderRightImage;

    private KeyListener.Stub keyListener;

    /**
     * Stays null until the first listener is added; resize returns early while it is null.
     */
    private Set<IResizable.IResizeListener>   resizeListeners;
    /**
     * Set through setIgnoreLayout; while true, forceLayout and layoutParent return without doing
     * anything.
     */
    private boolean                isIgnoreLayout = false;
}
