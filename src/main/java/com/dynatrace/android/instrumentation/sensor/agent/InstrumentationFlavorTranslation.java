/*
 * Maps each local InstrumentationFlavor constant to the name string used to find the agent-side
 * constant. Every entry maps a name to itself, for example REACT_NATIVE to "REACT_NATIVE".
 */
package com.dynatrace.android.instrumentation.sensor.agent;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public final class InstrumentationFlavorTranslation implements Function<InstrumentationFlavor, String> {
    /**
     * The table is filled once at class initialization and only read afterwards.
     */
    private static final Map<String, String> translationTable = generateInstrumentationMap();

    private static Map<String, String> generateInstrumentationMap() {
        Map<String, String> translationMap = new HashMap<>();
        translationMap.put(InstrumentationFlavor.PLAIN.name(), "PLAIN");
        translationMap.put(InstrumentationFlavor.XAMARIN.name(), "XAMARIN");
        translationMap.put(InstrumentationFlavor.CORDOVA.name(), "CORDOVA");
        translationMap.put(InstrumentationFlavor.FLUTTER.name(), "FLUTTER");
        translationMap.put(InstrumentationFlavor.REACT_NATIVE.name(), "REACT_NATIVE");
        return translationMap;
    }

    @Override
    public String apply(InstrumentationFlavor instrumentationFlavor) {
        return translationTable.get(instrumentationFlavor.name());
    }
}
