package unnamed;

/**
 * A monk. state is its direction (the row of monje.png); type 2 is dying until deathTime, then dead.
 */
public final class Enemy {
    public int x;
    public int y;
    public int state;
    public int type;
    public boolean dead;
    /**
     * Time on the canvas's level clock (currentTime), not system time.
     */
    public long deathTime;
}
