/*
 * Builds the draw2d decorations painted at the two ends of a join connection. getSourceDecorators
 * and getTargetDecorators read the join's cardinality and outer type and return a
 * DecorationDescriptor that pairs an optional cardinality mark (diamond, offset diamond or
 * question mark) with an optional circle for an outer join. The source end honours OuterLeft, the
 * target end OuterRight, and both honour OuterFull. Every decoration extends
 * CardinalityDecoration, which keeps an opacity changed through dim and highlight and applies it,
 * with antialiasing, while painting when the parent's shared drawing context allows.
 * UnknownDecorator instead takes its alpha from the parent's highlight state. Selected decorations
 * are thicker, green and larger, and they re-stack the join figure within its parent.
 */
package com.torvevia.bimodeler.bigf.figures.utilitary;

import com.torvevia.bimodeler.bigf.figures.JoinFigure;
import com.torvevia.bimodeler.bigf.figures.interfaces.IHighlightable;
import com.torvevia.bimodeler.bigf.helpers.SharedContext;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.ConnectionEndpointLocator;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.PolygonDecoration;
import org.eclipse.draw2d.RotatableDecoration;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.swt.SWT;

public interface IDecorable {

	static class JoinDecorators {
		
		/**
		 * Pairs the cardinality mark and the outer-join circle chosen for one end; either may be
		 * null, and the pair cannot change once built.
		 */
		public static class DecorationDescriptor {
			private ICardinalityDecorator cardinalityDecorator = null;
			private IOuterDecorator outerDecorator = null;
			
			public DecorationDescriptor(ICardinalityDecorator cardinalityDecorator, IOuterDecorator outerDecorator) {
				this.cardinalityDecorator = cardinalityDecorator;
				this.outerDecorator = outerDecorator;
			}
			
			/**
			 * Returns the mark as a RotatableDecoration, or null when none was chosen; every
			 * decorator built by the factory methods below extends PolygonDecoration, so it passes
			 * the instanceof test.
			 */
			public RotatableDecoration getCardinalityDecorator() {
				return (cardinalityDecorator instanceof RotatableDecoration)? ((RotatableDecoration)cardinalityDecorator) : null;
			}
			
			public RotatableDecoration getOuterDecorator() {
				return (outerDecorator instanceof RotatableDecoration)? ((RotatableDecoration)outerDecorator) : null;
			}
		};
		
		/**
		 * Shared pair with both parts null, returned for any cardinality the factory switches
		 * don't handle; both getters return null on it.
		 */
		public static final DecorationDescriptor NODECORATION = new DecorationDescriptor(null, null);
		
		/**
		 * Empty marker implemented by all four decoration classes; it declares no methods.
		 */
		public interface ITooltipProvider {
		}
		
		/**
		 * An icon giving the cardinality of a Join at one (source or target) end
		 * 
		 * @precondition arg.getCardinality() == CUnknown
		 */
		public static class UnknownDecorator extends CardinalityDecoration implements ITooltipProvider, ICardinalityDecorator {
			private Connection connection;
			private boolean end;
			private ConnectionEndpointLocator locator;
			private Label label;
			private boolean isSelected;

			/**
			 * The 2 by 2 square template scaled by 5 only sizes a 10 by 10 box for the bounds; no
			 * polygon is painted from it, because paintFigure draws just text and never calls the
			 * polygon paint.
			 */
			public UnknownDecorator(Connection c, boolean end, boolean isSelected) {
				this.connection = c;
				this.end = end;
				this.isSelected = isSelected;

				PointList pList = new PointList();
				pList.addPoint(0, 2);
				pList.addPoint(-2, 2);
				pList.addPoint(-2, 0);
				pList.addPoint(0, 0);
				setOpaque(false);

				setTemplate(pList);
				setScale(5, 5);
			}

			@Override
			public void setRotation(double angle) {
				// Snaps the rotation to 0 or PI so the box only flips to the other side of the end
				// point: 0.3 rad gives 0, while 2.0 rad or -2.0 rad give PI, and exactly PI/2 also
				// gives PI.
				if (Math.abs(angle) < Math.PI / 2)
					super.setRotation(0);
				else
					super.setRotation(Math.PI);
			}

			@Override
			public void paintFigure(Graphics graphics) {
				// real alpha value depends on the parent connection figure's highlighting status
				if (getParent() instanceof IHighlightable) {
					IHighlightable parentAlphaSensitive = (IHighlightable) getParent();

					// With a parent that is not IHighlightable, the alpha is left as earlier
					// painting set it.
					if (parentAlphaSensitive.isHighlighted())
						graphics.setAlpha(HIGHLIGHTED_VALUE);
					else
						graphics.setAlpha(DIMMED_VALUE);
				}

				graphics.drawText("?", getBounds().getTopLeft().getTranslated(2, 0));
			}
		};

		/**
		 * Circle marking an outer join at one end; it reuses the diamond template only to size its
		 * bounds, so at scale 3 the template spans 6 px along the line and 6 across, and
		 * paintFigure fills an oval in those bounds.
		 */
		public static class OuterDecoration extends CardinalityDecoration implements ITooltipProvider, IOuterDecorator {
			public OuterDecoration(JoinFigure root, boolean isSelected) {
				PointList pList = new PointList();
				pList.addPoint(0, 0);
				pList.addPoint(-1, 1);
				pList.addPoint(-2, 0);
				pList.addPoint(-1, -1);
				setTemplate(pList);
				
				if (isSelected) {
					setLineWidth(2);
					setBackgroundColor(ColorConstants.green);
					// Removing and re-adding the join appends it as the parent's last child, so
					// draw2d paints it after its siblings and the selected join stays on top; root
					// must already have a parent, or getParent returns null and remove fails.
					IFigure parent = root.getParent();
					parent.remove(root);
					parent.add(root);
					setScale(3.2, 3.2);
					
				}
				else {
					setBackgroundColor(ColorConstants.white);
					setScale(3, 3);
				}
			}
			
			@Override
			public void paintFigure(Graphics graphics) {
				// Repeats the base class's alpha and antialias handling around the oval, because
				// this override does not call super.paintFigure.
				SharedContext sharedContext = null;
				if (getParent() instanceof SharedContext.ISharedContextSupport) {
					sharedContext = ((SharedContext.ISharedContextSupport) getParent()).getSharedContext();
				}
				
				if (sharedContext != null && sharedContext.getDrawingContext().supportsAlpha()) {
					graphics.setAlpha(opacity);
				}
				
				// antialiasing
				if (sharedContext != null && sharedContext.getDrawingContext().supportsPaintAntialiasing()) {
					graphics.setAntialias(SWT.ON);
				}

				graphics.fillOval(getBounds());
				// The outline rectangle is one pixel smaller so its right and bottom edges land
				// inside the bounds.
				graphics.drawOval(getBounds().getResized(-1,-1));

				// undo any pre-operation modifications
				if (sharedContext != null && sharedContext.getDrawingContext().supportsPaintAntialiasing()) {
					graphics.setAntialias(SWT.OFF);
				}
				if (sharedContext != null && sharedContext.getDrawingContext().supportsAlpha()) {
					graphics.setAlpha(255);
				}
			}
		};

		public static class LosangeDecoration extends CardinalityDecoration implements ITooltipProvider, ICardinalityDecorator {
			
			/**
			 * Diamond on the N side of a join: the 2 by 2 template becomes 13 by 5 px unselected,
			 * or 16 by 8 px with a 2 px outline and green fill when selected.
			 */
			public LosangeDecoration(JoinFigure root, boolean isSelected) {
				PointList pList = new PointList();
				pList.addPoint(0, 0);
				pList.addPoint(-1, 1);
				pList.addPoint(-2, 0);
				pList.addPoint(-1, -1);
				setTemplate(pList);
				
				if (isSelected) {
					setLineWidth(2);
					setBackgroundColor(ColorConstants.green);
					IFigure parent = root.getParent();
					parent.remove(root);
					parent.add(root);
					setScale(8, 4);
				}
				else {
					setBackgroundColor(ColorConstants.lightGray);
					setScale(6.5, 2.5);
				}
			}
		};

		public static class OuterLosangeDecoration extends CardinalityDecoration implements ITooltipProvider, ICardinalityDecorator {
			
			/**
			 * Same diamond shifted one template unit back from the end point: at scale 6.5 it
			 * covers 6.5 to 19.5 px behind the end, clear of the roughly 6 px outer circle when
			 * both sit at the same end.
			 */
			public OuterLosangeDecoration(JoinFigure root, boolean isSelected) {
				PointList pList = new PointList();
				pList.addPoint(-1, 0);
				pList.addPoint(-2, 1);
				pList.addPoint(-3, 0);
				pList.addPoint(-2, -1);
				setTemplate(pList);
				
				if (isSelected) {
					setLineWidth(2);
					setBackgroundColor(ColorConstants.green);
					IFigure parent = root.getParent();
					parent.remove(root);
					parent.add(root);
					setScale(8, 4);
					
				}
				else {
					setBackgroundColor(ColorConstants.lightGray);
					setScale(6.5, 2.5);
				}
			}
		};
		
		/**
		 * Base for the join end decorations. opacity holds the dim level, and only HIGHLIGHTED_VALUE
		 * counts as highlighted.
		 */
		public static class CardinalityDecoration extends PolygonDecoration implements IHighlightable {
			protected int opacity = HIGHLIGHTED_VALUE;
			
			/**
			 * Alpha and antialiasing are switched only when the parent supplies a shared context
			 * whose drawing context allows them, and afterwards they are set back to 255 and OFF
			 * so later figures on the same Graphics are unaffected.
			 */
			public void paintFigure(Graphics graphics) {
				SharedContext sharedContext = null;
				if (getParent() instanceof SharedContext.ISharedContextSupport) {
					sharedContext = ((SharedContext.ISharedContextSupport) getParent()).getSharedContext();
				}
				
				if (sharedContext != null && sharedContext.getDrawingContext().supportsAlpha()) {
					graphics.setAlpha(opacity);
				}
				
				// antialiasing
				if (sharedContext != null && sharedContext.getDrawingContext().supportsPaintAntialiasing()) {
					graphics.setAntialias(SWT.ON);
				}

				super.paintFigure(graphics);

				// undo any pre-operation modifications
				if (sharedContext != null && sharedContext.getDrawingContext().supportsPaintAntialiasing()) {
					graphics.setAntialias(SWT.OFF);
				}
				if (sharedContext != null && sharedContext.getDrawingContext().supportsAlpha()) {
					graphics.setAlpha(255);
				}
			}
			
			@Override
			public void dim(int alpha) {
				// Setting the current value again returns before repaint, so repeated dim calls
				// with the same alpha cost nothing.
				if (opacity == alpha)
					return;
				
				opacity = alpha;
				repaint();
			}

			@Override
			public void highlight() {
				if (opacity == HIGHLIGHTED_VALUE)
					return;

				opacity = HIGHLIGHTED_VALUE;
				repaint();
			}

			@Override
			public void reset() {
				// same as highlight
				highlight();
			}

			@Override
			public boolean isHighlighted() {
				// A call to dim with HIGHLIGHTED_VALUE also leaves this returning true.
				if (opacity == HIGHLIGHTED_VALUE)
					return true;

				return false;
			}
		};
		
		public interface ICardinalityDecorator extends IHighlightable {};

		public interface IOuterDecorator extends IHighlightable {};

		/**
		 * The N side gets the diamond, so CN_1 and CN_N draw one at the source while C1_N does
		 * not; C1_1 gets at most the circle, and CUnknown always gets the question mark. Example:
		 * CN_1 with OuterFull gives OuterLosangeDecoration plus OuterDecoration, while C1_N with
		 * no outer type gives both parts null.
		 */
		public static DecorationDescriptor getSourceDecorators(JoinFigure root, boolean isSelected) {
			ICardinalityDecorator cardinalityDecorator = null;
			IOuterDecorator outerDecorator = null;
			
			boolean hasOuterHeadDecoration = root.getOuterType() == JoinFigure.OuterType.OuterFull
					|| root.getOuterType() == JoinFigure.OuterType.OuterLeft;
			
			// While this flag is true, the N side gets the diamond and the 1 side none; the false
			// branches of the ternaries would place it the other way round.
			boolean displayLosangeOnNSide = true;
			
			switch (root.getCardinality()) {
			case CUnknown:
				return new DecorationDescriptor(	new UnknownDecorator(root, false, isSelected),
						hasOuterHeadDecoration ? new OuterDecoration(root, isSelected) : null);

			case C1_1:
				return new DecorationDescriptor(null, hasOuterHeadDecoration ? new OuterDecoration(root, isSelected) : null);

			case C1_N:
				if (hasOuterHeadDecoration) {
					cardinalityDecorator = displayLosangeOnNSide ? null : new OuterLosangeDecoration(root, isSelected);
					outerDecorator = new OuterDecoration(root, isSelected);
				} else {
					cardinalityDecorator = displayLosangeOnNSide ? null : new LosangeDecoration(root, isSelected);
					outerDecorator = null;
				}
				return new DecorationDescriptor(cardinalityDecorator, outerDecorator);


			case CN_1:
				if (hasOuterHeadDecoration) {
					cardinalityDecorator = displayLosangeOnNSide ? new OuterLosangeDecoration(root, isSelected) : null;
					outerDecorator = new OuterDecoration(root, isSelected);
				} else {
					cardinalityDecorator = displayLosangeOnNSide ? new LosangeDecoration(root, isSelected) : null;
					outerDecorator = null;
				}
				return new DecorationDescriptor(cardinalityDecorator, outerDecorator);

			case CN_N:
				if (hasOuterHeadDecoration) {
					cardinalityDecorator = new OuterLosangeDecoration(root, isSelected);
					outerDecorator = new OuterDecoration(root, isSelected);
				} else {
					cardinalityDecorator = new LosangeDecoration(root, isSelected);
					outerDecorator = null;
				}
				return new DecorationDescriptor(cardinalityDecorator, outerDecorator);

			default:
				return NODECORATION;
			}
		}

		/**
		 * Mirror of getSourceDecorators for the target end: here C1_N and CN_N get the diamond and
		 * CN_1 does not, and the circle appears for OuterFull or OuterRight. Example: C1_N with
		 * OuterRight gives OuterLosangeDecoration and OuterDecoration.
		 */
		public static DecorationDescriptor getTargetDecorators(JoinFigure root, boolean isSelected) {
			ICardinalityDecorator cardinalityDecorator = null;
			IOuterDecorator outerDecorator = null;
			
			boolean hasOuterHeadDecoration = root.getOuterType() == JoinFigure.OuterType.OuterFull
					|| root.getOuterType() == JoinFigure.OuterType.OuterRight;

			boolean displayLosangeOnNSide = true;
			
			switch (root.getCardinality()) {
			case CUnknown:
				return new DecorationDescriptor(	new UnknownDecorator(root, true, isSelected),
						hasOuterHeadDecoration ? new OuterDecoration(root, isSelected) : null);

			case C1_1:
				return new DecorationDescriptor(null, hasOuterHeadDecoration ? new OuterDecoration(root, isSelected) : null);
				
			case C1_N:
				if (hasOuterHeadDecoration) {
					cardinalityDecorator = displayLosangeOnNSide ? new OuterLosangeDecoration(root, isSelected) : null;
					outerDecorator = new OuterDecoration(root, isSelected);
				} else {
					cardinalityDecorator = displayLosangeOnNSide ? new LosangeDecoration(root, isSelected) : null;
					outerDecorator = null;
				}
				return new DecorationDescriptor(cardinalityDecorator, outerDecorator);
				
			case CN_1:
				if (hasOuterHeadDecoration) {
					cardinalityDecorator = displayLosangeOnNSide ? null : new OuterLosangeDecoration(root, isSelected);
					outerDecorator = new OuterDecoration(root, isSelected);
				} else {
					cardinalityDecorator = displayLosangeOnNSide ? null : new LosangeDecoration(root, isSelected);
					outerDecorator = null;
				}
				return new DecorationDescriptor(cardinalityDecorator, outerDecorator);

			case CN_N:
				if (hasOuterHeadDecoration) {
					cardinalityDecorator = new OuterLosangeDecoration(root, isSelected);
					outerDecorator = new OuterDecoration(root, isSelected);
				} else {
					cardinalityDecorator = new LosangeDecoration(root, isSelected);
					outerDecorator = null;
				}
				return new DecorationDescriptor(cardinalityDecorator, outerDecorator);

			default:
				return NODECORATION;
			}
		}

	}

}
