/*
 * Geometry helpers for following a GPS route stored as a list of coordinates. Points are treated
 * as flat, with latitude as x and longitude as y, and distances come from Android
 * Location.distanceTo in metres. projectOnNewReference is the core: giveDirectionFrom and
 * findNextLocationWithDistance use it to measure how far a point lies off a segment. The other
 * methods convert types, pick the nearest route point, rotate a route to start there, and compute
 * a bounding box, a mean centre and integer distances.
 */
package com.elvomex.runnincity.Util;

import android.location.Location;
import android.support.annotation.NonNull;
import android.util.Log;

import com.elvomex.runnincity.Model.PointOfInterest;
import com.zentatec.ngx.SKCoordinate;
import com.zentatec.ngx.positioner.SKPosition;

import java.util.ArrayList;

public class CoordinateUtils {

    /**
     * Projects P onto the line AB in a frame whose x axis runs along AB. It returns the foot of
     * the perpendicular, P in that frame (the latitude field holds the along-track value, the
     * longitude field the signed cross-track value) and a flag. Example: A=(0,0), B=(2,0), P=(1,1)
     * gives unit vector (1,0), along 1, cross 1, foot (1,0) and flag true.
     */
    public static ProjectionUtils projectOnNewReference(SKCoordinate A , SKCoordinate B , Location P ){
        Double xa = A.getLatitude();
        Double ya = A.getLongitude();
        Double xb = B.getLatitude();
        Double yb = B.getLongitude();
        Double xp = P.getLatitude();
        Double yp = P.getLongitude();
        Double xs = xb - xa;
        Double ys = yb - ya;
        Double xsp = xp-xa;
        Double ysp = yp-ya;

        // origine du repère
        Double Xc = 0.0 ;
        Double Yc = 0.0 ;

        // calcul de la norme de (xs,ys)
        Double normeS = Math.sqrt(Math.pow(xs,2)+Math.pow(ys,2));

        // on determine son vecteur unitaire
        Double xtemp = xs - Xc ;
        Double ytemp = ys - Yc ;
        Double xu = xtemp / normeS;
        Double yu = ytemp / normeS;

        // on projete (xs,ys) sur le vecteur unitaire
        Double xprov = xu*xs + yu*ys;

        // on projete (xsp,ysp) dans le nouveau repère
        Double Ypiprov = -xsp*yu + ysp*xu;
        Double Xpiprov = xsp*xu + ysp*yu;

        Location newparentprojectioncoordinate = new Location("");
        newparentprojectioncoordinate.setLatitude(Xpiprov);
        newparentprojectioncoordinate.setLongitude(Ypiprov);

        Boolean onright = false ;
        // The flag is true only when 0 < along-track < segment length, so a foot before A or
        // beyond B leaves it false.
        if(Math.abs(Xpiprov)< Math.abs(xprov))
        {
            onright = Xpiprov > Xc  ;
        }

        Double x_result =  xa+xu*Xpiprov;
        Double y_result =  ya+yu*Xpiprov;
        Location resultcoordinate = new Location("");
        resultcoordinate.setLatitude(x_result);
        resultcoordinate.setLongitude(y_result);

        return  new ProjectionUtils(resultcoordinate,newparentprojectioncoordinate,onright);
    }

    /**
     * Returns the right, left or front label from lar followed by ", ", based on the destination's
     * first GPS point. Front is chosen when that point is within 10 metres of its foot on AB.
     * Otherwise a positive cross-track value picks right, and zero or a negative value picks left.
     */
    public static String giveDirectionFrom(SKCoordinate firstPointOfSegment , SKCoordinate secondPointOfSegment , PointOfInterest destination ,LanguageRessource lar){
        ProjectionUtils directions = projectOnNewReference(firstPointOfSegment,secondPointOfSegment,destination.getArrayGPS().get(0));
        String proportion = null;

        if(destination.getArrayGPS().get(0).distanceTo(directions.getProjectionCoordinate())>10){
            if(directions.getParentProjectionCoordinateInNewReference().getLongitude()>0){
                proportion = lar.getRight().concat(", ");
            }
            else{
                proportion = lar.getLeft().concat(", ");
            }
        }
        else{
            proportion = lar.getFront().concat(", ");
        }
        return proportion;
    }



    /**
     * Looks ahead from currentLocation, which must be the same object held in allLocation because
     * matching uses reference identity. Candidates advance while they stay under distance metres
     * away and two more points remain. A candidate is returned early when the point after it lies
     * more than 20 metres off the line from currentLocation to it.
     */
    public static SKCoordinate findNextLocationWithDistance(Integer distance, SKCoordinate currentLocation, ArrayList<SKCoordinate> allLocation){
        SKCoordinate nextLocation;
        float distanceCurrentAndNext;
        int index = 0;
        try {
            while (currentLocation != allLocation.get(index)) index++;
            nextLocation = allLocation.get(index + 1);
            distanceCurrentAndNext = upgradetoLocation(nextLocation).distanceTo(upgradetoLocation(currentLocation));

            // index + 2 < size keeps index + 1 valid after the increment. Example: with size 5,
            // index reaches 3 and nextNextLocation is at 4.
            while (index + 2 < allLocation.size() && nextLocation != null && distanceCurrentAndNext < distance) {
                index += 1;
                nextLocation = allLocation.get(index);
                SKCoordinate nextNextLocation = allLocation.get(index + 1);
                distanceCurrentAndNext = upgradetoLocation(nextLocation).distanceTo(upgradetoLocation(currentLocation));
                ProjectionUtils proj = projectOnNewReference(currentLocation, nextLocation, upgradetoLocation(nextNextLocation));
                Location projection = proj.getProjectionCoordinate();
                if (projection.distanceTo(upgradetoLocation(nextNextLocation)) > 20) {
                    return nextLocation;
                }
            }

        } catch (IndexOutOfBoundsException e){
            // Reached when a lookup runs past the list, for example when currentLocation is the
            // last element. It falls back to the element at index.
            Log.d("ERROR", "index out of bound : " + e.getLocalizedMessage());
            nextLocation = allLocation.get(index);
        }
        return nextLocation;


    }

    /**
     * Wraps a coordinate in a Location with an empty provider so distanceTo can be used; only
     * latitude and longitude are set.
     */
    public static Location upgradetoLocation(SKCoordinate location){
        Location res = new Location("");
        res.setLatitude(location.getLatitude());
        res.setLongitude(location.getLongitude());
        return  res;
    }

    public static Location upgradetoLocation(SKPosition skPosition){
        Location res = new Location("");
        res.setLatitude(skPosition.getCoordinate().getLatitude());
        res.setLongitude(skPosition.getCoordinate().getLongitude());
        return  res;
    }

    /**
     * Returns the closest point strictly under 40 metres away, or null when none is that close.
     * Strict comparison keeps the earliest point on ties.
     */
    public static SKCoordinate checkNearestGPXPoint(@NonNull SKPosition currentPosition , @NonNull ArrayList<SKCoordinate> gpx){
        SKCoordinate nearestPoint = null ;
        float distanceReference = 40 ;
        for(SKCoordinate point : gpx){
            float tempdistance = upgradetoLocation(currentPosition.getCoordinate()).distanceTo(upgradetoLocation(point));
            if( tempdistance < 40 &&  tempdistance < distanceReference){
                distanceReference = tempdistance;
                nearestPoint = point ;
            }
        }
        return nearestPoint ;
    }

    /**
     * Returns 0 for an empty list. Strict comparison keeps the earliest index on ties.
     */
    private static int indexOfNearestGPXPoint(ArrayList<SKCoordinate> gpx , SKPosition currentposition){
        int result = 0 ;
        if(!gpx.isEmpty()){
            float tempdistance;
            float distanceReference = upgradetoLocation(currentposition.getCoordinate()).distanceTo(upgradetoLocation(gpx.get(0)));
            for (int i = 0 ; i <gpx.size() ; i++){
                tempdistance = upgradetoLocation(currentposition.getCoordinate()).distanceTo(upgradetoLocation(gpx.get(i)));
                if(tempdistance < distanceReference){
                    distanceReference = tempdistance ;
                    result = i ;
                }
            }
        }
        return result ;
    }

    /**
     * Matches on exact double equality with no tolerance, and returns null when nothing matches.
     */
    private static Integer coordinateIndexOf(ArrayList<SKCoordinate> gpx , Location location){
        for(int i = 0 ; i<gpx.size() ; i++){
            if(gpx.get(i).getLatitude() == location.getLatitude()
                    && gpx.get(i).getLongitude() == location.getLongitude()){
                return i ;
            }
        }
        return null ;
    }

     /**
      * Rotates the route so it starts at newstart, keeping the order and the same element objects;
      * the input list is left unchanged. Example: [a,b,c,d] with newstart 2 gives [c,d,a,b].
      */
     public static ArrayList<SKCoordinate> reorderGPXStartingWithIndex(ArrayList<SKCoordinate> gpx,Integer newstart){
         ArrayList<SKCoordinate> newGPX = new ArrayList<>();
          for(int i = newstart ; i <gpx.size() ; i++){
              newGPX.add(gpx.get(i));
          }
         for(int j = 0 ; j < newstart ; j++){
             newGPX.add(gpx.get(j));
         }
         return newGPX ;
    }


    /**
     * When keepStartPoint is true, the same list instance is returned; otherwise a rotated copy
     * starting at the point nearest to position.
     */
    public static ArrayList<SKCoordinate> changeBeginningOfSmartRunWithNearestPoint(ArrayList<SKCoordinate> mygpx , SKPosition position , Boolean keepStartPoint){
         // modification du gpx si l'utilisateur souhaite
        if(!keepStartPoint){
            int nearestIndex = indexOfNearestGPXPoint(mygpx,position);
            return CoordinateUtils.reorderGPXStartingWithIndex(mygpx,nearestIndex);
        }
        else{
            return  mygpx;
        }
    }

    public static ArrayList<SKPosition> toArrayPosition(@NonNull ArrayList<SKCoordinate> mygpx){
        ArrayList<SKPosition> myPositionGpx = new ArrayList<>();
        for(SKCoordinate coordinate : mygpx)
        {
            myPositionGpx.add(new SKPosition(coordinate));
        }
        return myPositionGpx ;

    }
    /**
     * Returns {north-west, south-east}: highest latitude with lowest longitude, and lowest
     * latitude with highest longitude. An empty list returns the inverted sentinels (-90,180) and
     * (90,-180).
     */
    public static SKCoordinate[] findExtremeCoordinatesIn(ArrayList<SKCoordinate> coordinatess){
        SKCoordinate nw = new SKCoordinate(-90,180);
        SKCoordinate se = new SKCoordinate(90,-180);

        double latmax = -90 ;
        double lonMin = 180 ;
        double latmin = 90 ;
        double lonmax = -180 ;

        for(SKCoordinate spot:coordinatess){
            if(spot.getLatitude() > latmax)
                latmax = spot.getLatitude();
            if(spot.getLatitude() < latmin)
                latmin = spot.getLatitude();
            if(spot.getLongitude() > lonmax)
                lonmax = spot.getLongitude();
            if(spot.getLongitude() < lonMin)
                lonMin = spot.getLongitude();
            nw.setLatitude(latmax);
            nw.setLongitude(lonMin);
            se.setLatitude(latmin);
            se.setLongitude(lonmax);

        }
        SKCoordinate[]controlpoint = {nw,se};
        return controlpoint;

    }
    /**
     * Arithmetic mean of the vertices, not an area centroid. Example: (0,0) and (2,4) give (1,2).
     * An empty list yields NaN.
     */
    public static SKCoordinate getPolygoneCenter(ArrayList<SKCoordinate> coordinateArrayList){
        double[] sum = {0.0,0.0};
        for(int i = 0 ; i < coordinateArrayList.size() ; i++){
            sum[0]+=coordinateArrayList.get(i).getLatitude();
            sum[1]+=coordinateArrayList.get(i).getLongitude();
        }
        sum[0] = sum[0]/coordinateArrayList.size();
        sum[1] = sum[1]/coordinateArrayList.size();
        SKCoordinate centerpostion = new SKCoordinate() ;
        centerpostion.setLatitude(sum[0]);
        centerpostion.setLongitude(sum[1]);

        return  centerpostion ;
    }

    /**
     * The cast truncates the metre distance, so 12.9 becomes 12.
     */
    public static int computeDistanceBetweenTwoLocations(Location a , Location b)
    {   return (int) a.distanceTo(b);  }


}
