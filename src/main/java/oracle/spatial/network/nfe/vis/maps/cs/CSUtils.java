/*
 * Spherical helpers that take and return degrees. getRadiansFromLatLon and getLatLonFromRadians
 * convert points, with x as longitude and y as latitude, and longitude is wrapped on the way in.
 * The bearing and distance methods convert to radians, apply spherical trigonometry with the
 * shared earthRadius, and convert back. getGreatCircleLength sums getGreatCircleDistance over
 * consecutive points.
 */
package oracle.spatial.network.nfe.vis.maps.cs;

import java.awt.geom.Point2D;

public class CSUtils {

    /**
     * Bearing is in radians and distance in metres.
     */
    public static Point2D getPointAtBearing(Point2D src, double distance, double bearing) {
      Point2D dst = new Point2D.Double();
      getRadiansFromLatLon(src, dst);

      double lon1 = dst.getX();
      double lat1 = dst.getY();

      // Turns metres into an angular distance in radians on the sphere of earthRadius.
      double distance2 = distance / earthRadius;

      // With bearing 0 this reduces to lat1 plus the angular distance, a point due north.
      double lat = Math.asin( Math.sin( lat1 ) * Math.cos( distance2 ) +
        Math.cos( lat1 ) * Math.sin( distance2 ) * Math.cos( bearing ) );

      double a = Math.atan2( Math.sin( bearing ) * Math.sin( distance2 ) * Math.cos( lat1 ),
        Math.cos( distance2 ) - Math.sin( lat1 ) * Math.sin( lat ) );
      // The longitude offset is added without wrapping, so the result can fall outside ±180
      // degrees.
      lon1 = lon1 + a;
      Point2D.Double d2 = new Point2D.Double(lon1, lat);
      getLatLonFromRadians(d2, dst);

      return dst;
    }

    /**
     * converts the points from angular(degrees) to radians.
     */
    public static void getRadiansFromLatLon(Point2D src, Point2D dest)
    {
      // Only longitude is wrapped, by whole turns: 190 becomes -170 and -200 becomes 160. Latitude
      // is converted as given.
      double x = src.getX();
      double y = src.getY();
      while (x<(-180)) x+= 360; 
      while (x> 180) x-= 360;
      x=x*Math.PI/180;
      y=y*Math.PI/180;
      dest.setLocation(x, y);
    }
    
    /**
     * converts the points from radians to angular (degrees).
     */
    public static void getLatLonFromRadians(Point2D src, Point2D dest)
    {
      double x = src.getX();
      x = x*180/Math.PI;
      double y = src.getY();
      y = y*180/Math.PI;
      dest.setLocation(x,y);
    }
    
    
    /**
     * Spherical radius shared by the bearing and distance methods. It is separate from the
     * ellipsoid axis in the Mercator code.
     */
    static final double earthRadius = 6372795d; // Earth's radius in meters.
    public static double getGreatCircleDistance(Point2D pt1, Point2D pt2) {
      Point2D pOne = new Point2D.Double(); 
      Point2D pTwo = new Point2D.Double(); 
      getRadiansFromLatLon(pt1, pOne);
      getRadiansFromLatLon(pt2, pTwo);
      //latitude diff.
      double dlat = pTwo.getY() - pOne.getY();
      //longitude diff.
      double dlong = pTwo.getX() - pOne.getX();

      // Haversine term from the radian differences; the next step turns it into the central angle.
      double a = Math.sin(dlat/2) * Math.sin(dlat/2) +
         Math.cos(pOne.getY()) * Math.cos(pTwo.getY()) *
         Math.sin(dlong/2) * Math.sin(dlong/2);

      double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
      return earthRadius * c; //in meters
    }  
    
    public static double getGreatCircleLength(double[] ordinatesIn) {
      double length = 0;
      // Reads x,y pairs and adds the distance from each point to the next. An array with fewer
      // than two points gives 0.
      for(int offset = 0; offset < ordinatesIn.length - 2; offset += 2)
        length += getGreatCircleDistance(new Point2D.Double(ordinatesIn[offset], ordinatesIn[offset+1]), 
          new Point2D.Double(ordinatesIn[offset+2], ordinatesIn[offset+3]));
      return length;
    }

}
