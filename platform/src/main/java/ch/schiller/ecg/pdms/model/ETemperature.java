/*
 * Lists the temperature units and converts stored Celsius to Fahrenheit: 37 gives 98.6.
 */
package ch.schiller.ecg.pdms.model;

/** Display units of a temperature. Temperatures are stored in degrees Celsius. */
public enum ETemperature {
    Celcius, Fahrenheit;

    public static float celsiusToFahrenheit(float celsius) {
        return celsius * 9f / 5f + 32f;
    }
}
