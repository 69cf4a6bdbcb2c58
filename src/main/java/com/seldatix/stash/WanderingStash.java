/*
 * A Stash variant that adds the wandering status bit and sets an expiry randomised around
 * Consts.WANDERING_EXPIRATION. It reports type 1, is never hot, has boost disabled, and is rebuilt
 * from a Parcel through the base class.
 */
package com.seldatix.stash;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

public class WanderingStash extends Stash {

    public WanderingStash() {
        super();
    }
    public WanderingStash( Location loc, String title ) {
        super( loc, title );
        // Sets the wandering bit in status, on top of whatever the base constructor set.
        status |= STATUS_WANDERING;
        // spread is 0 to 863999 ms, and spread - spread/2 adds roughly half of it; for example,
        // spread 300001 adds 150001 ms.
        long spread = (long)(Math.random()*864000.0);
        time_to_gone = time_created + Consts.WANDERING_EXPIRATION + spread - spread / 2;
    }
    final public static int TYPE = 1;
    @Override
    public boolean isHot() { return false; }
    @Override
    public boolean isBoostEnabled() { return false; }
    @Override
    public int getType() { return TYPE; }
    protected WanderingStash(Parcel in) {
        super(in);
    }

    /**
     * Parcelable factory that delegates to the protected Parcel constructor.
     */
    public static final Parcelable.Creator<WanderingStash> CREATOR = new Parcelable.Creator<WanderingStash>() {
        @Override
        public WanderingStash createFromParcel(Parcel in) {
            return new WanderingStash(in);
        }
        @Override
        public WanderingStash[] newArray(int size) {
            return new WanderingStash[size];
        }
    };

    private final static String TAG = "WanderingStash";
    private final static boolean DBG = true;
}
