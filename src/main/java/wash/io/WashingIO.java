package wash.io;

/**
 * The washing machine as a control program sees it: the actuators (heater,
 * water valve, drain pump, hatch lock and barrel motor), the program buttons
 * and the two sensors (water level and temperature). Every method may be
 * called from any thread.
 */
public interface WashingIO {

    /** The modes of the barrel motor. */
    enum Spin {
        /** The barrel stands still. */
        IDLE,
        /** Slow turning to the left, for washing and rinsing. */
        LEFT,
        /** Slow turning to the right, for washing and rinsing. */
        RIGHT,
        /** Fast turning, for centrifuging. */
        FAST
    }

    /**
     * Switches the heater on or off. The heater only warms the water when
     * there is water in the barrel.
     */
    void heat(boolean on);

    /** Opens (true) or closes (false) the water inlet valve. */
    void fill(boolean on);

    /** Starts (true) or stops (false) the drain pump. */
    void drain(boolean on);

    /**
     * Locks (true) or unlocks (false) the hatch. The first call also takes
     * the machine over from the manual controls in the window.
     */
    void lock(boolean locked);

    /** Sets the mode of the barrel motor. */
    void setSpinMode(Spin spin);

    /**
     * Waits until a program button (0 to 3) is pressed and returns its
     * number. A button pressed while nobody waited is returned at once.
     */
    int awaitButton() throws InterruptedException;

    /** The water level: 0 when empty, 20 when the barrel is full. */
    double getWaterLevel();

    /** The water temperature, in degrees Celsius. */
    double getTemperature();
}
