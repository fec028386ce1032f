/*
 * Converts point ordinates between code 8307 (degrees) and code 54004 (Mercator metres) on an
 * ellipsoid with fixed parameters. transform reads the source and target codes and hands the work
 * to geodeticToMercator or mercatorToGeodetic. Each of those walks the flat ordinate array in
 * strides of len and converts the first two values of each point. The projection constants are
 * derived once from the two parameter arrays and shared by both directions.
 */
package oracle.spatial.network.nfe.vis.maps.cs;

import java.awt.geom.Point2D;

public class CS8307_54004 {
  // Mercator Coordinate System Parameters
  static final double[] mercParams = new double[] {0d, 0d, 1d, 0d, 0d};
  // Mercator Datum Parameters
  static final double[] geodParams = new double[] {6378137d, 298.257223563};
  
  // Mapdefinition params
  static final double mdFE = mercParams[3];
  static final double mdFN = mercParams[4];
  static final double k0 = mercParams[2];
  static final double lon0 = mercParams[1];
  
  // ellipsoid params
  static final double semiMajorAxis = geodParams[0];
  static final double flattening = 1d / geodParams[1];
  /**
   * Eccentricity from the flattening as sqrt(2f − f²). The powers below feed the inverse latitude
   * series.
   */
  static final double eccentricity = Math.sqrt(2 * flattening - flattening * flattening);

  static final double pow4 = Math.pow(eccentricity, 4);
  static final double pow6 = Math.pow(eccentricity, 6);
  static final double pow8 = Math.pow(eccentricity, 8);

  
  /**
   * coordSys[0] is the source code and coordSys[1] the target; any other pair returns false and
   * writes nothing.
   */
  public static boolean transform(double[] src_pts, int len, int[] coordSys, double[] dst_pts) {
	int from = coordSys[0];
	int to = coordSys[1];
	if(from == 54004 && to == 8307) { // Mercator to lat/long
	  mercatorToGeodetic(src_pts, len, dst_pts);
	  return true;
	}else if(from == 8307 && to == 54004) { // lat/long to Mercator
	  geodeticToMercator(src_pts, len, dst_pts);
	  return true;
	} 
	
	return false;
  }
  
  static void geodeticToMercator(double[] srcCoords, int len, double[] dstPts) {
    // A null destination makes the conversion overwrite the source array in place.
    if(dstPts == null)
      dstPts = srcCoords;
    
    Point2D src = new Point2D.Double(0, 0);
    Point2D rads = new Point2D.Double();
    
    // Only the first two ordinates of each point are written; any further ordinates keep whatever
    // the destination already held.
    for(int i = 0; i < srcCoords.length / len; i++) {
      int pos = i * len;
      src.setLocation(srcCoords[pos], srcCoords[pos+1]);
      
      CSUtils.getRadiansFromLatLon(src, rads);
      
      double lon = rads.getX();
      double lat = rads.getY();
  
      // Easting is linear in longitude, so longitude 180 gives 6378137 × π ≈ 20037508.34 m.
      double x = mdFE + semiMajorAxis * k0 * (lon - lon0);
      double sinLat = Math.sin(lat);
      double tan = Math.tan(0.78539816339744831 + lat / 2);
      double f = (1 - eccentricity * sinLat) / (1 + eccentricity * sinLat);
      double y = mdFN + semiMajorAxis * k0 * Math.log(tan * Math.pow(f, eccentricity / 2));
      
      dstPts[pos] = x;
      dstPts[pos+1] = y;
    }
  }
  
  static void mercatorToGeodetic(double[] src, int len, double[] dstPts) {
    if(dstPts == null)
      dstPts = src;
    
    Point2D rads = new Point2D.Double();
    Point2D dst = new Point2D.Double();
    for(int i = 0; i < src.length / len; i++) {
      int pos = i * len;
      double Y = src[pos + 1];
      double X = src[pos];
      
      // Turns the northing back into an isometric value, and chi becomes the conformal latitude
      // that the series refines.
      double t1 = (mdFN - Y) / (semiMajorAxis * k0);
      double chi = (Math.PI / 2) - 2 * Math.atan2(Math.pow(Math.E, t1), 1);
      
      chi += (((eccentricity * eccentricity / 2) + (5 * pow4) / 24 + (pow6) / 12 + (13 * pow8) / 360) * Math.sin(2 * chi) ) +
             ( (7 * pow4 / 48 + 29 * pow6 / 240 + 811 * pow8 / 11520) * Math.sin(4 * chi) ) +
             ( (7 * pow6 / 120 + 81 * pow8 / 1120) * Math.sin(6 * chi) ) + 
             ( (4279 * pow8 / 161280) * Math.sin(8 * chi) );
      
      // Longitude is recovered linearly and is not wrapped before conversion.
      rads.setLocation((X - mdFE) / (semiMajorAxis * k0) + lon0, chi);
      CSUtils.getLatLonFromRadians(rads, dst);
      dstPts[pos] = dst.getX();
      dstPts[pos + 1] = dst.getY();
    }
  }
}
