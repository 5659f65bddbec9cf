/*
 * Mutable call record whose equality compares number, status and type only, ignoring the signal
 * samples.
 */
package com.lorderen.RNMisc;

import java.util.List;

public class PhoneCallModel {
    public List<SignalModel> signals;
    public String number;
    public String status;
    public String type;

    @Override
    public boolean equals(Object o) {
        boolean isEqual = false;

        if(o == null){
            return isEqual;
        }

        try{
            if(o instanceof PhoneCallModel){
                PhoneCallModel model = (PhoneCallModel) o;
                // Null fields on the other model just make String.equals return false, while the
                // signals list takes no part in the comparison.
                isEqual = this.number.equals(model.number) && this.status.equals(model.status) && this.type.equals(model.type);
            }
        } catch (Exception e){
            // a null field on this model makes it unequal
        } finally {
            // Returning from finally discards any exception, so equals never throws.
            return isEqual;
        }

    }

    public static class SignalModel{
        public long time;
        public int RSSI;
    }
}
