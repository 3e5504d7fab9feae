package com.torvevia.bimodeler.bigf.figures;

import com.torvevia.bimodeler.bigf.figures.interfaces.IConnectable;

import java.util.List;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.Polyline;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * Implement an AutoJoin feedback link between columns.
 * Only the first and last points given to the setter are kept;
 * the intermediate points of the autojoin line are computed.
 * 
 * 
 */
public class AutoJoinFigure extends JoinFigure {

  /** Points of the autojoin line. Computed and updated by the setter. */
  private Polyline  autojoinPoints;

  /**
   * Creates a new <code>AutoJoinFigure</code>.
   * <p>
   * <u><b>Note:</b></u>
   * <ul>
   * <li>left and right column figures should belongs to the same element.</li>
   * </ul>
   * 
   * @param leftColumns  Source column figures.
   * @param rightColumns Target column figures.
   */
  public AutoJoinFigure(final List<ColumnFigure> leftColumns, final List<ColumnFigure> rightColumns) {
    super(leftColumns, rightColumns);
  }
  
  //######################
  //# METHODS (OVERRIDES)
  //######################
  /*
   * (non-Javadoc)
   * @see com.torvevia.bimodeler.bigf.figures.JoinFigure#paintFigure(org.eclipse.draw2d.Graphics)
   */
  @Override
  public void paintFigure(final Graphics g) {
    super.paintFigure(g);
  }
  
  /**
   * Returns figure's orientation, based on the source and target anchors.
   * It is also the autojoin orientation.
   * @return the common orientation of both anchors (LEFT if both are undefined),
   * otherwise the defined one, source first.
   */
  public IConnectable.ConnectorOrientation getOrientation() {
    final IConnectable.ConnectorOrientation source = getSourceAnchor().getOrientation();
    final IConnectable.ConnectorOrientation target = getTargetAnchor().getOrientation();
    
    if(source == target) {
      return(source != IConnectable.ConnectorOrientation.UNDEFINED ? source : IConnectable.ConnectorOrientation.LEFT);
    } else {
      if(source != IConnectable.ConnectorOrientation.UNDEFINED) {
        return(source);
      } else if (target != IConnectable.ConnectorOrientation.UNDEFINED) {
        return(target);
      } else {
        //autojoin can't by typed undefined the only correct value is left or right.   
        return(IConnectable.ConnectorOrientation.UNDEFINED); 
      }
    }
  }

  /*
   * (non-Javadoc)
   * @see com.torvevia.bimodeler.bigf.figures.JoinFigure#containsPoint(int, int)
   */
  @Override
  public boolean containsPoint(final int x, final int y) {
    // Until setPoints has been given a non-empty list, the figure reports no hit.
    return (autojoinPoints != null) ? autojoinPoints.containsPoint(x, y) : false;
  }
  
  /*
   * (non-Javadoc)
   * @see org.eclipse.draw2d.Polyline#getPoints()
   */
  @Override
  public PointList getPoints() {
    return (autojoinPoints != null) ? autojoinPoints.getPoints() : super.getPoints();
  }

  /*
   * (non-Javadoc)
   * @see org.eclipse.draw2d.Polyline#setPoints(org.eclipse.draw2d.geometry.PointList)
   */
  @Override
  public void setPoints(final PointList points) {
    // Mutates the caller's list: everything but the first and last point is removed.
    while(points.size() > 2) {
      points.removePoint(1);
    }
    
    super.setPoints(points);      
    final Rectangle bounds = getPoints().getBounds();
    // Bounds grow 20 pixels on the orientation side so the 19-pixel detour drawn by computePoints
    // stays inside them.
    switch (getOrientation()) {
      case LEFT:
        bounds.x -= 20;
        bounds.width += 20;
        setBounds(bounds);
        break;
        
      case RIGHT:
        bounds.width += 20;
        setBounds(bounds);
        break;
        
      case UNDEFINED:
        // An UNDEFINED orientation aborts the update with a RuntimeException before the line is
        // rebuilt.
        throw new RuntimeException("Autojoin: incoherent orientation");
        
      default:
        // do nothing
        break;
    }
    
    if (points.size() > 0) {
      if (autojoinPoints == null) {
        autojoinPoints = new Polyline();
      }
      autojoinPoints.setPoints(computePoints());
      // The superclass then holds the full detour line, not just the two end points.
      super.setPoints(autojoinPoints.getPoints()); //keep the superclass points in sync with the autojoin line
    }
  }

  /**
   * Computes points to generate autojoin feedback polyline
   * @return Computed points.
   */
  private PointList computePoints() {
    // Example with LEFT orientation, start (100,50) and end (100,10): the result is (100,10),
    // (81,10), (81,50), (100,50).
    final PointList points = new PointList();
    // compute reference points
    final Point start = getStart();
    final Point end = getEnd();

    // compute main points
    final Point up = (start.y < end.y) ? start : end;
    // When both y values are equal, end is taken as the upper point.
    final Point down = (up == start) ? end : start;

    // autojoin line
    points.addPoint(up);
    // add intermediate points to draw it out of selection border
    // (better looks)
    switch (getOrientation()) {

      case LEFT:
        points.addPoint(up.getTranslated(-19, 0));
        points.addPoint(down.getTranslated(-19, 0));
        break;

      case RIGHT:
        points.addPoint(up.getTranslated(19, 0));
        points.addPoint(down.getTranslated(19, 0));
        break;

      // Any other orientation gives a straight two-point line from up to down.
      default:
        break;
    }

    points.addPoint(down);
    
    return points;
  }
}
