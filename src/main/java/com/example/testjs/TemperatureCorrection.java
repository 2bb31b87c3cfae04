package com.example.testjs;

// Температура и поправочный коэффициент
class TemperatureCorrection {
    final double temperature;
    final double correctionFactor;

    /**
     * Second argument is the correction factor; neither field changes after construction.
     */
    TemperatureCorrection(double temp, double t) {
        temperature = temp;
        correctionFactor = t;
    }
}
