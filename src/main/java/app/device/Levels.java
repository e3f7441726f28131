/*
 * Three ascending level values, 40, 80 and 120, spaced 40 apart.
 */
package app.device;

public class Levels {

    public final static int LEVEL_LOW  = 40;
    public final static int LEVEL_MID  = 80;
    public final static int LEVEL_HIGH = 120;
}
