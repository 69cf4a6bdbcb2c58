package com.seldatix.stash;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;

public class Consts {
    public final static int MAX_DISTANCE_TO_STASH = 50;   // min distance possible, with a new phone - in meters !!
    public final static int MIN_DISTANCE_TO_STASH = 100;       // max - depends on the precision of the location
    public final static int DIST_FROM_CUR_TO_HALF_GROW = 8000;
    public final static int MIN_DIST_TO_GROW = 50; // the growth starts when the stash is that far away from the base
    public final static float   MIN_SPEED      = 0.5f;
    /**
     * Speeds here are in meters per second.
     */
    public final static float   RIDE_SPEED     = 3.3333333f; // 12 km/h = 3.3333 m/s
    public final static float   MAX_SPEED      = 10.0f;
    public final static int   STASH_BONUS_RATIO = 10;
    public final static int   STASH_GAIN_RATIO = 15;
    public final static float PROB_BOOST_TRIPLE = 0.85f; // more likely to fail when feature-less
    public final static float PROB_BOOST_QUAD   = 0.94000006f; // more likely to fail when feature-less
    public final static float PROB_FEATURELESS  = 0.3f; // more likely to fail when feature-less
    public final static float AMT_NEARBY_WANDERING = 50.0f; // from 0, then grows by 1 per each X time/distance
    public final static float WANDERING_RADIUS = 0.005f;    // 0.005 degrees is around 500 meters
    public final static float WANDERING_DENOMINATOR = 200.0f;
    public final static float NOLOC_BONUS_DROPS_BY = 0.8f;
    public final static float REST_BONUS_DROPS_BY = 3.0f;
    public final static float BONUS_DENOMINATOR = 20.0f;

    public final static float AMT_ALLOW_FAST_GROW = 100.0f;
    /**
     * Meters per mile, for converting distances shown in miles.
     */
    public static final float M_IN_MI = 1609.344f;
    public final static int MAX_INITIAL_AMOUNT = 50;
    /**
     * All times below are in milliseconds. For example, DAY = 24 * 60 * 60 * 1000 = 86,400,000.
     */
    public static final long SECOND = 1000;
    public static final long MINUTE = 60 * SECOND;
    public static final long HOUR = 60 * MINUTE;
    public static final long DAY = 24 * HOUR;

    /**
     * 5 * 60,000 = 300,000 ms.
     */
    public static final long MIN_STASH_TOUCH_TIME = 5 * MINUTE;
    /**
     * 7 * 86,400,000 = 604,800,000 ms.
     */
    public static final long EXPIRATION_INTERVAL = 7 * DAY;
    public static final long WANDERING_EXPIRATION = DAY;
    public static final long WANDERING_DELAY = MINUTE;
    public static final long EXPIRATION_WARNING1 = DAY;
    public static final long EXPIRATION_WARNING2 = 2 * HOUR;
    public static final long MIN_OVERHEAT_TIME    = DAY * 3;
    public static final long MAX_ALLOWED_REST     = MINUTE * 30;

    /**
     * This single shared formatter uses the default time zone. The lint warning about the default
     * locale is suppressed.
     */
    @SuppressLint("SimpleDateFormat")
    final static public SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
}
