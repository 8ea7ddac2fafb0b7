/*
 * Holds the figures of one recorded run: elapsed seconds, a date string and a Date, average speed
 * in km/h, ascent, distance in metres, calories, user weight, an optional Route, a completion flag
 * and points won. It implements Parcelable, so it can travel in a Parcel, and it sorts by
 * dateTime. Static helpers convert between speed, time and distance and estimate calories. The
 * parse* methods turn fields into display strings. checkAndUpdateDistance recomputes the distance
 * from speed and time and writes any correction to the user's Firebase Realtime Database history
 * entry.
 */
package com.elvomex.runnincity.Model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Statistic implements Parcelable, Comparable<Statistic> {

    /**
     * Empty until the record is stored; checkAndUpdateDistance uses a non-empty key as the sign
     * that a database entry exists.
     */
    private String key;
    private int ChronoInSecond;
    private String Date;
    private float MediumSpeed;
    private Double Ascent;
    private int userWeight;
    private int kCalories;
    /**
     * Used for ordering through compareTo, separate from the Date string that is shown to the
     * user.
     */
    private Date dateTime;
    private int TravelledDistance;
    private Route route;
    private boolean isRouteCompleted = false;
    private int pointsWonThisNavigation;

    public Statistic() {
        this.key = "";
        this.ChronoInSecond = 0;
        this.Date = "";
        this.MediumSpeed = 0;
        this.Ascent = 0.0;
        this.TravelledDistance = 0;
        this.kCalories = 0;
        this.userWeight = 0;
        Calendar calendar = Calendar.getInstance();
        // Only year, month, day, hour and minute are set, so seconds and milliseconds keep the
        // values of the current time.
        calendar.set(2000, 0, 1, 0, 0);
        this.dateTime = calendar.getTime();
        this.route = null;
        this.pointsWonThisNavigation = 0;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one order without the
     * other shifts every later value.
     */
    public Statistic(Parcel in) {

        this.key = in.readString();
        this.ChronoInSecond = in.readInt();
        this.Date = in.readString();
        this.Ascent = in.readDouble();
        this.MediumSpeed = in.readFloat();
        this.TravelledDistance = in.readInt();
        this.kCalories = in.readInt();
        this.userWeight = in.readInt();
        this.route = in.readParcelable(Route.class.getClassLoader());
        this.pointsWonThisNavigation = in.readInt();
        this.dateTime = (Date) in.readSerializable();
        // The boolean travels as an int, 1 for true and 0 for false, matching writeToParcel.
        this.isRouteCompleted = in.readInt() != 0;
    }

    public static final Creator<Statistic> CREATOR = new Creator<Statistic>() {
        @Override
        public Statistic createFromParcel(Parcel in) {

            return new Statistic(in);
        }

        @Override
        public Statistic[] newArray(int size) {

            return new Statistic[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(this.key);
        dest.writeInt(this.ChronoInSecond);
        dest.writeString(Date);
        dest.writeDouble(this.Ascent);
        dest.writeFloat(this.MediumSpeed);
        dest.writeInt(this.TravelledDistance);
        dest.writeInt(this.kCalories);
        dest.writeInt(this.userWeight);
        dest.writeParcelable(this.route, flags);
        dest.writeInt(this.pointsWonThisNavigation);
        dest.writeSerializable(this.dateTime);
        dest.writeInt(this.isRouteCompleted ? 1 : 0);
    }

    @Override
    public int describeContents() {

        return 0;
    }

    @Override
    public int compareTo(Statistic stat) {

        // Ascending by dateTime, so sorting a list puts the oldest run first.
        return this.getDateTime().compareTo(stat.getDateTime());
    }

    public String getKey() {

        return key;
    }

    public void setKey(String key) {

        this.key = key;
    }

    public int getChronoInSecond() {

        return ChronoInSecond;
    }

    public String getDate() {

        return Date;
    }

    public float getMediumSpeed() {

        return MediumSpeed;
    }

    public Double getAscent() {

        return Ascent;
    }

    public int getTravelledDistance() {

        return TravelledDistance;
    }

    public int getkCalories() {

        return kCalories;
    }

    public void setMediumSpeed(float mediumSpeed) {
        MediumSpeed = mediumSpeed;
    }

    public void setAscent(Double ascent) {

        this.Ascent = ascent;
    }

    public void setChronoInSecond(int chrono) {

        this.ChronoInSecond = chrono;
    }

    public void setDate(String date) {

        Date = date;
    }

    public void setTravelledDistance(int distance) {

        this.TravelledDistance = distance;
    }

    public int getUserWeight() {

        return userWeight;
    }

    public void setUserWeight(int userWeight) {

        this.userWeight = userWeight;
    }

    public void setkCalories(int kCalories) {

        this.kCalories = kCalories;
    }

    public Date getDateTime() {

        return dateTime;
    }


    public void setDateTime(Date dateTime) {

        this.dateTime = dateTime;
    }

    public Route getRoute() {

        return route;
    }

    public void setRoute(Route route) {

        this.route = route;
    }

    public static int calculateCalorie(float speed, int weight, int minutes) {

        // speeds above 6 are kept as they are
        if (!(speed > 6)) {
            if (speed < 1) {
                speed = 0;
            } else {
                speed = 6;
            }
        }
        // Integer arithmetic divides by 200 before multiplying by minutes. For example, speed 8.4,
        // weight 70 and 30 minutes give round 8, then 8*3*70 = 1680, then 1680/200 = 8, then 8*30
        // = 240.
        return (Math.round(speed) * 3 * weight) / 200 * minutes;
    }

    public static Double returnmediumSpeed(int distance, int chronoInSeconds) {

        // A zero time returns 0.0 and avoids a division by zero.
        if (chronoInSeconds == 0) return 0.0;
        double speed = 0.0;
        double distanceInKm = (double) distance / 1000.0;
        double chronoInHours = (double) chronoInSeconds / 3600.0;
        // Metres become km and seconds become hours. For example, 5000 m in 1800 s gives 5 / 0.5 =
        // 10 km/h.
        speed = distanceInKm / chronoInHours;
        return speed;
    }

    public static int returnDistanceTravelled(Double speed, int chronoInSeconds) {
        // The inverse of returnmediumSpeed: km/h divided by 3.6 gives m/s, and multiplying by
        // seconds gives metres. intValue drops the fraction.
        return Double.valueOf((speed / 3.6) * chronoInSeconds).intValue();
    }

    public double speedInMeterPerSecond() {

        if (MediumSpeed != 0) {
            // Converts the stored km/h to m/s, for example 18 km/h to about 5 m/s.
            return MediumSpeed / 3.6;
        } else {
            return 0.0;
        }
    }

    public String parseChrono() {
        int hours, minutes, secondes;

        hours = (ChronoInSecond / 3600);
        // mod keeps each part non-negative. For example, 3725 s gives 1 h, then 125 % 3600 / 60 =
        // 2 min, then 5 s, which prints as 01:02:05.
        minutes = (mod(ChronoInSecond, 3600)) / 60;
        secondes = (mod(mod(ChronoInSecond, 3600), 60));

        return (String.format("%02d", hours)) + ":" + (String.format("%02d", minutes)) + ":" + (String.format("%02d", secondes));
    }

    public String parseDistanceTravelled() {
        if (TravelledDistance < 0) {
            // The field itself is reset, not only the displayed value.
            TravelledDistance = 0;
        }
        double km = TravelledDistance / 1000.0;
        // Formats with the default locale, so the decimal separator may be a comma. For example,
        // 12340 m gives "12.34".
        return String.format("%.2f", km);
    }

    public void checkAndUpdateDistance() {

        try {
            int calculatedDistanceTravelled = returnDistanceTravelled(Double.valueOf(this.getMediumSpeed()), this.getChronoInSecond());
            // Records without a key were never stored, so only the local value could change for
            // them. Those records are left untouched.
            if (!this.getKey().equals("")) {   //if the statistic has been successfully backuped
                if (calculatedDistanceTravelled != this.getTravelledDistance()) { //if there are difference in distance compute
                    Log.d("STAT", "distance value modif from " + Integer.toString(getTravelledDistance()) + " to " + Integer.toString(calculatedDistanceTravelled));
                    this.setTravelledDistance(calculatedDistanceTravelled); //update the local statistic
                    Map<String, Object> update = new HashMap<>();
                    update.put("TravelledDistance", calculatedDistanceTravelled);
                    String currentUserID = FirebaseAuth.getInstance().getCurrentUser().getUid();
                    // Only the TravelledDistance child of User/<uid>/Historic/<key> is replaced,
                    // and other stored fields stay as they are.
                    FirebaseDatabase.getInstance().getReference().child("User/" + currentUserID + "/Historic/" + this.getKey()).updateChildren(update);
                }
            }
        }
        catch (NullPointerException e)
        {
            // Reached, for example, when no user is signed in, since getCurrentUser then returns
            // null before getUid is called.
            Log.d("ERROR",e.getLocalizedMessage()+"during update travelleddistance");
        }
    }

    public String parseAscent() {
        String asc = "+" + (String.format("%.1f", Ascent));

        return asc;
    }

    public String parseSpeed() {

        return String.format("%.1f", MediumSpeed);
    }

    public String parseCalories() {

        return String.valueOf(kCalories);
    }

    private static int mod(int x, int y) {
        int result = x % y;
        // Java's % keeps the sign of x. Adding y maps, for example, -7 % 60 = -7 to 53.
        return result < 0 ? result + y : result;
    }

    public String parseDateStringToHumanDateWithTest() {
        SimpleDateFormat firstFormat = new SimpleDateFormat("dd/MM/yyyy");
        SimpleDateFormat secondFormat = new SimpleDateFormat("dd-MM-yyyy");

        SimpleDateFormat dateFormatter = new SimpleDateFormat("dd MMMM yyyy");
        String newDate = "";
        try {
            // Here Date is the String field, not the type. The dash format is tried first and the
            // slash format second.
            Date formatDate = secondFormat.parse(Date);
            newDate = dateFormatter.format(formatDate);
        } catch (ParseException e) {
            e.printStackTrace();
            try {
                Date formatDate = firstFormat.parse(Date);
                newDate = dateFormatter.format(formatDate);
            } catch (ParseException e2) {
                e2.printStackTrace();
            }
        }
        // Stays empty when neither format parses the string. Month names come from the default
        // locale, for example "05 March 2021".
        return newDate;
    }

    public boolean isRouteCompleted() {
        return isRouteCompleted;
    }

    public void setRouteCompleted(boolean isRouteCompleted) {
        this.isRouteCompleted = isRouteCompleted;
    }

    public int getPointsWonThisNavigation() {
        return pointsWonThisNavigation;
    }

    public void setPointsWonThisNavigation(int pointsWonThisNavigation) {
        this.pointsWonThisNavigation = pointsWonThisNavigation;
    }
}
