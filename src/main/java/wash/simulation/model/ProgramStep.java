/*
 * Describes each washing program step as two lists of state checks: invariants, which must all
 * hold before the step can start and stay true while it runs, and exit conditions, which must hold
 * before the next step may begin. A private constructor adds the standard checks for washing,
 * water-free and idle steps, and the chained keep and leave calls add the rest. PROGRAMS builds
 * programs out of shared step objects, and RINSE appears several times in one program. A step also
 * supplies its temperature band, duration and relay-switching limit.
 */
package wash.simulation.model;

import java.util.Collection;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

public class ProgramStep {
    /** Whether the temperature is below, within or above the limit range. */
    public enum TemperatureRange { BELOW, IN_RANGE, ABOVE }
    
    /** The execution status of a program step. */
    public static enum Status { WAITING, ACTIVE, DONE, FAILED }
    
    /** A mnemonic identifying this program step. */
    private final String mnemonic;
    /**
     * Temperature band in °C, with lo = hi - 2; both are NO_HEATING (-1) when the step does not
     * heat.
     */
    private final int lo, hi;
    private final boolean isWashing;
    /** The intended duration of this step, in minutes. */
    private final int minutes;
    
    /**
     * Width of the band below hi: a 60°C wash gives lo 58 and hi 60.
     */
    private static final int TEMPERATURE_INTERVAL = 2;
    private static final int NO_HEATING = -1;
    
    /**
     * Pairs a predicate with the text that status reports and failure messages show when it does
     * not hold.
     */
    private record StateCheck(Predicate<WashingState> condition,
                              String message) {}
    
    // #########!!! Pre-defined steps !!!#########
    private static final ProgramStep
    PRE = wash("WASH 40°C", 20, 40),
    MAIN40 = wash("WASH 40°C", 30, 40),
    MAIN60 = wash("WASH 60°C", 30, 60),
    RINSE = wash("RINSE", 2, NO_HEATING),
    CENTRIFUGE = withoutWater("CENTRIFUGE", 5)
        .keep(WashingState::isSpinningFast, "barrel must spin fast")
        .keep(WashingState::isDraining, "drain pump must run during centrifuge")
        .leave(WashingState::isNotSpinning, "barrel must stop spinning")
        .leave(WashingState::allActuatorsIdle, "all machinery must be idle")
        .leave(WashingState::isUnlocked, "hatch must be unlocked"),
    DRAIN = withoutWater("DRAIN", 0)
        .keep(WashingState::isClosed, "hatch must be closed")
        .leave(WashingState::allActuatorsIdle, "all machinery must be idle")
        .leave(WashingState::isUnlocked, "hatch must be unlocked"),
    STOPPED = idle("STOPPED")
        .leave(WashingState::allActuatorsIdle, "all machinery must be idle");
    
    /** The pre-defined programs, indexed by program number: stopped,
     * 40°C wash, 60°C wash with pre-wash, and drain.
     */
    public static final ProgramStep[][] PROGRAMS = {
        {STOPPED},
        {MAIN40, RINSE, RINSE, RINSE, RINSE, RINSE, CENTRIFUGE},
        {PRE, MAIN60, RINSE, RINSE, RINSE, RINSE, RINSE, CENTRIFUGE},
        {DRAIN},
    };
    
    /**
     * Only tests the invariants. Unlike allInvariantsFulfilled, it reports nothing, and an empty
     * list gives true.
     */
    public boolean entryConditionsFulfilled(WashingState state) {
        return invariants.stream().allMatch(check -> check.condition.test(state));
    }
    
    /**
     * Checks every invariant of this step against the given state, reporting
     * each unfulfilled one as a program step failure.
     */
    public boolean allInvariantsFulfilled(WashingState state) {
        // Runs through the whole list instead of stopping at the first failure, so every broken
        // invariant gets its own programStepFailed report.
        boolean allFulfilled = true;
        for (final var check : invariants) {
            if (!check.condition.test(state)) {
                state.programStepFailed("Program failed in step :", 
                                        check.message + "!");
                allFulfilled = false;
            }
        }
        return allFulfilled;
    }
    
    /**
     * An empty list gives true, so a step with no exit conditions can be left as soon as its time
     * is up.
     */
    public boolean exitConditionsFulfilled(WashingState state) {
        return exitConditions.stream().allMatch(check -> check.condition.test(state));
    }
    
    public String[] getCurrentlyUnfulfilledInvariants(WashingState state) {
        return getUnfulfilledConditions(state, invariants);
    }

    public String[] getCurrentlyUnfulfilledExitConditions(WashingState state) {
        return getUnfulfilledConditions(state, exitConditions);
    }
    
    /**
     * Returns the messages of the failing checks in the order they were added; returns an empty
     * array when all checks hold.
     */
    private static String[] getUnfulfilledConditions(
            WashingState state, Collection<StateCheck> checks) {
        return checks.stream()
                .filter(check -> !check.condition.test(state))
                .map(check -> check.message)
                .toArray(String[]::new);
    }
    
    public TemperatureRange temperatureRange(double temperature) {
        // Steps that do not heat have no band and return null, and callers must handle that.
        if (lo < 0 || hi < 0) {
            return null;
        }
    	if (temperature < lo) {
    		return TemperatureRange.BELOW;
    	} else if (temperature < hi) {
    		return TemperatureRange.IN_RANGE;
    	} else {
    		return TemperatureRange.ABOVE;
    	}
    }
    
    /**
     * Returns the expected duration in milliseconds if this is a washing
     * step, and 0 otherwise.
     */
    public long washingMillis() {
        // Only washing steps count toward program progress: the 40°C program totals 30 + 5×2 = 40
        // minutes, and its 5-minute CENTRIFUGE is left out.
        return isWashing ? expectedMillis() : 0;
    }
    
    /**
     * @return the intended duration of this program step, in milliseconds.
     */
    public long expectedMillis() {
        // Computed in int and then widened, so 30 minutes gives 1,800,000 ms.
        return minutes * 60 * 1000;
    }
    
    public boolean usesHeating() {
        // RINSE is a washing step, but its hi is -1, so it gives false.
        return isWashing && lo > 0 && hi > 0;
    }
    
    public String toMnemonic() {
        return mnemonic;
    }
    
    public int relayIntervalLimit() {
        // Smallest allowed number of seconds between relay switches, which falls as the
        // temperature rises: hi 40 gives 4000/20 = 200, and hi 60 gives 4000/40 = 100. Steps
        // without a band give 0.
        return lo < 0 || hi < 0 ? 0 : 4_000 / (hi - 20);
    }
    
    @Override
    public String toString() {
        return minutes <= 0 ? mnemonic : mnemonic + " (" + minutes + " minutes)";
    }

    // #########!!! Constructors and fluent methods below !!!#########
    private final Collection<StateCheck> invariants = new CopyOnWriteArrayList<>();
    /**
     * Both lists are filled only while the step is built. Copy-on-write lists let the checks be
     * iterated without a lock, from whichever thread evaluates them.
     */
    private final Collection<StateCheck> exitConditions = new CopyOnWriteArrayList<>();

    /**
     * The parameter hi hides the field. requireEmpty decides whether leaving the step needs an
     * empty barrel.
     */
    private ProgramStep(String mnemonic, int minutes, boolean isWashing, 
                        boolean requireEmpty, int hi) {
        this.mnemonic = mnemonic;
		this.minutes = minutes;
        this.isWashing = isWashing;
        if (isWashing) {
            // Every washing step needs this check, heated or not, and RINSE has it too.
            keep(WashingState::isAboutHalfFull, "machine must be filled to about half with water");
            if (hi > 0) {
                lo = hi - TEMPERATURE_INTERVAL;
                this.hi = hi;
                // The lambdas read the hi and lo fields at test time. Both fields are set just
                // above, before these checks are added.
                keep(s -> s.temperatureIsBelow(this.hi),
                     String.format(Locale.US, "water too hot, clothes damaged: "
                         + "temperature must be < %d°C", this.hi));
                keep(s -> s.temperatureIsAbove(lo),
                     String.format(Locale.US, "water too cool: "
                         + "temperature must be >= %d°C", lo));
                // Only heated washes have to spin slowly and change direction; RINSE has neither
                // check.
                keep(WashingState::isSpinningSlowly, "barrel must spin slowly");
                keep(WashingState::isChangingSpinDirectionEveryMinute, "barrel must change direction every minute");
                
                // This check always returns true, so it never fails a step. It is used to watch
                // the relay each time the invariants are tested. If the measured interval is
                // non-negative, below the limit, and the relay is not yet damaged, the relay is
                // marked damaged once and a warning is given. At 60°C, for example, an interval of
                // 30 s is below the limit of 100 s.
                keep(state -> {
                    final int relayInterval = state.getRelayInterval();
                    final int relayIntervalLimit = relayIntervalLimit();
                    if (relayInterval >= 0 && relayInterval < relayIntervalLimit
                            && !state.isRelayDamaged()) {
                        state.setRelayDamaged();
                        state.warn("The heating relay has taken physical damage. "
                                + "It was switched on/off too frequently",
                                String.format(Locale.US, "(about every %d s, "
                                + "should be >= %d s at %d°C). The damaged "
                                + "relay is now", relayInterval,
                                relayIntervalLimit, this.hi),
                                "stuck in the HEATING ON position -- no matter "
                                + "what the control software requests!");
                    }
                    return true;
                }, "(error message unused)");
            } else {
                this.hi = NO_HEATING;
                lo = NO_HEATING;
            }
        } else {
            // Centrifuge, drain and stopped steps must keep heating off for the whole step.
            this.hi = NO_HEATING;
            lo = NO_HEATING;
            keep(Predicate.not(WashingState::isHeating), "heating must be off");
        }
        // STOPPED passes false, so its only exit condition is that all actuators are idle.
        if (requireEmpty) {
            leave(WashingState::isPracticallyEmpty, "barrel must be empty of water");
        }
    }

    /**
     * Every washing step also needs an empty barrel before the next step can begin.
     */
    private static ProgramStep wash(String mnemonic, int minutes, int hi) {
        return new ProgramStep(mnemonic, minutes, true, true, hi);
    }
    
    private static ProgramStep withoutWater(String mnemonic, int minutes) {
        return new ProgramStep(mnemonic, minutes, false, true, NO_HEATING);
    }
    
    private static ProgramStep idle(String mnemonic) {
        return new ProgramStep(mnemonic, 0, false, false, NO_HEATING);
    }
    
    /**
     * Returns this so calls can be chained. It is called only from the constructor and the step
     * definitions, and it changes step objects that all programs share.
     */
    private ProgramStep keep(Predicate<WashingState> condition, String message) {
        invariants.add(new StateCheck(condition, message));
        return this;
    }
    
    private ProgramStep leave(Predicate<WashingState> condition, String message) {
        exitConditions.add(new StateCheck(condition, message));
        return this;
    }
}
