/*
 * Immutable result of one weighing: the current weight, its difference from another reading, and
 * the time it was taken.
 */
package com.example.testjs;

// Класс результатов измерения
class WeightResult {
    private final double currentWeight;
    private final double weightDifference;
    /**
     * A boxed Long, so it may be null; the getter returns it as given.
     */
    private final Long weighingTimestamp;

    public WeightResult(
            double currentWeight,
            double weightDifference,
            Long weighingTimestamp
    ) {
        this.currentWeight = currentWeight;
        this.weightDifference = weightDifference;
        this.weighingTimestamp = weighingTimestamp;
    }

    public double getCurrentWeight() {
        return currentWeight;
    }

    public double getWeightDifference() {
        return weightDifference;
    }

    public Long getWeighingTimestamp() {
        return weighingTimestamp;
    }
}
