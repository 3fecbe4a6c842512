package wash.simulation.model;

import java.util.Locale;
import java.util.stream.Stream;

/**
 * This class supervises the execution of the washing program steps against
 * the given {@link WashingState}.
 */
public class WashingSupervisor {
    private static final int COLOR_WASH_TEMP = 40;
    private static final int WHITE_WASH_TEMP = 60;

    private final WashingState state;
    private ProgramStep[] currentProgram;
    private int currentProgramId;
    private int step;
    private ProgramStep.Status stepStatus;
    /** PROGRESS REPORT: Total program length and time left. */
    private long totalWashingMillis = 0;
    private long washingMillisRemaining = 0;
    /** PROGRESS REPORT: Overall percentage. */
    private int progress = 0;
    /** A "started" time stamp of the current step. */
    private long activationTime;
    /**
     * This is 40 for program 1 and 60 for every other program, including the stop and drain
     * programs.
     */
    private int maxTempForCurrentProgram;
    
    public WashingSupervisor(WashingState state) {
        this.state = state;
        
        // Initialise program
        onNewProgramSelected(state, 0);
        
        // Subscribe to events.
        state.addOnIntChangeListener(state::getCurrentProgram, 
                                     i -> onNewProgramSelected(state, i));
        // These listeners are registered after the initial program selection, so that first
        // selection does not trigger them.
        state.when(state::isBoiling, () -> 
                state.warn("Water is boiling!"));
        // The program ends on completion, on any failure mode, or when the current step has
        // failed, since progress is -1 only for FAILED.
        state.when(() -> programCompleted()  ||
                         state.getFailureMode() != null  ||
                         getProgressWithinStep() < 0,
                   state::markCurrentProgramAsFinished);
        state.when(this::currentStepIsReadyToStart, 
                   () -> onCurrentStepReadyToStart(state));
        state.when(this::currentStepIsFailing, 
                   () -> onCurrentStepFailed(state));
        state.when(this::currentStepIsDone, 
                   () -> onCurrentStepDone(state));
    }

    /**
     * Returns whether the current temperature is below, within, or above the
     * limit band of the step currently being executed.
     */
    public ProgramStep.TemperatureRange temperatureRange() {
        // The temperature is read before taking the lock, so the lock is not held while calling
        // into the state.
        double temperature = state.getTemperature();
        synchronized(this) {
            ProgramStep.TemperatureRange range = currentStep().temperatureRange(temperature);
            // A step without a band is judged against the program's maximum. For example, in
            // program 1 a reading of 40°C is ABOVE.
            if (range == null) {
                return temperature >= maxTempForCurrentProgram
                        ? ProgramStep.TemperatureRange.ABOVE : ProgramStep.TemperatureRange.BELOW;
            } else {
                return range;
            }
        }
    }
    
    /**
     * The program can only be marked as completed if the current state is the
     * "done" state of the last step of the currently executed program.
     */
    public boolean programCompleted() {
        final int currentProgram = state.getCurrentProgram();
        synchronized(this) {
            // This also requires that the most recent program selection has already been applied
            // here.
            return currentProgram == currentProgramId  &&
                step == this.currentProgram.length - 1  &&  currentStepIsDone();
        }
    }
    
    /** For clients wanting to inspect the program currently in execution. */
    public synchronized ProgramStep[] getCurrentProgram() {
        return currentProgram;
    }
    
    public synchronized int getCurrentStep() {
        return step;
    }
    
    public synchronized String getCurrentStepName() {
        return step >= 0 && step < currentProgram.length
            ? currentProgram[step].toMnemonic() : "--";
    }
    
    /**
     * PROGRESS REPORT: returns the percentage of the currently executed step
     * that is complete. If the current step has failed, this method returns
     * the value "-1".
     */
    public synchronized int getProgressWithinStep() {
        switch (stepStatus) {
        case WAITING:
            return 0;
        case ACTIVE: case DONE:
            final long expectedMillis = expectedMillis();
            // For example, 9 minutes into a 30-minute step gives 30. A step of zero length reports
            // 100.
            if (!enoughTimeHasPassed() && expectedMillis != 0) {
                return (int) Math.min(
                        100 * elapsedMillis() / expectedMillis, 100);
            }
            return 100;
        default:
            return -1;
        }
    }

    /**
     * PROGRESS REPORT: returns the percentage of the program that is complete.
     */
    public synchronized int getWashingProgress() {
        // WAITING or FAILED uses only the remaining time. ACTIVE also subtracts the time spent in
        // the step, and DONE keeps the last value. For example, program 1 has 40 washing minutes,
        // so 10 minutes into MAIN40 gives 100 - 75 = 25%. Programs with no washing time never
        // change the value.
        if (totalWashingMillis != 0 && stepStatus != ProgramStep.Status.ACTIVE
                                    && stepStatus != ProgramStep.Status.DONE) {
            progress = 100 - Math.max(0, (int) (100 * washingMillisRemaining
                                                / totalWashingMillis));
        } else if (totalWashingMillis != 0 && stepStatus != ProgramStep.Status.DONE) {
            progress = 100 - Math.max(0, (int) (100 * (washingMillisRemaining - elapsedMillis())
                                                / totalWashingMillis));
        }
        return progress;
    }
    
    public synchronized String getStatusReport() {
        final StringBuilder builder = new StringBuilder("[")
                .append(state.getElapsedTime())
                .append("]: step ")
                .append(currentStep().toString());
        String[] unfulfilled = null;
        switch (stepStatus) {
        case WAITING:
            builder.append(" is WAITING");
            unfulfilled = currentStep().getCurrentlyUnfulfilledInvariants(state);
            break;
        case ACTIVE:
            if (getProgressWithinStep() < 100) {
                builder.append(" is ").append(stepStatus);
                break;  // otherwise, fall through to the "DONE" case
            }
        case DONE:
            builder.append(" has COMPLETED");
            // After the last step, pending exit conditions are not listed.
            if (!programCompleted()) {
                unfulfilled = currentStep().getCurrentlyUnfulfilledExitConditions(state);
                if (unfulfilled.length > 0) {
                    builder.append(", but next step cannot begin");
                }
            }
            break;
        case FAILED:
            builder.append(" has FAILED (see previous message)");
            break;
        }
        // Display the conditions which are not (yet) fulfilled
        // (whether we are waiting for step start or exit conditions)
        if (unfulfilled != null  &&  unfulfilled.length > 0) {
            builder.append(" because:");
            for (String message : unfulfilled) {
                builder.append("\n  ").append(message);
            }
        } else if (stepStatus != ProgramStep.Status.FAILED) {
            final long elapsedMillis = elapsedMillis();
            final long minutes = elapsedMillis / 60_000;
            // For example, 125000 ms prints as 2:05.
            final long seconds = elapsedMillis / 1000 % 60;
            builder.append(String.format(
                    Locale.US, " (%d:%02d, %d%%)",
                    minutes, seconds, getProgressWithinStep()));
        }
        return builder.toString();
    }
    
    // #########!!! Solvers below !!!#########
    private boolean currentStepIsReadyToStart() {
        synchronized(this) {
            // Only a WAITING step can be ready to start; one that has started is not started again.
            if (stepStatus != ProgramStep.Status.WAITING) {
                return false;
            }
        }
        return currentStep().entryConditionsFulfilled(state);
    }
    
    private boolean currentStepIsFailing() {
        synchronized(this) {
            // Invariants are enforced only while the step is active and its duration has not yet
            // elapsed. After that, only exit conditions matter.
            if ((stepStatus != ProgramStep.Status.ACTIVE 
                    && stepStatus != ProgramStep.Status.DONE)
                || enoughTimeHasPassed()) {
                return false;
            }
        }
        return !currentStep().allInvariantsFulfilled(state);
    }
    
    public boolean currentStepIsDone() {
        synchronized(this) {
            if ((stepStatus != ProgramStep.Status.ACTIVE 
                    && stepStatus != ProgramStep.Status.DONE)
                || !enoughTimeHasPassed()) {
                return false;
            }
        }
        return currentStep().exitConditionsFulfilled(state);
    }
    
    // #########!!! State changes handled below !!!#########
    private void onNewProgramSelected(WashingState state, int currentProgramId) {
        synchronized(this) {
            this.currentProgramId = currentProgramId;
            maxTempForCurrentProgram = currentProgramId == 1 
                    ? COLOR_WASH_TEMP : WHITE_WASH_TEMP;
            // The program id indexes PROGRAMS directly, so an id outside 0..3 throws
            // ArrayIndexOutOfBoundsException.
            currentProgram = ProgramStep.PROGRAMS[currentProgramId];
            // For example, program 2 gives 20 + 30 + 5 × 2 = 60 washing minutes, or 3_600_000 ms.
            totalWashingMillis = washingMillisRemaining = Stream.of(currentProgram)
                                          .mapToLong(ProgramStep::washingMillis)
                                          .sum();
            step = 0;
        }
        onNewStepSelected(state);
    }
    
    private void onCurrentStepDone(WashingState state) {
        state.runStateChangeListeners();  // last check!
        synchronized (this) {
            stepStatus = ProgramStep.Status.DONE;
            // Clamped so that the remaining time never goes negative.
            washingMillisRemaining = Math.max(0, washingMillisRemaining - currentStep().washingMillis());
        }
        state.resetRelay();
        // The last step stays DONE, and its index is not advanced.
        synchronized (this) {
            if (step >= currentProgram.length - 1) {
                return;
            }
            step++;
        }
        onNewStepSelected(state);
    }
    
    private void onNewStepSelected(WashingState state) {
        synchronized (this) {
            stepStatus = ProgramStep.Status.WAITING;
        }
        state.runStateChangeListeners();  // initial check!
        if (currentStepIsReadyToStart()) {
            onCurrentStepReadyToStart(state);
        }
    }
    
    private void onCurrentStepReadyToStart(WashingState state) {
        synchronized (this) {
            stepStatus = ProgramStep.Status.ACTIVE;
            // This is wall-clock time. elapsedMillis() scales the difference by the simulation
            // speed.
            activationTime = System.currentTimeMillis();
        }
        state.resetRelay();
        // A step can fail or complete at the moment it is activated. For example, DRAIN lasts 0
        // minutes, so it completes at once if its exit conditions already hold, and completion
        // chains on to the next step.
        if (currentStepIsFailing()) {
            onCurrentStepFailed(state);
        } else if (currentStepIsDone()) {
            onCurrentStepDone(state);
        }
    }
    
    private void onCurrentStepFailed(WashingState state) {
        synchronized(this) {
            stepStatus = ProgramStep.Status.FAILED;
        }
        state.runStateChangeListeners();
    }

    // #########!!! Internal helper methods below !!!#########
    private boolean enoughTimeHasPassed() {
        // This is always true for zero-length steps.
        if (elapsedMillis() >= expectedMillis()) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * @return the intended duration of the current program step, in
     * milliseconds.
     */
    private long expectedMillis() {
        return currentStep().expectedMillis();
    }
    
    /**
     * The simulation time elapsed since this program step became active, in
     * milliseconds (real time scaled by the simulation speed), capped at the
     * expected duration of the step.
     */
    private long elapsedMillis() {
        // For example, at speed 10, 60 s of real time counts as 600_000 ms. The cap keeps the
        // step's progress at or below 100%.
        return Math.min((System.currentTimeMillis() - activationTime) 
                            * state.speed,
                        expectedMillis());
    }
    
    /**
     * Throws ArrayIndexOutOfBoundsException if step lies outside the current program.
     */
    private synchronized ProgramStep currentStep() {
        return currentProgram[step];
    }
}
