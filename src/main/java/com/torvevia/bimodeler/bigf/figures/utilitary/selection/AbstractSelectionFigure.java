/*
 * Draws an orange polyline decoration around a source figure, adds it to the root figure when a
 * source is given, and keeps it in place by recomputing its points whenever the source or an
 * ancestor moves. Mouse movement over the border classifies the pointer into one of four edges and
 * picks a resize or forbidden cursor. That edge later decides whether a drag yields a feedback
 * rectangle and how a drag delta reshapes bounds. Subclasses supply computeLayout and may narrow
 * resizing through acceptResize and the per-edge supports methods, while dispose unhooks listeners
 * and removes the figure on a later UI event-loop turn.
 */
package com.torvevia.bimodeler.bigf.figures.utilitary.selection;

import com.torvevia.bimodeler.bigf.figures.helpers.FiguresHelper;
import com.torvevia.bimodeler.bigf.figures.interfaces.IDragFeedback;
import com.torvevia.bimodeler.bigf.figures.interfaces.IDraggable;

import org.eclipse.draw2d.AncestorListener;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Cursors;
import org.eclipse.draw2d.FigureListener;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.Polyline;
import org.eclipse.draw2d.RectangleFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

/**
 * Abstract class for various graphical representations of selection. 
 **/
public abstract class AbstractSelectionFigure extends Polyline implements IDraggable {

	/**
	 * Edge under the pointer, written by updateCursor and read by createDraggedFigure and
	 * getResizedBounds.
	 */
	public enum Direction { NORTH , WEST , EAST , SOUTH , UNKNOWN};

	public static final Color SELECTION_COLOR = ColorConstants.orange;
	
	/**
	 * Starts as UNKNOWN, so createDraggedFigure returns null until the pointer has been classified
	 * onto an edge.
	 */
	protected Direction direction = Direction.UNKNOWN;
	/**
	 * Hit-test copy of this polyline's points; containsPoint widens it to 4 pixels so the drawn
	 * line is easier to hit.
	 */
	private Polyline outline;
	protected final int opacity = 0xFF;
	protected IFigure source = null;
	
	/**
	 * Registered on the source only, so the argument passed to computeLayout is the source itself.
	 */
	private FigureListener figureListener = new FigureListener(){
		public void figureMoved(IFigure source) {
			computeLayout(source);
		}};
	
	private AncestorListener ancestorListener = new AncestorListener(){
		public void ancestorAdded(IFigure ancestor) {
		}
		public void ancestorMoved(IFigure ancestor) {
			computeLayout(source);
		}
		public void ancestorRemoved(IFigure ancestor) {
			// Disposes only once the source itself has lost its parent, i.e. it left the figure
			// tree.
			if (source != null && source.getParent() == null) dispose();
		}};
		
	protected abstract void computeLayout(IFigure source);	
	private RectangleFigure dummyBoundsFigure;

	/**
	 * Creates a new selection around the source figure
	 * @param source the figure for which to create the decoration
	 */
	public AbstractSelectionFigure(IFigure source){
		// Stored before computeLayout runs, because layouts such as SelectionFigure's read the
		// bounds through getSource().
		this.source = source;
		// Must exist before setLineWidth below, since the override also writes to outline.
		outline = new Polyline();
		setOpaque(false);
		setForegroundColor(getSelectionColor());
		setLineWidth(2);
		if (source != null){
			source.addFigureListener(figureListener);
			source.addAncestorListener(ancestorListener);
			// Points are computed before the figure is added to the root, so it is positioned when
			// first painted.
			computeLayout(source);
			// add the selection figure to the root figure
			FiguresHelper.getRootFigure(source).add(this);
			blink();
		}
	}

	public IFigure getSource() {
		return source;
	}

	public Direction getDirection() {
		return direction;
	}

	public void setLineWidth(int w) {
		super.setLineWidth(w);
		outline.setLineWidth(w);
	}
	
	private Runnable blinkRunnable = new Runnable(){
		public void run(){
		}};

	private void blink(){
		// Display.getCurrent() is null off the UI thread, so a non-null source requires
		// construction on the UI thread.
		Display.getCurrent().timerExec(200, blinkRunnable);
	}

	private Color getSelectionColor() {
		return SELECTION_COLOR;
	}

	protected boolean isMouseEventTarget() {
		return true;
	}
	
	/**
	 * Tests against the line itself, not the bounds, so clicks inside the rectangle's interior do
	 * not hit the selection.
	 */
	public boolean containsPoint(int x, int y) {
		outline.setPoints(getPoints());
		outline.setLineWidth(4);
		return outline.containsPoint(x, y);
	}

	public void handleMouseMoved(MouseEvent event) {
		super.handleMouseMoved(event);
		updateCursor(new Point(event.x, event.y));
	}

	public void handleMouseEntered(MouseEvent event) {
		super.handleMouseEntered(event);
		updateCursor(new Point(event.x, event.y));
	}

	public void handleMouseExited(MouseEvent event) {
		super.handleMouseExited(event);
		updateCursor(new Point(event.x, event.y));
	}
	
	private void updateCursor(Point where){
		// While the root is dragging, direction is left untouched so the drag keeps the edge it
		// started on.
		if (dummyBoundsFigure != null || FiguresHelper.getRootFigure(this).isDragging())
			return;
		Rectangle bounds = getBounds();
		Polyline outline = new Polyline();
		// The band around each edge is twice the drawn width, e.g. 4 pixels for the default width
		// of 2.
		outline.setLineWidth(2 * getLineWidth());

		// Edges are tested north, east, south, west in that order, so at a shared corner the first
		// wins: the top-right corner yields NORTH.
		outline.addPoint(bounds.getTopLeft());
		outline.addPoint(bounds.getTopRight());
		if (outline.containsPoint(where))
			direction = Direction.NORTH;
		else{
			outline.setPoint(bounds.getTopRight(), 0);
			outline.setPoint(bounds.getBottomRight(), 1);
			if (outline.containsPoint(where))
				direction = Direction.EAST;
			else{
				outline.setPoint(bounds.getBottomRight(), 0);
				outline.setPoint(bounds.getBottomLeft(), 1);
				if (outline.containsPoint(where))
					direction = Direction.SOUTH;
				else{
					outline.setPoint(bounds.getBottomLeft(), 0);
					outline.setPoint(bounds.getTopLeft(), 1);
					if (outline.containsPoint(where))
						direction = Direction.WEST;

					else 
						direction = Direction.UNKNOWN;
				}
			}
		}
		// dispatch the cursor update
		if (acceptResize() == false){
			// With resizing refused, any edge shows the forbidden cursor and the interior the
			// plain arrow.
			if (direction != Direction.UNKNOWN)
				setCursor(Cursors.NO);
			else
				setCursor(Cursors.ARROW);
			return;
		}

		if (dummyBoundsFigure != null)
			return;
		
		// North and south edges map to SIZENS, east and west to SIZEWE, or NO when that edge is
		// not supported.
		switch(direction){
		case NORTH : setCursor(supportsNorthResize() ? Cursors.SIZENS : Cursors.NO); break;
		case WEST : setCursor(supportsWestResize() ? Cursors.SIZEWE : Cursors.NO); break;
		case EAST : setCursor(supportsEastResize() ? Cursors.SIZEWE : Cursors.NO); break;
		case SOUTH : setCursor(supportsSouthResize() ? Cursors.SIZENS : Cursors.NO); break;
		default : setCursor(Cursors.ARROW); break;
		}
	}

	/**
	 * Indicates whether resizing is allowed or not
	 * @return true if the resize request is acceptable 
	 * according to the context of usage. For instance, it 
	 * could be a function of the current selection state 
	 * or the kind of fdom node target of the resize action.  
	 */	
	public boolean acceptResize(){
		return true;
	}

	public void dispose() {
		// Deferred so the figure tree is not changed from inside the listener callback that
		// triggered disposal.
		Display.getCurrent().asyncExec(new Runnable(){
			public void run(){
				if (source != null){
					source.removeFigureListener(figureListener);
					source.removeAncestorListener(ancestorListener);
					// Removed through the root figure, which forgets the selection of the source.
					if (getParent() != null)	FiguresHelper.getRootFigure(AbstractSelectionFigure.this).remove(AbstractSelectionFigure.this);
					// Clearing source makes any later queued run do nothing.
					source = null;
				}
			}});
	}

	public void paintFigure(Graphics graphics) {
		// opacity is 0xFF, so the selection is drawn fully opaque.
		graphics.setAlpha(opacity);
		super.paintFigure(graphics);
	}

	public IDragFeedback createDraggedFigure(Point where) {
		switch(direction){
		case NORTH : if (supportsNorthResize() == false) return null; break;
		case WEST : if (supportsWestResize() == false) return null; break;
		case EAST : if (supportsEastResize() == false) return null; break;
		case SOUTH : if (supportsSouthResize() == false) return null; break;
		default : return null;
		}
		
		// Feedback starts at the source's client area grown by one pixel on every side.
		return new RectangleFigureEx(getSource().getClientArea().getExpanded(1, 1), direction);
	}

	public static class RectangleFigureEx extends RectangleFigure implements IDragFeedback.IMoveDragFeedback{
		private Rectangle initialBounds;
		private Direction direction;

		public RectangleFigureEx(Rectangle r, Direction direction) { 
			this.direction = direction;
			initialBounds = r;
			this.setBounds(initialBounds);
			setLocation(initialBounds.getTopLeft());
		}
		/**
		 * Only the edge fixed at creation is moved; a copy of the current bounds is reshaped and
		 * set back.
		 */
		public void update(IFigure target, Point location, Dimension deltaMove) {
			if (isAllowedDirection(direction))
				setBounds(recomputeBounds(direction, bounds.getCopy(), deltaMove));
		}
		
		public void paintFigure(Graphics graphics) {
			// Fills translucently, then restores full alpha so later painting with the same
			// Graphics is not faded.
			graphics.setAlpha(50);
			graphics.setBackgroundColor(ColorConstants.lightBlue);
			super.paintFigure(graphics);
			graphics.setAlpha(0xFF);
		}
	
		public boolean allowsDrop() {
			return true;
		}

		protected boolean isAllowedDirection(Direction direction){
			return true;
		}
	}
	
	protected boolean supportsEastResize() {
		return true;
	}

	protected boolean supportsWestResize() {
		return true;
	}
	

	protected boolean supportsSouthResize() {
		return true;
	}
	

	protected boolean supportsNorthResize() {
		return true;
	}
	
	/**
	 * Mutates and returns newBounds; NORTH and WEST move the top or left edge while keeping the
	 * opposite edge fixed. Example: NORTH on (0,10,100,50) with delta height -5 gives y 5, height
	 * 55. UNKNOWN leaves it unchanged.
	 */
	protected static Rectangle recomputeBounds(Direction direction, Rectangle newBounds, Dimension deltaMove){
		switch(direction){
		case NORTH : newBounds.height -= deltaMove.height; newBounds.translate(0, deltaMove.height); break;
		case WEST : newBounds.width -= deltaMove.width; newBounds.translate(deltaMove.width, 0); break;
		case EAST : newBounds.width += deltaMove.width; break;
		case SOUTH : newBounds.height += deltaMove.height; break;
		}
		return newBounds;
	}

	public Rectangle getResizedBounds(Dimension deltaMove) {
		// Starts from a copy of the source's bounds, so the source itself is not altered.
		return recomputeBounds(direction, this.getSource().getBounds().getCopy(), deltaMove);
	}

}
