package wash.simulation.model;

import java.util.function.Predicate;

/**
 * This enum enumerates all conditions that must never occur during regular
 * program operations.
 */
public enum FailureMode {
    /**
     * Declaration order is the order in which registerTriggers installs the listeners.
     */
    OVERFLOWING_WHILE_FILLING(
                    WashingState::isUnlockedWithWaterAndFilling,
                    "hatch unlocked, water in barrel, valve open"),
    UNLOCKED_WITH_WATER(
                    WashingState::isUnlockedWithWater,
                    "hatch unlocked, water in barrel"),
    USER_IN_DANGER(
                    WashingState::isUnlockedWithSpinningBarrel,
                    "hatch unlocked, barrel spinning"),
    DRAIN_OVERFLOWING(
                    WashingState::bothDrainingAndFilling,
                    "drain and valve both open"),
    MECHANICAL_DAMAGE(
                    WashingState::isCentrifugingWithWater,
                    "centrifuge on, water in machine"),
    OVERFILLING(
                    WashingState::isOverfilling,
                    "barrel full, valve open"),
    OVERHEATING(
                    WashingState::isOverHeating,
                    "temperature > 100°C"),
    CONCURRENCY_ERROR(
                    WashingState::concurrencyError,
                    "see explanation above");

    private final String explanation;
    private final Predicate<WashingState> condition;
    
    FailureMode(Predicate<WashingState> condition, String explanation) {
        this.explanation  = explanation;
        this.condition = condition;
    }

    /**
     * Returns a descriptive name of this failure mode, together with
     * additional information about necessary preconditions to trigger the
     * failure.
     * @param time  the current simulation time, in user-friendly format.
     * @return      see above.
     */
    String getDescription(String time) {
        // For example, "OVERHEATING (temperature > 100°C, at t=" followed by the time and ")",
        // using the underscore-free name from toString().
        return toString() + " (" + explanation + ", at t=" + time + ")";
    }
    
    /**
     * For each member of this enumeration, installs a listener on the given
     * {@link WashingState}. This listener invokes the {@link WashingState} 
     * method {@link WashingState#fail fail} as soon as the predicate of its
     * failure mode tests positive.
     */
    static void registerTriggers(WashingState state) {
        // Every constant gets its own listener. Each lambda captures its own loop variable, so it
        // tests only that mode's predicate and reports that mode.
        for (final FailureMode mode : FailureMode.values()) {
            state.when(() -> mode.condition.test(state), () -> state.fail(mode));
        }
    }

    @Override
    public String toString() {
        // Because of this replacement, valueOf(toString()) does not round-trip for names that
        // contain underscores.
        return super.toString().replace('_', ' ');
    }
}
