/*
 * Tracks the player's running totals: wealth, distance travelled, an incrementally averaged speed,
 * and bonus points earned by moving since the last rest. Wealth and distance persist through
 * Items.saveValue and restoreValues, while wealth, distance, bonus and average speed travel in a
 * Parcel. forBeingMoved raises the bonus, getBonus(true) cashes it in, and forBeingRested cuts it
 * and clears the distances since rest.
 */
package com.seldatix.stash;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class Stalker implements Parcelable {
    private final static String TAG     = "Stalker";
    private float    wealth;
    private float    distance;
    private float    average_speed;
    private int      num_of_speed_registered;
    private double   bonus_points;
    private float    distance_since_rest;
    private float    linear_distance_since_rest;

    protected Stalker() {
        average_speed = 0.0f;
        num_of_speed_registered = 0;
        bonus_points = 0.0;
    }

    /**
     * Reads in the same order writeToParcel writes. Wealth crosses as a long, so its fractional
     * part is lost, and the sample count and rest distances are not carried, so they start at
     * zero.
     */
    protected Stalker(Parcel in) {
        wealth   = in.readLong();
        distance = in.readFloat();
        bonus_points = in.readDouble();
        average_speed = in.readFloat();
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(( long ) wealth);
        dest.writeFloat(distance);
        dest.writeDouble(bonus_points);
        dest.writeFloat(average_speed);
    }
    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Stalker> CREATOR = new Creator<Stalker>() {
        public Stalker createFromParcel(Parcel in) {
            return new Stalker(in);
        }
        public Stalker[] newArray(int size) {
            return new Stalker[size];
        }
    };

    public void saveToDB(DbHelper dbHelper) {
        Items.saveValue(dbHelper, Items.VAL_WEALTH, ( long ) wealth);
        Items.saveValue(dbHelper, Items.VAL_DISTANCE, ( long ) distance);
    }

    public void restoreFromDB(DbHelper dbHelper) {
        // The array follows the order of the requested ids, so vals[0] is wealth and vals[1] is
        // distance; a null result leaves the current values.
        long[] vals = Items.restoreValues(dbHelper, new long[]{ Items.VAL_WEALTH, Items.VAL_DISTANCE } );
        if( vals != null ) {
            wealth = vals[0];
            distance = vals[1];
        }
    }

    public final float getDistance() { return distance; }

    public final long  getWealth() { return ( long ) wealth; }

    public final void addWealth(double addition) { wealth += addition; }

    public final void lostStashFine(double fine) { wealth -= fine; }

    public final void addDistance(float how_far) { distance += how_far; distance_since_rest += how_far; }

    public final void setDistance(float how_far) { distance = how_far; }

    public final void adjustAverageSpeed( float new_speed ) {
        // Running mean: with an average of 10 over 2 samples, a new speed of 16 gives (10*2+16)/3
        // = 12; the pre-increment updates the count before dividing.
        average_speed = ( average_speed * num_of_speed_registered + new_speed ) / ( ++num_of_speed_registered );
    }

    public final float getAverageSpeed() { return average_speed; }

    public final void setLinearDistanceSinceRest( float new_distance ) {
        linear_distance_since_rest = new_distance;
    }

    public final float getLinearDistanceSinceRest() { return linear_distance_since_rest; }

    void resetStartingPoint() {
        Log.d(TAG, "resetStartingPoint()");
        average_speed = 0.0f;
        num_of_speed_registered = 0;
    }

    public final int getBonus( boolean spend ) {
        // The cast truncates toward zero, so 7.9 points yield 7; spending also resets the distance
        // since rest.
        int rv = ( int ) bonus_points;
        if( spend ) {
            distance_since_rest = 0.0f;
            bonus_points        = 0.0 ;
        }
        return rv;
    }

    public final void forFailedLocation() {

    }

    public final void forBeingMoved() {
        // For example, 100 units since rest at an average speed of 4, not above Consts.RIDE_SPEED,
        // gives sqrt(400) = 20, halved to 10; Math.max keeps an earlier, higher bonus.
        double new_bp = Math.sqrt(distance_since_rest * average_speed);
        new_bp /= average_speed > Consts.RIDE_SPEED  ? 6 : 2; // faster than 12 km/h earns less
        bonus_points = Math.max(bonus_points, new_bp);
    }

    public final void forBeingRested() {
        Log.d(TAG, "Moving. Bonus was:" + bonus_points);
        // Resting shrinks the bonus rather than clearing it, and restarts the distances that
        // forBeingMoved builds on.
        bonus_points /= Consts.REST_BONUS_DROPS_BY;
        distance_since_rest = 0;
        linear_distance_since_rest = 0;
    }
}
