/*
 * Checked exception with a fixed message for an unreadable FreeStyleLibre1 sensor.
 */
package co.dalnorex.terra.fsl;

class CannotReadSensor extends Exception {
    public CannotReadSensor() {
        super("Cannot read FreeStyleLibre1 Sensor");
    }
}
