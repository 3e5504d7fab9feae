package com.torvevia.bimodeler.bigf.figures.helpers;

import com.torvevia.bimodeler.bigf.figures.utilitary.TooltipFigure;

import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.PopUpHelper;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

/**
 * Pop-up tooltip that closes itself after a delay. It reuses one Label and one CustomTooltip
 * across calls.
 */
public class TooltipHelper extends PopUpHelper {
	/** Timer to track the tooltip delay */
	private Timer timer = null;

	/** Delay after which the tooltip will be closed, in milliseconds */
	private long delay = TooltipHelper.FOREVER_DELAY;
	private Control control = null;

	private Label defaultTooltip = null;
	private CustomTooltip customTooltip = null;
	/**
	 * 10,000,000 ms is about 2.8 hours.
	 */
	public static final long FOREVER_DELAY = 10000000;
	
	public void setControl(Control control ) {
		this.control = control;
	}

	/**
	 * Constant to be given to showToolTip to use
	 * the current delay configured (ie <code>getDelay</code>)
	 */
	public static final long DONT_CHANGE_DELAY = -1;
	
	/** Extra width added to the tooltip shell, in pixels */
	private static final int TOOLTIP_WIDTH_EASE = 4;
	/** Extra height added to the tooltip shell, in pixels */
	private static final int TOOLTIP_HEIGHT_EASE = 4;
	/**
	 * Places the tip 26 pixels below the given point.
	 */
	public static final Point TOOLTIP_OFFSET = new Point(0, 26);
	private IFigure tooltipToUse; 

	public void showToolTip(String text, long delay,org.eclipse.draw2d.geometry.Point where) {
		this.showToolTip(text, delay, (IFigure)null,where);
	}
	public void showToolTip(String customFigureText, long delay,String labelText, org.eclipse.draw2d.geometry.Point where) {
		// A null or empty label shows nothing and leaves any current tooltip open.
		if (labelText == null)
			return;

		if (labelText.length() == 0)
			return;
		hideToolTip();

		TooltipFigure fig = new TooltipFigure();

		fig.setText(labelText);
		fig.setBackgroundColor(ColorConstants.tooltipBackground);
		fig.setTransparent(true);
		showToolTip(customFigureText, delay, fig,where);
	}

	/**
	 * Displays a tooltip near the given point, or near the cursor if no point is given
	 * @param text the tooltip caption
	 * @param delay the delay after which the tooltip is closed, or DONT_CHANGE_DELAY
	 * @param customFigure the figure to display under the caption, or null
	 * @param where the absolute location, or null
	 */
	public void showToolTip(String text, long delay, IFigure customFigure, org.eclipse.draw2d.geometry.Point where) {
		// Null or empty text, or no control, returns without hiding a tooltip that is already
		// shown.
		if (text == null){
			return;
		}
		else if (text.length() == 0){
			return;
		}
		else if (getControl() == null){
			return;
		}
		else {
			hideToolTip();

			if (customFigure == null){
				if (defaultTooltip == null)
					defaultTooltip = new Label("");
				defaultTooltip.setText(text);
				tooltipToUse = defaultTooltip;
			}
			else {
				// The cached CustomTooltip is reused. A new caption and content replace the old
				// ones.
				if (customTooltip == null)
					customTooltip = new CustomTooltip(text, customFigure);
				else{
					customTooltip.setCaption(text);
					customTooltip.setContent(customFigure);
				}
				tooltipToUse = customTooltip;
			}

			// The delay applies only to this call. The timer reads it while displayToolTipNear
			// runs, and it is then restored.
			long previousDelay=0;// cherche un meilleur moyen d'initilialiser
			if (delay != DONT_CHANGE_DELAY){
				previousDelay = getDelay();
				setDelay(delay);
			}
			org.eclipse.swt.graphics.Point absolute;
			// Display.getCurrent() is only non-null on the UI thread.
			if(where==null)
			 absolute = Display.getCurrent().getCursorLocation(); 
			else
				absolute = new org.eclipse.swt.graphics.Point (where.x,where.y); 
			displayToolTipNear(tooltipToUse, absolute.x, absolute.y );
			if (delay != DONT_CHANGE_DELAY)
				setDelay(previousDelay);
		}
	}

	/**
	 * Change the contents of the tooltip being displayed
	 * @param newText the new tooltip contents
	 */
	public void updateTooltip(String newText) {
		// Resizes the shell to the new text and keeps its current top-left corner.
		if (tooltipToUse instanceof Label)
			((Label)tooltipToUse).setText(newText);
		else if (tooltipToUse instanceof CustomTooltip)
			((CustomTooltip)tooltipToUse).setCaption(newText);
		// Set the bounds
		Dimension shellSize = getLightweightSystem().getRootFigure().getPreferredSize().getExpanded(getShellTrimSize());
		Rectangle bounds = getShell().getBounds();
		setShellBounds(bounds.x, bounds.y, shellSize.width + TOOLTIP_WIDTH_EASE, shellSize.height + TOOLTIP_HEIGHT_EASE);
	}

	/**
	 * Returns the component that holds this toolTip
	 * @return org.eclipse.swt.widgets.Control
	 */
	private Control getControl() {
		return control;
	}

	/**
	 * Closes the tooltip
	 */
	public void hideToolTip() {
		// The timer is cancelled only while a tip is showing.
		if (isShowing()) {
			timer.cancel();
			hide();
		}
	}

	/**
	 * Hide and free all associated resources
	 */
	public void release() {
		// Also drops the cached figures, so the next show builds new ones.
		dispose();
		defaultTooltip = null;
		customTooltip = null;
	}
	public void dispose() {
		if (isShowing()) {
			timer.cancel();
			hide();
		}
		getShell().dispose();
	}


	public TooltipHelper(Control c) {
		super(c, SWT.ON_TOP | SWT.TOOL);
		getShell().setBackground(ColorConstants.tooltipBackground);
		getShell().setForeground(ColorConstants.tooltipForeground);
		setControl(c);
	}

	/**
	 * Returns the Offset at which to place the tooltip.
	 */
	protected Point getDisplayOffset() {
		return TOOLTIP_OFFSET;
	}


	/**
	 * Computes the location of the top left corner of the tooltip based on bounds and Event position.
	 *
	 * @param tip
	 *            The tooltip figure
	 * @param eventX
	 *            The X position of the mouse
	 * @param eventY
	 *            The Y position of the mouse
	 * @return The on-screen location of the tooltip
	 */
	protected Point computeWindowLocation(IFigure tip, int eventX, int eventY) {
		org.eclipse.swt.graphics.Rectangle clientArea = getControl().getDisplay().getClientArea();
		Point offset = getDisplayOffset();
		Point preferredLocation = new Point(eventX + offset.x, eventY + offset.y);
		Dimension tipSize = getLightweightSystem().getRootFigure().getPreferredSize().getExpanded(getShellTrimSize());
		// If the tooltip is out of bounds relative to the client area, "flip" it
		// over the cursor.
		if (preferredLocation.y + tipSize.height > clientArea.height){
			// Flips above the point. With eventY=700, tip height 100 and client height 768,
			// 726+100>768, so y becomes 600.
			preferredLocation.y = eventY - tipSize.height;
		}
		// Shifts left to the screen edge. With x=1300, width 200 and client width 1366, x becomes
		// 1166.
		if (preferredLocation.x + tipSize.width > clientArea.width)
			preferredLocation.x -= preferredLocation.x + tipSize.width - clientArea.width;
		return preferredLocation;
	}

	/**
	 * Displays the tip near the given position and closes it after the delay.
	 *
	 * @param tip
	 *            The tooltip figure
	 * @param eventX
	 *            The X position
	 * @param eventY
	 *            The Y position
	 */
	protected void displayToolTipNear(
		IFigure tip,
		int eventX,
		int eventY) {
		// Must be set before sizing, because the shell size comes from the root figure's preferred
		// size.
		getLightweightSystem().setContents(tip);
		Point displayPoint = computeWindowLocation(tip,eventX, eventY);
		// Set the bounds
		Dimension shellSize = getLightweightSystem().getRootFigure().getPreferredSize().getExpanded(getShellTrimSize());
		setShellBounds(displayPoint.x, displayPoint.y, shellSize.width + TOOLTIP_WIDTH_EASE, shellSize.height + TOOLTIP_HEIGHT_EASE);    
		show();
		// A daemon timer, so it never keeps the JVM alive. A new one is created for each display.
		timer = new Timer(true);
		timer.schedule(
			new TimerTask() {
				public void run() {
					// The timer runs off the UI thread, so hiding is done through syncExec.
					Display.getDefault().syncExec(new Runnable() {
						public void run() {
							hide();
							timer.cancel();
						}
					});
				}
			},
			delay);
	}

	/**
	 * Hooks the shell's Listeners.
	 */
	protected void hookShellListeners() {
		// Closes the tip as soon as the pointer enters it.
		getShell().addMouseTrackListener(new MouseTrackAdapter() {
			public void mouseEnter(MouseEvent e) {
				hide();
				timer.cancel();
			}
		});
	}
	/**
	 * Returns the delay after which the tooltip will be closed
	 * @return long
	 */
	protected long getDelay() {
		return delay;
	}

	/**
	 * Changes the delay after which the tooltip will be closed
	 * @param newDelay long
	 */
	protected void setDelay(long newDelay) {
		delay = newDelay;
	}
}
