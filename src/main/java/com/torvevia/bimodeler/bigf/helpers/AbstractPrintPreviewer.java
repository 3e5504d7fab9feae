/*
 * Overlays a grid of numbered page rectangles on a viewer's root figure so the user can choose
 * which pages of a diagram get printed, and then prints only those pages. showPrintGrid converts
 * the printer's page region to screen pixels, scales it by the print ratio and tiles it over the
 * viewer's dimensions; clicks on the drag layer then add or remove 1-based page numbers in
 * pagesToPrint. Selection, ratio and orientation changes go through the fire* methods, which
 * notify the registered listeners and then apply the change to this object through its own
 * IPrintPreviewListener methods. The nested print operation walks the same row-major tiling when
 * printing, and starts a printer page only for selected page numbers.
 */
package com.torvevia.bimodeler.bigf.helpers;

import com.torvevia.bimodeler.bigf.Messages;
import com.torvevia.bimodeler.bigf.figures.helpers.Draw2DHelper;
import com.torvevia.bimodeler.bigf.figures.interfaces.Enums;
import com.torvevia.bimodeler.bigf.viewer.abstracts.AbstractViewer;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.LineBorder;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.PrintFigureOperation;
import org.eclipse.draw2d.PrinterGraphics;
import org.eclipse.draw2d.SWTGraphics;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Transform;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.printing.Printer;
import org.eclipse.swt.printing.PrinterData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Generic over the viewer's type parameters, where T is the element type used for involved
 * elements; the class is both the source of print-preview events and one of their receivers.
 */
public abstract class AbstractPrintPreviewer<T, P> implements IPrintPreviewListener
{
    /**
     * Replaced by setSelectedPrinter and updatePrinter, and may be null, in which case
     * showPrintGrid uses a DPI scale of 1.
     */
    private Printer printer = null;
    /**
     * True while the page guides sit on the root figure and the drag-layer listener is attached;
     * makes showPrintGrid and hidePrintGrid no-ops when repeated, and tells updateGrid whether to
     * rebuild.
     */
    private boolean showPrintingGrid = false;
    /**
     * Cached operation, set back to null whenever the printer changes so that getPrintOperation
     * builds one for the new printer.
     */
    private DataFoundationPrintOperation printOperation = null;
    /**
     * Page figures in row-major order, so list position equals page number minus one: with 3
     * columns, page 5 (row 1, column 1) is at position 4.
     */
    private List<PagePreviewRectangleFigure> printGuides = new ArrayList<PagePreviewRectangleFigure>();
    private MouseListener topLayerMouseListener = null;
    /**
     * Grid size computed by showPrintGrid and reused by printRatioChanged to reposition the
     * existing figures.
     */
    private int nColumns = 1;
    private int nRows = 1;
    /**
     * The printer's page region converted to screen pixels, before printRatio is applied.
     */
    private Rectangle printRegion;
    /**
     * Selected page numbers, 1-based; getSelectedPrintPages hands out a copy, while addRemovePage
     * and internalDeselectAllPages pass this list itself to the listeners.
     */
    private List<Integer> pagesToPrint = new ArrayList<Integer>();
    private List<IPrintPreviewListener> listeners = new ArrayList<IPrintPreviewListener>();
    private boolean portraitOrientation = true;
    /**
     * Shared by all instances for the page numbers drawn in each guide.
     */
    private static Font pageFont = new Font(Display.getCurrent(), "Arial", //$NON-NLS-1$
            46, SWT.BOLD);
    /**
     * Viewer dimensions at the last grid build; figureMoved compares against it to decide whether
     * to rebuild.
     */
    private Dimension workingArea;
    /**
     * Fraction where 1 means 100%; values above 1 make each page cover more of the diagram, so
     * fewer pages are needed.
     */
    private double printRatio = 1;
    private AbstractViewer<T, P> viewer = null;
    // A list of elements to remember the initial selection made
    // through the viewer when the dialog is shown.
    private List<T> initiallyInvolvedElements = new ArrayList<T>();
    /**
     * Set on the first printPreview(true); with a remembered layout, later openings restore
     * pagesToPrintBackup instead of recomputing the selection.
     */
    private boolean alreadyShown = false;
    /**
     * Selection saved by printPreview(false) before hidePrintGrid clears pagesToPrint.
     */
    private List<Integer> pagesToPrintBackup = new ArrayList<Integer>();

    /**
     * The mouse listener is only built here; showPrintGrid attaches it to the drag layer and
     * hidePrintGrid detaches it.
     */
    public AbstractPrintPreviewer(AbstractViewer<T, P> viewer)
    {
        if (viewer == null)
        {
            throw new RuntimeException("Viewer cannot be null");
        }
        this.viewer = viewer;
        topLayerMouseListener = new MouseListener()
        {
            @Override
            public void mouseDoubleClicked(MouseEvent me)
            {
            }

            @Override
            public void mousePressed(MouseEvent me)
            {
                // Unless CTRL is held, the earlier selection is cleared, so the click replaces it.
                // With CTRL, the click toggles one page and keeps the others.
                if ((me.getState() & SWT.CTRL) != SWT.CTRL)
                {
                    pagesToPrint.clear();
                    for (PagePreviewRectangleFigure f : printGuides)
                    {
                        f.setSelected(false);
                    }
                }

                // Hit testing is done by bounds because page figures answer false to containsPoint
                // and never receive the event themselves; where two borders overlap by a pixel,
                // the first page in the list wins.
                PagePreviewRectangleFigure fig = null;
                for (PagePreviewRectangleFigure f : printGuides)
                {
                    if (f.getBounds().contains(me.x, me.y))
                    {
                        fig = f;
                        break;
                    }
                }
                if (fig != null)
                {
                    // Without CTRL the loop above has just deselected every figure, so newState is
                    // true and the click selects exactly that page; with CTRL it toggles that
                    // page.
                    boolean newState = !fig.isSelected();
                    internalSelectPage(fig, newState);
                }
                // Clicking outside any page deselects all pages of the preview
                else
                {
                    internalDeselectAllPages();
                }
                // Called after each click so the subclass can react to the new selection; the
                // returned list is not used here.
                getInvolvedElements();
            }

            @Override
            public void mouseReleased(MouseEvent me)
            {
            }

        };
    }

    /**
     * @return elements affected by current print layout
     */
    protected abstract List<T> getInitiallyInvolvedElements();

    /**
     * Called after the selection changes through clicks, setSelectedPrintPages or a restored
     * backup; this class does not use the returned list.
     */
    protected abstract List<T> getInvolvedElements();

    /**
     * Read by resetLayoutFromPrefs: when true, a reopened preview restores the previous page
     * selection instead of re-applying the orientation and recomputing pages.
     */
    protected abstract boolean isLayoutRemembered();

    /**
     * The orientation applied whenever the preview is shown, except when a remembered layout is
     * restored on a later opening.
     */
    protected abstract boolean isPortrait();

    /**
     * Selects every page whose guide intersects the figure bounds of an initially involved
     * element; an element lying across the border between pages 1 and 2 selects both.
     */
    protected void selectPagesFromInvolvedElements()
    {
        // Draw2D's shared scratch rectangle, overwritten for each element before the intersection
        // tests.
        Rectangle r = Rectangle.SINGLETON;
        List<PagePreviewRectangleFigure> selectedFigures = new ArrayList<PagePreviewRectangleFigure>();
        for (T elem : getInitiallyInvolvedElements())
        {
            r.setBounds(viewer.getFigureProvider().getFigureNoCreate(elem).getBounds());
            for (PagePreviewRectangleFigure f : printGuides)
            {
                if (f.getBounds().intersects(r) && !selectedFigures.contains(f))
                {
                    selectedFigures.add(f);
                }
            }
        }
        // Rebuilding by walking printGuides keeps pagesToPrint in ascending page order, whatever
        // order the elements came in; with no involved elements the selection ends up empty.
        pagesToPrint.clear();
        for (PagePreviewRectangleFigure f : printGuides)
        {
            if (selectedFigures.contains(f))
            {
                pagesToPrint.add(f.getIndex());
            }
        }
        // Notifies the listeners and, through printPagesChanged, updates the opacity of each
        // guide.
        firePagesChanged(pagesToPrint);
    }

    /**
     * Sets the PrinterData. This method must be called before the drawing occurs so that the
     * operation will have the correct printer to set up the GC
     * 
     * @param data
     *            the printerData for the currently selected printer
     */
    public void setSelectedPrinter(PrinterData data)
    {
        if (printer != null)
        {
            // The old printer is released before it is replaced.
            printer.dispose();
        }
        printer = new Printer(data);
        // A fresh operation is needed because the page region depends on the printer's page size
        // and DPI.
        printOperation = getNewPrintOperation();
        if (showPrintingGrid)
        {
            // Rebuilds a visible grid so its pages match the new printer's page size.
            updateGrid();
        }
    }

    /**
     * @return current used printer, or null
     */
    public PrinterData getSelectedPrinter()
    {
        PrinterData data = null;
        try
        {
            if (printer == null)
            {
                // Falls back to the system default printer; any failure, including having no
                // printer at all, resets the field and returns null.
                printer = new Printer(Printer.getDefaultPrinterData());
            }
            data = printer.getPrinterData();
        }
        catch (Throwable e)
        {
            printer = null;
        }
        return data;
    }

    protected DataFoundationPrintOperation getNewPrintOperation()
    {
        // Dropping the cache forces getPrintOperation to build an operation for the current
        // printer.
        printOperation = null;
        return getPrintOperation();
    }

    protected DataFoundationPrintOperation getPrintOperation()
    {
        if (printOperation == null)
        {
            // Built lazily with whatever printer is set at this moment.
            printOperation = new DataFoundationPrintOperation(printer, viewer);
        }
        return printOperation;
    }

    /**
     * @return a copy of current selected pages (1-based index)
     */
    public List<Integer> getSelectedPrintPages()
    {
        List<Integer> copy = new ArrayList<Integer>();
        // A copy, so callers cannot change the selection without going through the fire methods.
        copy.addAll(pagesToPrint);
        return copy;
    }

    public void setSelectedPrintPages(List<Integer> pages)
    {
        // Listeners see the list first; printPagesChanged then copies it into pagesToPrint and
        // updates the guides.
        firePagesChanged(pages);
        getInvolvedElements();
    }

    public void addPrintPreviewListener(IPrintPreviewListener listener)
    {
        // Pas la peine de s'inscrire à nous, l'info est déjà connue.
        if (listener == this)
        {
            // The fire methods already call this object's own handlers after the listeners, so
            // registering it would apply each change twice; the contains check below likewise
            // keeps out duplicates.
            return;
        }
        if (!listeners.contains(listener))
        {
            listeners.add(listener);
        }
    }

    public void removePrintPreviewListener(IPrintPreviewListener listener)
    {
        // Pas la peine de s'inscrire à nous, l'info est déjà connue.
        if (listener == this)
        {
            return;
        }
        if (listeners.contains(listener))
        {
            listeners.remove(listener);
        }
    }

    protected void firePagesChanged(List<Integer> newPages)
    {
        // Listeners first, this object last. When newPages is pagesToPrint itself, the equality
        // check in printPagesChanged skips the clear and addAll that would otherwise empty the
        // list before copying it.
        for (IPrintPreviewListener listener : listeners)
        {
            listener.printPagesChanged(newPages);
        }
        printPagesChanged(newPages);
    }

    protected void firePrintRatioChanged(int newRatio)
    {
        // newRatio is a percentage, turned into a fraction by printRatioChanged: 150 becomes 1.5.
        for (IPrintPreviewListener listener : listeners)
        {
            listener.printRatioChanged(newRatio);
        }
        printRatioChanged(newRatio);
    }

    protected void firePaperOrientationChanged(boolean isPortrait)
    {
        for (IPrintPreviewListener listener : listeners)
        {
            listener.paperOrientationChanged(isPortrait);
        }
        // Applies the orientation directly, which is exactly what paperOrientationChanged does.
        setOrientation(isPortrait);
    }

    protected void internalSelectPage(PagePreviewRectangleFigure pageFigure, boolean newState)
    {
        // Uses the figure's 1-based page number, not its position in printGuides.
        addRemovePage(pageFigure.getIndex(), newState);
    }

    protected void internalDeselectAllPages()
    {
        pagesToPrint.clear();
        firePagesChanged(pagesToPrint);
    }

    /**
     * Adding a page already present or removing one that is absent returns without firing, so
     * adding page 3 twice fires only once.
     */
    public void addRemovePage(int index, boolean add)
    {
        if (add)
        {
            if (pagesToPrint.contains(index))
            {
                return;
            }
            pagesToPrint.add(index);
        }
        else
        {
            if (!pagesToPrint.contains(index))
            {
                return;
            }
            // Boxing matters here: with [1, 3], remove(new Integer(1)) removes the value 1 leaving
            // [3], while remove(1) would remove position 1 and leave [1].
            pagesToPrint.remove(new Integer(index));
        }
        firePagesChanged(pagesToPrint);
    }

    /**
     * pageNb is a 0-based list position; only the figure's look changes, pagesToPrint stays as it
     * is, and an index out of range is ignored.
     */
    public void selectPage(int pageNb, boolean newState)
    {
        try
        {
            PagePreviewRectangleFigure pageFigure = printGuides.get(pageNb);
            pageFigure.setSelected(newState);
        }
        catch (Exception e)
        {
            // well... too bad !
        }
    }

    /**
     * Clean up the printer
     */
    public void cleanup()
    {
        if (printer != null)
        {
            // Releases the SWT printer held by this previewer.
            printer.dispose();
        }
    }

    /**
     * Print a preview of the diagram.
     * 
     * @param show
     *            <code>true</code> for showing the preview
     */
    public void printPreview(boolean show)
    {
        if (show)
        {
            // Restore the last paper layout used.
            resetLayoutFromPrefs();
            // Remembers that the preview has already been shown.
            alreadyShown = true;
            showPrintGrid();
        }
        else
        {
            // The pages selection is "backed up" for later use.
            pagesToPrintBackup.clear();
            // The backup must be taken before hidePrintGrid, which clears pagesToPrint and fires
            // an empty selection.
            pagesToPrintBackup.addAll(pagesToPrint);
            hidePrintGrid();
            // Clear the initial selection so that it is recomputed
            // when the dialog is shown again.
            initiallyInvolvedElements.clear();
        }
    }

    private void resetLayoutFromPrefs()
    {
        // The preference is read once up front and used by both branches.
        boolean isPortrait = isPortrait();

        if (isLayoutRemembered())
        {
            if (alreadyShown)
            {
                // The dialog is shown again so we now only need to
                // restore the pages selection directly and recompute
                // the initial selection.
                Display.getCurrent().asyncExec(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Runs later from the event loop, after printPreview has called
                        // showPrintGrid, so the restored backup replaces the selection that
                        // showPrintGrid derives from the involved elements.
                        firePagesChanged(pagesToPrintBackup);
                        getInvolvedElements();
                    }
                });
                // Returning here also skips the selectPagesFromInvolvedElements call at the end.
                return;
            }
            else
            {
                // First use of the dialog so we have to reset everything to
                // the values obtained from the pref page and compute the
                // initial user selection.
                initiallyInvolvedElements.clear();
                // On a first showing the grid is not built yet, and setOrientation only rebuilds a
                // grid that is shown, so this just records the orientation.
                firePaperOrientationChanged(isPortrait);
                if (viewer.getInput() != null)
                {
                    // Only asked when the viewer has an input; the returned list is not used here.
                    getInitiallyInvolvedElements();
                }
            }
        }
        else
        {
            // The layout is not remembered: apply the orientation
            // and reset the initial selection.
            firePaperOrientationChanged(isPortrait);
            this.initiallyInvolvedElements.clear();
            if (viewer.getInput() != null)
            {
                getInitiallyInvolvedElements();
            }
        }
            // When the grid has not been built yet, printGuides is empty and this only clears the
            // selection; showPrintGrid repeats the call once the page figures exist.
            selectPagesFromInvolvedElements();
    }

    /**
     * Print the diagram to the currently selected printer.
     */
    public void print()
    {
        DataFoundationPrintOperation op = getPrintOperation();
        // hide guides ...
        if ((op != null) && showPrintingGrid)
        {
            // The guides are children of the root figure being printed, so they are hidden for the
            // run to keep them off the paper.
            for (PagePreviewRectangleFigure guide : printGuides)
            {
                guide.setVisible(false);
            }
            // Nothing is printed unless the grid is shown.
            op.run("Print");
            // show guides again...
            for (PagePreviewRectangleFigure guide : printGuides)
            {
                guide.setVisible(true);
            }
        }
    }

    /**
     * Counts the columns and rows the current print region and ratio need, with the same
     * arithmetic as showPrintGrid but starting from 0 and building no figures; printRatioChanged
     * compares the result with nColumns and nRows.
     */
    protected Dimension getLayoutPages()
    {
        Dimension dim = new Dimension();
        DataFoundationPrintOperation op = getPrintOperation();
        if (op == null)
        {
            return dim;
        }
        Dimension workingArea = viewer.getDimensions();
        // Printer pixels per screen pixel, e.g. 600 / 96 = 6.25.
        double dpiScale = (double) printer.getDPI().x / Display.getCurrent().getDPI().x;
        Rectangle printRegion = op.getPrintRegion();
        // The compound division truncates to int, e.g. 4800 / 6.25 gives 768.
        printRegion.width /= dpiScale;
        printRegion.height /= dpiScale;
        Rectangle scaledRegion = printRegion.getCopy().scale(printRatio);
        // Finds the smallest count covering the diagram: with a scaled width of 384 and a working
        // width of 1000, 2 × 384 = 768 is too small and 3 × 384 = 1152 is enough, giving 3.
        while (dim.width * scaledRegion.width < workingArea.width)
        {
            dim.width++;
        }
        while (dim.height * scaledRegion.height < workingArea.height)
        {
            dim.height++;
        }
        return dim;
    }

    protected void showPrintGrid()
    {
        if (showPrintingGrid)
        {
            return;
        }
        // The flag is set before the checks below, so an early return still leaves it true.
        showPrintingGrid = true;
        DataFoundationPrintOperation op = getPrintOperation();
        if ((op == null) || (viewer == null) || (viewer.getRootFigure() == null))
        {
            return;
        }
        printGuides.clear();
        workingArea = viewer.getDimensions();
        // Without a printer the region is used unscaled.
        double dpiScale = (printer != null) ? (double) printer.getDPI().x / Display.getCurrent().getDPI().x : 1;
        int currentPage = 1;
        nColumns = 1;
        nRows = 1;
        printRegion = op.getPrintRegion();
        printRegion.width /= dpiScale;
        printRegion.height /= dpiScale;
        // With printRatio 0.5 a 768-pixel page becomes a 384-pixel tile, so more tiles are needed
        // to cover the diagram.
        Rectangle scaledRegion = printRegion.getCopy().scale(printRatio);
        // Counts start at 1, so even an empty diagram gets one page.
        while (nColumns * scaledRegion.width < workingArea.width)
        {
            nColumns++;
        }
        while (nRows * scaledRegion.height < workingArea.height)
        {
            nRows++;
        }
        for (int row = 0; row < nRows; row++)
        {
            for (int col = 0; col < nColumns; col++)
            {
                // Stepping by width - 1 makes adjacent guides share a border pixel: with 384-pixel
                // tiles, columns start at x offsets 0, 383, 766.
                Rectangle pageFigureRectangle = scaledRegion.getCopy().translate(col * (scaledRegion.width - 1), row * (scaledRegion.height - 1));
                PagePreviewRectangleFigure pageFigure = new PagePreviewRectangleFigure();
                // Page numbers run 1, 2, 3 across the first row, then continue on the next row.
                pageFigure.init(pageFigureRectangle, currentPage);
                printGuides.add(pageFigure);
                currentPage++;
            }
        }
        for (PagePreviewRectangleFigure guide : printGuides)
        {
            viewer.getRootFigure().add(guide);
        }
        try
        {
            // A root figure without a drag layer throws here; the guides are still shown, but
            // clicks select nothing.
            viewer.getRootFigure().getDragLayer().addMouseListener(topLayerMouseListener);
        }
        catch (IndexOutOfBoundsException e)
        {
            // No dragLayer.
        }
        // Sets the starting selection from the involved elements once the guides exist.
        selectPagesFromInvolvedElements();
    }

    /**
     * Removes the guides and the click listener, then clears the selection and notifies everyone
     * with the empty list.
     */
    public void hidePrintGrid()
    {
        if (!showPrintingGrid)
        {
            return;
        }
        showPrintingGrid = false;
        DataFoundationPrintOperation op = getPrintOperation();
        if (op != null)
        {
            if ((viewer != null) && (viewer.getRootFigure() != null))
            {
                for (PagePreviewRectangleFigure guide : printGuides)
                {
                    viewer.getRootFigure().remove(guide);
                }
            }
            try
            {
                if ((viewer != null) && (viewer.getRootFigure() != null))
                {
                    viewer.getRootFigure().getDragLayer().removeMouseListener(topLayerMouseListener);
                }
            }
            catch (IndexOutOfBoundsException e)
            {
                // No dragLayer
                // ignore
            }
        }
        printGuides.clear();
        pagesToPrint.clear();
        firePagesChanged(pagesToPrint);
    }

    /**
     * Unlike setSelectedPrinter, this leaves the grid as it is. The cached print operation is
     * dropped with the old printer, so the next one is built for the new printer.
     */
    public void updatePrinter(PrinterData data)
    {
        if (printer != null)
        {
            printer.dispose();
        }
        printer = null;
        printOperation = null;
        // With null data no printer is left; getSelectedPrinter then falls back to the default
        // printer.
        if (data != null)
        {
            printer = new Printer(data);
        }
    }

    /**
     * Run the DataFoundationPrintOperation
     */
    class DataFoundationPrintOperation extends PrintFigureOperation
    {
        /**
         * Created in run after the job starts; printPages rotates it for landscape pages.
         */
        protected GC printerGC;

        protected PrinterGraphics printerGraphics;

        protected SWTGraphics g;

        /**
         * Set by the cancel button and polled before each page.
         */
        protected boolean jobCancelled = false;

        private CancelPrintDialog cancelDlg;

        /**
         * The viewer passed to the constructor, kept separately from the enclosing previewer's
         * field.
         */
        private AbstractViewer<T, P> viewer = null;
        
        /**
         * Constructor
         * 
         * @param p
         *            Printer to use
         * @param v
         *            Viewer to print
         */
        public DataFoundationPrintOperation(Printer p, AbstractViewer<T, P> v)
        {
            // The viewer's root figure is the print source, so anything added to it, including the
            // guides, would be printed.
            super(p, v.getRootFigure());
            viewer = v;
        }

        /**
         * Return the viewer to which the operation is attached
         * 
         * @return the associated viewer
         */
        public AbstractViewer<T, P> getViewer()
        {
            return viewer;
        }

        /**
         * Free resources
         */
        protected void cleanup()
        {
            // The graphics wrappers are disposed before the GC they draw on.
            if (g != null)
            {
                printerGraphics.dispose();
                g.dispose();
            }
            if (printerGC != null)
            {
                printerGC.dispose();
            }
        }

        protected PrinterGraphics getFreshPrinterGraphics()
        {
            // Wrappers from a previous call are disposed before new ones are made.
            if (printerGraphics != null)
            {
                printerGraphics.dispose();
                g.dispose();
                printerGraphics = null;
                g = null;
            }
            // Needs printerGC from run; the printer used is the enclosing previewer's printer
            // field.
            g = new SWTGraphics(printerGC);
            printerGraphics = new PrinterGraphics(g, printer);
            setupGraphicsForPage(printerGraphics);
            return printerGraphics;
        }

        protected double getPrinterScale()
        {
            // E.g. a 600 DPI printer on a 96 DPI screen gives 6.25.
            Point p = getPrinter().getDPI();
            return (double) p.x / Display.getCurrent().getDPI().x;
        }

        protected void printPages()
        {
            IFigure figure = getPrintSource();
            // A landscape page is drawn by rotating the portrait sheet's coordinate system.
            if (!portraitOrientation)
            {
                double ratio = getPrinterScale();
                Rectangle r = getPrintRegion().scale(1 / ratio);
                Transform tr = new Transform(printerGC.getDevice());
                tr.rotate(90);
                // After a 90 degree rotation, drawing at y > 0 lands at negative x; shifting by
                // the landscape height in printer pixels (the portrait sheet's width) brings it
                // back onto the sheet.
                tr.translate(0, (int) (-ratio * r.height));
                printerGC.setTransform(tr);
                tr.dispose();
            }
            // Tiles cover the viewer's dimensions, the same area the preview grid covers.
            Dimension bounds = viewer.getDimensions();
            
            Graphics g = getFreshPrinterGraphics();
            int x = 0, y = 0, currPage = 1;
            Rectangle clipRect = new Rectangle();
            setupPrinterGraphicsFor(g, figure);
            // With printRatio 0.5 each page shows half a page-width of the diagram drawn twice as
            // large; with 2 each page shows twice as much at half size.
            g.scale(1 / printRatio);
            while (y < bounds.height)
            {
                // Pumps UI events so a click on the cancel button can set jobCancelled before the
                // next row.
                this.yield(50);
                if (jobCancelled)
                {
                    break;
                }
                while (x < bounds.width)
                {
                    // currPage counts every tile, printed or not.
                    cancelDlg.setProgress(currPage, pagesToPrint.size());
                    this.yield(50);
                    if (jobCancelled)
                    {
                        break;
                    }
                    g.pushState();
                    g.translate(-x, -y);
                    // Page size in figure coordinates: the print region in screen pixels times
                    // printRatio, positioned at the current tile.
                    clipRect = getPrintRegion().scale((1 / getPrinterScale()) * printRatio);
                    clipRect.setLocation(x, y);
                    g.clipRect(clipRect);
                    // Unselected tiles are skipped but still counted, so page numbers keep
                    // matching the preview grid's row-major numbering.
                    if (pagesToPrint.contains(currPage))
                    {
                        getPrinter().startPage();
                        figure.paint(g);
                        getPrinter().endPage();
                    }
                    g.popState();
                    x += clipRect.width;
                    currPage++;
                }
                x = 0;
                // y moves by the last tile's height; x restarts for the next row.
                y += clipRect.height;
            }
            if (jobCancelled)
            {
                // Cancelling abandons the job instead of ending it normally.
                getPrinter().cancelJob();
            }
        }

        protected void yield(int loop)
        {
            // Runs readAndDispatch the given number of times, keeping the UI thread responsive
            // while printing runs on it.
            while (loop-- > 0)
            {
                Display.getCurrent().readAndDispatch();
            }
        }

        public void run(String jobName)
        {
            // The print source is prepared before the job and restored afterwards, even when
            // startJob fails.
            preparePrintSource();
            if (printer.startJob(jobName))
            {
                jobCancelled = false;
                cancelDlg = new CancelPrintDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
                // Non-blocking so printPages can run while the dialog is open.
                cancelDlg.setBlockOnOpen(false);
                cancelDlg.open();
                // The GC is only created once the job has started.
                printerGC = new GC(getPrinter(), SWT.LEFT_TO_RIGHT);
                printPages();
                printer.endJob();
                cancelDlg.close();
            }
            restorePrintSource();
            cleanup();
        }

        @Override
        public Rectangle getPrintRegion()
        {
            Rectangle portraitRect = super.getPrintRegion();
            if (!portraitOrientation)
            {
                // Swaps width and height for landscape: an 800 × 1100 region becomes 1100 × 800.
                return new Rectangle(portraitRect.x, portraitRect.y, portraitRect.height, portraitRect.width);
            }
            else
            {
                return portraitRect;
            }
        }

        /**
         * Classe implémentant la boite de dialogue pour l'annulation de l'impression.
         */
        public class CancelPrintDialog extends TitleAreaDialog
        {
            private Composite mainComposite = null;

            private Button btnCancel = null;

            private Label txtProgress = null;

            /**
             * Constructor.
             * 
             * @param parentShell
             *            The parent shell.
             */
            public CancelPrintDialog(Shell parentShell)
            {
                super(parentShell);
                // A small tool-window title bar with a close box.
                setShellStyle(SWT.TITLE | SWT.CLOSE | SWT.TOOL);
            }

            public void setProgress(int min, int max)
            {
                // Binds the current page and the page total into the message pattern.
                txtProgress.setText(NLS.bind(Messages.DAFO_DLG_PRINTPREVIEW_PROGRESS_PATTERN, min, max));
            }

            /**
             * {@inheritDoc}
             */
            @Override
            protected Control createDialogArea(Composite parent)
            {
                getShell().setText(Messages.DAFO_DLG_PRINTPREVIEW_TITLE);
                parent = (Composite) super.createDialogArea(parent);
                Composite composite = new Composite(parent, SWT.NONE);
                composite.setLayoutData(new GridData(GridData.FILL_BOTH));
                initializeControls(composite);
                initializeLayout(composite);
                // The composite returned is the one holding the button and the label.
                return mainComposite;
            }

            protected void initializeControls(Composite parent)
            {
                mainComposite = new Composite(parent, SWT.NONE);
                btnCancel = new Button(mainComposite, SWT.PUSH);
                btnCancel.setText(Messages.DAFO_DLG_PRINTPREVIEW_BTN_CANCEL);
                btnCancel.addMouseListener(new MouseAdapter()
                {
                    @Override
                    public void mouseUp(org.eclipse.swt.events.MouseEvent e)
                    {
                        // Only sets the flag; printPages notices it the next time it polls between
                        // pages.
                        jobCancelled = true;
                    }
                });
                txtProgress = new Label(mainComposite, SWT.NONE);
                txtProgress.setText(Messages.DAFO_DLG_PRINTPREVIEW_LBL_INITIALIZING);
            }

            protected void initializeLayout(Composite parent)
            {
                /* main composite */
                FormLayout formLayout = new FormLayout();
                formLayout.marginHeight = 0;
                formLayout.marginWidth = 0;
                parent.setLayout(formLayout);
                mainComposite.setLayout(new FormLayout());
                FormData data = new FormData();
                data.left = new FormAttachment(0, 0);
                data.top = new FormAttachment(0, 0);
                data.right = new FormAttachment(100, 0);
                data.bottom = new FormAttachment(100, 0);
                mainComposite.setLayoutData(data);
                /* contents */
                data = new FormData();
                data.left = new FormAttachment(0, 0);
                data.top = new FormAttachment(0, 0);
                // The label fills the top and stops 5 pixels above the button's bottom edge.
                data.bottom = new FormAttachment(btnCancel, -5, SWT.BOTTOM);
                data.right = new FormAttachment(100, 0);
                txtProgress.setLayoutData(data);
                data = new FormData();
                Point dim = btnCancel.computeSize(-1, -1);
                // Centres the button at its preferred width: an 80-pixel button spans from the
                // middle minus 40 to the middle plus 40.
                data.left = new FormAttachment(50, -dim.x / 2);
                data.right = new FormAttachment(50, dim.x / 2);
                data.bottom = new FormAttachment(100, 0);
                btnCancel.setLayoutData(data);
            }

            protected Point getPreferredSize()
            {
                return new Point(200, 100);
            }

            /**
             * {@inheritDoc}
             */
            @Override
            protected Control createButtonBar(Composite parent)
            {
                // No standard button bar is built, so the only way to cancel is btnCancel.
                return null;
            }
        }
    }

    /**
     * A translucent page guide drawn over the diagram, showing its 1-based page number and filled
     * when selected.
     */
    class PagePreviewRectangleFigure extends org.eclipse.draw2d.Label
    {
        private int index = 0;

        private boolean selected = false;

        public PagePreviewRectangleFigure()
        {
            super();
        }

        public void init(Rectangle r, int index)
        {
            setForegroundColor(ColorConstants.red);
            setBackgroundColor(ColorConstants.lightGray);
            setBorder(new LineBorder(ColorConstants.red, 1));
            setOpaque(false);
            setIndex(index);
            setBounds(r);
            // Uses the font shared by every guide.
            setFont(pageFont);
            setText(String.format("%d", getIndex())); //$NON-NLS-1$
        }

        public void scale(double newRatio)
        {
        }

        /**
         * With this and containsPoint returning false, Draw2D never targets the guide for mouse
         * events; the previewer's drag-layer listener finds it by bounds instead.
         */
        protected boolean isMouseEventTarget()
        {
            return false;
        }

        @Override
        public boolean containsPoint(int x, int y)
        {
            return false;
        }

        @Override
        public void paintFigure(Graphics graphics)
        {
            // Alpha 100 out of 255 keeps the diagram visible underneath.
            graphics.setAlpha(100);
            String stringToDisplay = getText();
            // When the number does not fit, Label shortens its substring text; a single dot is
            // drawn instead in that case.
            if (getSubStringText().compareTo(stringToDisplay) != 0)
            {
                stringToDisplay = "."; //$NON-NLS-1$
            }
            Draw2DHelper.drawText(graphics, stringToDisplay, bounds, Enums.HorizontalAlignment.CENTER, Enums.VerticalAlignment.CENTER);
            // Only selected guides are opaque, so only they get the light gray fill.
            if (this.isOpaque())
            {
                graphics.fillRectangle(bounds);
            }
        }

        protected void setIndex(int index)
        {
            this.index = index;
        }

        public int getIndex()
        {
            return index;
        }

        public boolean isSelected()
        {
            return selected;
        }

        public void setSelected(boolean selected)
        {
            this.selected = selected;
            // Selection is shown only through opacity.
            setOpaque(selected);
        }
    }

    @Override
    public void printPagesChanged(List<Integer> newPages)
    {
        // A null list is ignored and leaves the selection unchanged.
        if (newPages == null)
        {
            return;
        }
        // The equality check also covers the case where newPages is pagesToPrint itself.
        if (!pagesToPrint.equals(newPages))
        {
            pagesToPrint.clear();
            pagesToPrint.addAll(newPages);
        }
        for (int i = 1; i <= printGuides.size(); i++)
        {
            // Page number i belongs to the guide at list position i - 1.
            selectPage(i - 1, pagesToPrint.contains(i));
        }
    }

    @Override
    public void printRatioChanged(int newPrintRatio)
    {
        // Converts a percentage to a fraction: 150 becomes 1.5.
        printRatio = newPrintRatio / 100d;
        // Relies on printRegion, nRows, nColumns and printGuides as left by showPrintGrid.
        Rectangle scaledRegion = printRegion.getCopy().scale(printRatio);
        int currentPage = 0;
        for (int row = 0; row < nRows; row++)
        {
            for (int col = 0; col < nColumns; col++)
            {
                // Same one-pixel overlap between neighbouring guides as in showPrintGrid.
                Rectangle newBounds = scaledRegion.getCopy().translate(col * (scaledRegion.width - 1), row * (scaledRegion.height - 1));
                PagePreviewRectangleFigure fig = printGuides.get(currentPage);
                fig.setBounds(newBounds);
                fig.scale(printRatio);
                currentPage++;
            }
        }
        // When the new ratio needs a different number of columns or rows, the whole grid is
        // rebuilt instead of only resized.
        Dimension dim = getLayoutPages();
        if ((dim.width != nColumns) || (dim.height != nRows))
        {
            updateGrid();
        }
        // The selection is recomputed because pages now cover different parts of the diagram.
        selectPagesFromInvolvedElements();
    }

    @Override
    public void paperOrientationChanged(boolean isPortrait)
    {
        setOrientation(isPortrait);
    }

    protected void updateGrid()
    {
        if (showPrintingGrid)
        {
            // Rebuilding clears the selection, and showPrintGrid then derives it again from the
            // involved elements, so manual choices are replaced.
            hidePrintGrid();
            showPrintGrid();
        }
    }

    public void setOrientation(boolean b)
    {
        DataFoundationPrintOperation op = getPrintOperation();
        // Acts only when an operation exists and the orientation really changes; the rebuild is
        // needed because getPrintRegion swaps width and height.
        if ((op != null) && (b != portraitOrientation))
        {
            portraitOrientation = b;
            updateGrid();
        }

    }

    public void figureMoved(IFigure f)
    {
        if (showPrintingGrid)
        {
            // Flushes pending layout so getDimensions reflects the moved figure.
            f.getUpdateManager().performUpdate();
            Dimension newWorkingArea = viewer.getDimensions();
            if (!newWorkingArea.equals(workingArea))
            {
                // The grid is rebuilt only when the diagram's size changed.
                updateGrid();
            }
            // Moved figures may now lie on other pages, so the selection is derived again.
            selectPagesFromInvolvedElements();
        }
    }
}
