/*
 * Turns an optional text value into an InstrumentationFlavor, restricted to a list of allowed
 * values. The default constructor allows FLUTTER, CORDOVA and REACT_NATIVE.
 */
package com.dynatrace.tools.android;

import com.dynatrace.android.instrumentation.sensor.agent.InstrumentationFlavor;

import java.util.Arrays;
import java.util.List;

public class InstrumentationFlavorParser {
    private static final List<InstrumentationFlavor> VALID_VALUES = Arrays.asList(
            InstrumentationFlavor.FLUTTER,
            InstrumentationFlavor.CORDOVA,
            InstrumentationFlavor.REACT_NATIVE);
    private final List<InstrumentationFlavor> validValues;
    public InstrumentationFlavorParser(){
        this(VALID_VALUES);
    }
    public InstrumentationFlavorParser(List<InstrumentationFlavor> validValues){
        this.validValues = validValues;
    }

    /**
     * Null gives PLAIN without checking the list. Other text is upper-cased, so "flutter" gives
     * FLUTTER. Unknown names make valueOf throw, and with the default list "plain" is rejected as
     * not allowed.
     */
    public InstrumentationFlavor parse(String value) throws IllegalArgumentException {
        if (value == null) {
            return InstrumentationFlavor.PLAIN;
        } else {
            InstrumentationFlavor instrFlavor = InstrumentationFlavor.valueOf(value.toUpperCase());
            if (!validValues.contains(instrFlavor)) {
                throw new IllegalArgumentException("value " + instrFlavor + " is not allowed");
            }
            return instrFlavor;
        }
    }
}
