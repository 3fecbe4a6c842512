/*
 * Wires a simulated washing machine together: one shared state, a supervisor that checks program
 * steps against that state, and a view built through SwingAccess that reads both. The physics
 * thread and every call on the returned WashingIO act on the same state object. The constructor
 * only builds these parts, and nothing advances until startSimulation starts the physics thread.
 */
package wash.simulation;

import java.util.concurrent.TimeUnit;

import util.ThreadUtil;
import util.ui.GraphicsAcceleration;
import util.ui.SwingAccess;

import wash.io.WashingIO;
import wash.simulation.model.WashingState;
import wash.simulation.model.WashingSupervisor;
import wash.simulation.view.WashingView;

/**
 * This class runs a separate thread ("washing-physics") that repeatedly
 * invokes {@link WashingState#update} with the elapsed nanoseconds, and
 * opens a Swing view of the machine. Control software accesses the
 * simulated machine through the {@link WashingIO} returned by
 * {@link #startSimulation()}.
 */
public class WashingSimulator {
    /**
     * Created with the simulator but started only in startSimulation, so the state stays frozen
     * until then; Thread.start allows one start per thread.
     */
    private final Thread simulationThread
            = new Thread(this::runSimulation, "washing-physics");
    
    private final WashingState state;
    private final WashingSupervisor supervisor;
    private final WashingView view;
    
    public WashingSimulator(int speed) {
        state = new WashingState(speed);
        supervisor = new WashingSupervisor(state);
        // The view gets the same state and supervisor that the physics thread and the control
        // software use, and its refresh timer is started as it is built.
        view = SwingAccess.getConfined(
                () -> new WashingView(state, supervisor).startRefreshTimer());
    }

    public WashingIO startSimulation() {
        simulationThread.start();
        return io;
    }
    
    private final WashingIO io = new WashingIO() {
        @Override
        public void heat(boolean on) {
            state.heat(on);
        }

        @Override
        public void fill(boolean on) {
            state.fill(on);
        }

        @Override
        public void drain(boolean on) {
            state.drain(on);
        }

        @Override
        public void lock(boolean locked) {
            // Each lock call, whether locking or unlocking, first calls disableDirectControls and
            // only then changes the lock.
            state.disableDirectControls();
            state.lock(locked);
        }

        @Override
        public void setSpinMode(Spin spin) {
            state.setSpinMode(spin);
        }

        @Override
        public int awaitButton() throws InterruptedException {
            return state.awaitButton();
        }

        @Override
        public double getWaterLevel() {
            return state.getWaterLevel();
        }

        @Override
        public double getTemperature() {
            return state.getTemperature();
        }

        @Override
        public String toString() {
            // Printing the IO object therefore shows the supervisor's current step report instead
            // of an object identity.
            return supervisor.getStatusReport();
        }
    };
    
    static {
        GraphicsAcceleration.enable();
    }
    
    private void runSimulation() {
        // 50 ms per tick, shortened by the simulation speed
        final int sleepNanos = 50_000_000 / state.speed;
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        
        long lastTime = System.nanoTime();
        while (true) {
            // Sleeps through interrupts, so this loop never ends by interruption.
            ThreadUtil.sleepUninterruptibly(sleepNanos, TimeUnit.NANOSECONDS);
            long currentTime = System.nanoTime();
            // Passes the measured gap, not sleepNanos, so any oversleep or scheduling delay still
            // reaches the state as elapsed time.
            state.update(currentTime - lastTime);
            lastTime = currentTime;
        }
    }
}
