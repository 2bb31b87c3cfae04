package com.example.testjs;

// Температура и поправочный коэффициент
class TemperatureCorrection {
    final double temperature;
    final double correctionFactor;

    /**
     * Neither field changes after construction.
     */
    TemperatureCorrection(double temperature, double correctionFactor) {
        this.temperature = temperature;
        this.correctionFactor = correctionFactor;
    }
}
