package wash.simulation.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import util.Observable;
import wash.io.WashingIO.Spin;

/**
 * The physics and state of the washing machine: water level, temperature,
 * barrel rotation, hatch, clothes, heating relay, program selection and
 * failures. The simulator's thread steps it with {@link #update}, and
 * simulated time runs {@link #speed} times faster than real time; only the
 * hatch moves in real time.
 * <p>
 * Every change is followed by a run of the state change listeners, which
 * is where the supervisor follows the program steps and where the failure
 * modes are detected. Listeners run one pass at a time, and never while
 * this object's lock is held, since they call into the supervisor.
 * </p>
 */
public class WashingState extends Observable {
    /** Simulated time runs this many times faster than real time. */
    public final int speed;

    /** Room temperature, which is also the temperature of the water let in. */
    private static final double ROOM_TEMPERATURE = 20;
    /** The water level at which the barrel is full. */
    private static final double FULL_LEVEL = 20;
    /** "About half full" means within this distance of half the full level. */
    private static final double HALF_LEVEL_TOLERANCE = 1;
    /** Below this level, the barrel counts as practically empty. */
    private static final double EMPTY_LEVEL = 0.5;
    /** Level units let in by the open valve, per simulated second. */
    private static final double FILL_RATE = 0.1;
    /** Level units removed by the drain pump, per simulated second. */
    private static final double DRAIN_RATE = 0.2;
    /**
     * Warming by the heater, in degrees per simulated second for one level unit of water. For
     * example, a half full barrel (10 units) warms by 0.05 degrees per second.
     */
    private static final double HEATING_RATE = 0.5;
    /** The part of the difference to room temperature that the water loses per second. */
    private static final double COOLING_RATE = 1.0 / 8000;
    private static final double BOILING_POINT = 100;
    /** Barrel revolutions per simulated second, when spinning slowly and fast. */
    private static final double SLOW_TURNS = 0.5;
    private static final double FAST_TURNS = 10;
    /** Turning in one direction for longer than a minute (with some grace) is too long. */
    private static final double MAX_SECONDS_PER_DIRECTION = 60 + 5;
    /**
     * Seconds for the hatch to open or close completely. This is real time at any speed, as for
     * the person at the machine, so the view always sees the hatch move.
     */
    private static final double HATCH_SECONDS = 1.5;
    /**
     * Clothes in water above their temperature limit shrink by this part per second and degree
     * above the limit.
     */
    private static final double DAMAGE_RATE = 1.0 / 6000;
    /** Temperature limits of the clothes: coloured ones (program 1) and white ones. */
    private static final int COLOURED_CLOTHES_LIMIT = 40;
    private static final int WHITE_CLOTHES_LIMIT = 60;

    /**
     * This is a lock of its own, not this object, so listener passes run one at a time while
     * getters and actuators stay available to other threads.
     */
    private final Object listenerLock = new Object();

    private long simulatedNanos = 0;
    private double level = 0;
    private double temperature = ROOM_TEMPERATURE;
    private boolean heating = false;
    private boolean filling = false;
    private boolean draining = false;
    private boolean locked = false;
    private Spin spin = Spin.IDLE;
    /** Simulated time at which the barrel began to turn slowly in its current direction. */
    private long directionSince = 0;
    private double angle = 0;
    /** 0 when closed, 1 when open. The machine starts open, ready to be loaded. */
    private double hatchOpenness = 1;
    private boolean hatchOpening = true;
    private final List<Runnable> onHatchOpen = new ArrayList<>();
    private double clothesDamage = 0;

    private boolean relayDamaged = false;
    /** Simulated time of the last switch-on of the heating relay, or -1. */
    private long lastRelaySwitchOn = -1;
    /** Simulated seconds between the last two switch-ons of the relay, or -1. */
    private int relayInterval = -1;

    private int currentProgram = 0;
    private boolean programRunning = false;
    /** The last button pressed and not yet handed to awaitButton, or -1. */
    private int pressedButton = -1;
    private Thread buttonWaiter = null;
    private boolean directControlsEnabled = true;

    private FailureMode failureMode = null;
    private String concurrencyError = null;

    public WashingState(int speed) {
        this.speed = speed;
        FailureMode.registerTriggers(this);
    }

    @Override
    public void runStateChangeListeners() {
        // Callers must not hold this object's lock here, since listeners call into the supervisor.
        synchronized (listenerLock) {
            super.runStateChangeListeners();
        }
    }

    /**
     * Advances the physics by the given real time, that is, by speed times as
     * much simulated time, and then runs the listeners.
     */
    public void update(long nanos) {
        // Hatch actions are collected under the lock and run after it, so an action may call back
        // into this object or the listeners.
        final List<Runnable> hatchActions = new ArrayList<>();
        synchronized (this) {
            // At speed 50, 20 ms of real time is 1 simulated second.
            final long simulated = nanos * speed;
            simulatedNanos += simulated;
            final double dt = simulated * 1e-9;

            if (filling) {
                // the water let in has room temperature, and mixes with the water there
                final double in = Math.min(FILL_RATE * dt, FULL_LEVEL - level);
                if (in > 0) {
                    temperature = (temperature * level + ROOM_TEMPERATURE * in) / (level + in);
                    level += in;
                }
            }
            if (draining) {
                // Draining never takes the level below 0.
                level = Math.max(0, level - DRAIN_RATE * dt);
            }
            // The temperature approaches the level at which heating and cooling balance; solved
            // exactly for this interval, so it stays stable for long intervals too.
            final double warming = isHeating() && hasWater() ? HEATING_RATE / level : 0;
            final double balance = ROOM_TEMPERATURE + warming / COOLING_RATE;
            // This is the exact solution of dT/dt = warming - COOLING_RATE * (T - 20) over dt.
            temperature = balance + (temperature - balance) * Math.exp(-COOLING_RATE * dt);

            // Every program but 1, including 0, uses the white clothes limit.
            final int limit = currentProgram == 1 ? COLOURED_CLOTHES_LIMIT : WHITE_CLOTHES_LIMIT;
            if (hasWater() && temperature > limit) {
                // Damage is capped at 1. Ten degrees over the limit for 60 s adds 0.1.
                clothesDamage = Math.min(1, clothesDamage + DAMAGE_RATE * (temperature - limit) * dt);
            }

            final double turns = switch (spin) {
            case LEFT -> -SLOW_TURNS;
            case RIGHT -> SLOW_TURNS;
            case FAST -> FAST_TURNS;
            default -> 0;
            };
            // Java's % keeps the sign of the dividend, so turning left gives angles in (-2π, 0].
            angle = (angle + 2 * Math.PI * turns * dt) % (2 * Math.PI);

            // The hatch uses real nanos, not simulated ones, so it takes 1.5 s at any speed.
            final double hatchStep = nanos * 1e-9 / HATCH_SECONDS;
            hatchOpenness = hatchOpening ? Math.min(1, hatchOpenness + hatchStep)
                                         : Math.max(0, hatchOpenness - hatchStep);
            if (hatchOpenness >= 1) {
                // The actions are taken out of the list, so each one runs only once.
                hatchActions.addAll(onHatchOpen);
                onHatchOpen.clear();
            }
        }
        hatchActions.forEach(Runnable::run);
        runStateChangeListeners();
    }

    // #########!!! Actuators !!!#########

    public void heat(boolean on) {
        synchronized (this) {
            // The interval counts only off-to-on switches; repeated heat(true) calls don't count.
            if (on && !heating) {
                if (lastRelaySwitchOn >= 0) {
                    // The interval is truncated to whole simulated seconds.
                    relayInterval = (int) ((simulatedNanos - lastRelaySwitchOn) / 1_000_000_000L);
                }
                lastRelaySwitchOn = simulatedNanos;
            }
            heating = on;
        }
        runStateChangeListeners();
    }

    public void fill(boolean on) {
        synchronized (this) {
            filling = on;
        }
        runStateChangeListeners();
    }

    public void drain(boolean on) {
        synchronized (this) {
            draining = on;
        }
        runStateChangeListeners();
    }

    public void lock(boolean locked) {
        synchronized (this) {
            this.locked = locked;
        }
        runStateChangeListeners();
    }

    public void setSpinMode(Spin spin) {
        synchronized (this) {
            // Only a switch into LEFT or RIGHT from another mode restarts the direction timer;
            // FAST and IDLE leave it as it was.
            if (spin != this.spin && (spin == Spin.LEFT || spin == Spin.RIGHT)) {
                directionSince = simulatedNanos;
            }
            this.spin = spin;
        }
        runStateChangeListeners();
    }

    /** Called when a control program takes over: the manual controls stop working. */
    public void disableDirectControls() {
        synchronized (this) {
            directControlsEnabled = false;
        }
        runStateChangeListeners();
    }

    public synchronized boolean areDirectControlsEnabled() {
        return directControlsEnabled;
    }

    // #########!!! Sensors and physical state !!!#########

    public synchronized double getWaterLevel() {
        return level;
    }

    public synchronized double getTemperature() {
        return temperature;
    }

    /** The barrel's angle, in radians. */
    public synchronized double getBarrelRotationAngle() {
        return angle;
    }

    /** How much the clothes have shrunk from hot water: 0 (not at all) to 1. */
    public synchronized double clothesDamage() {
        return clothesDamage;
    }

    /** 0 when the hatch is closed, 1 when it is open, and in between while it moves. */
    public synchronized double hatchOpenRatio() {
        return hatchOpenness;
    }

    public synchronized boolean hatchIsClosing() {
        return !hatchOpening && hatchOpenness > 0;
    }

    public synchronized void openHatch() {
        hatchOpening = true;
    }

    public synchronized void closeHatch() {
        hatchOpening = false;
    }

    /** Opens the hatch and runs the action once it is fully open. */
    public void openHatchAndThen(Runnable action) {
        synchronized (this) {
            hatchOpening = true;
            // An action is either queued here or run below, never both.
            if (hatchOpenness < 1) {
                onHatchOpen.add(action);
                return;
            }
        }
        // This runs on the calling thread, outside the lock.
        action.run();
    }

    // #########!!! Heating relay !!!#########

    /**
     * The simulated seconds between the last two times the heater was
     * switched on since {@link #resetRelay()}, or -1 before two switch-ons.
     */
    public synchronized int getRelayInterval() {
        return relayInterval;
    }

    public synchronized void resetRelay() {
        lastRelaySwitchOn = -1;
        relayInterval = -1;
    }

    public synchronized boolean isRelayDamaged() {
        return relayDamaged;
    }

    /** A damaged relay is stuck on: the heater heats whatever is requested. */
    public synchronized void setRelayDamaged() {
        relayDamaged = true;
    }

    // #########!!! Programs and buttons !!!#########

    public synchronized int getCurrentProgram() {
        return currentProgram;
    }

    /** Whether a selected program 1 to 3 has not yet finished. */
    public synchronized boolean isProgramRunning() {
        return programRunning;
    }

    public synchronized void markCurrentProgramAsFinished() {
        programRunning = false;
    }

    /**
     * Called when a program button is pressed: the program becomes the
     * current one, and the button is handed to {@link #awaitButton()}.
     * Selecting the program that has just finished again starts it anew, by
     * passing through program 0 so that the change is seen.
     */
    public void selectProgram(int program) {
        final boolean again;
        synchronized (this) {
            // Program 0 never counts as selected again.
            again = program != 0 && program == currentProgram;
            if (again) {
                currentProgram = 0;
            }
        }
        if (again) {
            // The listeners see program 0 in between, so they notice the restart.
            runStateChangeListeners();
        }
        synchronized (this) {
            currentProgram = program;
            if (program != 0) {
                programRunning = true;
            }
            // A press nobody has claimed yet is overwritten; only the latest one is kept.
            pressedButton = program;
            notifyAll();
        }
        runStateChangeListeners();
    }

    /**
     * Waits for a program button and returns its number. Only one thread
     * at a time may wait: a second one is a concurrency error.
     */
    public int awaitButton() throws InterruptedException {
        final boolean concurrent;
        synchronized (this) {
            // Only the first concurrency error is recorded, and it names the thread that was
            // already waiting.
            concurrent = buttonWaiter != null && concurrencyError == null;
            if (concurrent) {
                concurrencyError = "CONCURRENCY ERROR: thread \"" + Thread.currentThread().getName()
                        + "\" called awaitButton() while thread \"" + buttonWaiter.getName()
                        + "\" was already waiting for a button.\n"
                        + "  A button press is handed to only one of the waiting threads,"
                        + " so only one thread should wait for buttons.";
            }
        }
        if (concurrent) {
            // After the error is reported, the second thread still goes on to wait.
            runStateChangeListeners();
        }
        synchronized (this) {
            final Thread waiter = Thread.currentThread();
            // Only the first waiter is recorded, and only that thread clears it, also when
            // interrupted.
            if (buttonWaiter == null) {
                buttonWaiter = waiter;
            }
            try {
                while (pressedButton < 0) {
                    // The loop guards against spurious wakeups and against another waiter having
                    // taken the press.
                    wait();
                }
                final int button = pressedButton;
                pressedButton = -1;
                return button;
            } finally {
                if (buttonWaiter == waiter) {
                    buttonWaiter = null;
                }
            }
        }
    }

    // #########!!! Failures and messages !!!#########

    public synchronized FailureMode getFailureMode() {
        return failureMode;
    }

    /**
     * Records the failure, if it is the first one, and prints it with the
     * time. A concurrency error is printed after its explanation.
     */
    public void fail(FailureMode mode) {
        final String explanation;
        synchronized (this) {
            // Only the first failure is recorded and printed; later ones are dropped.
            if (failureMode != null) {
                return;
            }
            failureMode = mode;
            explanation = concurrencyError;
        }
        // The explanation was read under the lock, together with the failure mode.
        if (mode == FailureMode.CONCURRENCY_ERROR && explanation != null) {
            System.out.println(explanation);
        }
        System.out.println("*** FAILURE: " + mode.getDescription(getElapsedTime()));
    }

    /** Runs the action on the Swing thread when the machine fails in the given mode. */
    public void addErrorSwingListener(FailureMode mode, Runnable action) {
        addSwingBooleanListener(() -> getFailureMode() == mode, failed -> {
            if (failed) {
                action.run();
            }
        });
    }

    /** Prints a warning, one line for each string, with the time. */
    public void warn(String... lines) {
        print("WARNING: ", lines);
    }

    /** Prints why a program step failed, one line for each string, with the time. */
    public void programStepFailed(String... lines) {
        print("", lines);
    }

    private void print(String label, String... lines) {
        final String time = "[" + getElapsedTime() + "] ";
        // The lines must hold at least one string, or lines[0] throws.
        final StringBuilder builder = new StringBuilder(time).append(label).append(lines[0]);
        for (int i = 1; i < lines.length; i++) {
            // Continuation lines are indented to start under the first line's text.
            builder.append('\n').append(" ".repeat(time.length() + label.length())).append(lines[i]);
        }
        System.out.println(builder);
    }

    /** The simulated time since the start, as hours:minutes:seconds. */
    public synchronized String getElapsedTime() {
        // 3725 seconds gives "1:02:05". Locale.US fixes the digits used.
        final long seconds = simulatedNanos / 1_000_000_000L;
        return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    // #########!!! Conditions of steps and failure modes !!!#########

    private boolean hasWater() {
        // This method is not synchronized; callers must hold this object's lock, as every caller
        // here does.
        return level >= EMPTY_LEVEL;
    }

    public synchronized boolean isHeating() {
        // A damaged relay reports heating even while the heater is switched off.
        return heating || relayDamaged;
    }

    public synchronized boolean isDraining() {
        return draining;
    }

    public synchronized boolean isUnlocked() {
        return !locked;
    }

    public synchronized boolean isClosed() {
        return hatchOpenness <= 0;
    }

    public synchronized boolean isNotSpinning() {
        return spin == Spin.IDLE;
    }

    public synchronized boolean isSpinningSlowly() {
        return spin == Spin.LEFT || spin == Spin.RIGHT;
    }

    public synchronized boolean isSpinningFast() {
        return spin == Spin.FAST;
    }

    /** Spinning slowly, in a direction taken no more than a minute (and some grace) ago. */
    public synchronized boolean isChangingSpinDirectionEveryMinute() {
        // With the grace, a direction may last up to 65 simulated seconds. IDLE and FAST are
        // always false here.
        return isSpinningSlowly()
                && simulatedNanos - directionSince <= MAX_SECONDS_PER_DIRECTION * 1e9;
    }

    public synchronized boolean allActuatorsIdle() {
        return !isHeating() && !filling && !draining && spin == Spin.IDLE;
    }

    public synchronized boolean isAboutHalfFull() {
        // True for levels from 9 to 11.
        return Math.abs(level - FULL_LEVEL / 2) <= HALF_LEVEL_TOLERANCE;
    }

    public synchronized boolean isPracticallyEmpty() {
        return !hasWater();
    }

    /** The temperature is at least the given one. */
    public synchronized boolean temperatureIsAbove(int degrees) {
        // Despite the name, an equal temperature counts.
        return temperature >= degrees;
    }

    /** The temperature is lower than the given one. */
    public synchronized boolean temperatureIsBelow(int degrees) {
        return temperature < degrees;
    }

    public synchronized boolean isBoiling() {
        return temperature >= BOILING_POINT;
    }

    public synchronized boolean isOverHeating() {
        // Exactly 100 degrees is boiling but not overheating.
        return temperature > BOILING_POINT;
    }

    public synchronized boolean isUnlockedWithWaterAndFilling() {
        return !locked && hasWater() && filling;
    }

    public synchronized boolean isUnlockedWithWater() {
        return !locked && hasWater();
    }

    public synchronized boolean isUnlockedWithSpinningBarrel() {
        return !locked && spin != Spin.IDLE;
    }

    public synchronized boolean bothDrainingAndFilling() {
        return filling && draining;
    }

    public synchronized boolean isCentrifugingWithWater() {
        return spin == Spin.FAST && hasWater();
    }

    public synchronized boolean isOverfilling() {
        // Filling clamps the level at exactly FULL_LEVEL, so >= is what detects a full barrel.
        return filling && level >= FULL_LEVEL;
    }

    public synchronized boolean concurrencyError() {
        return concurrencyError != null;
    }
}
