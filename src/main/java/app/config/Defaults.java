/*
 * Holds a fixed default size of 100 and a changeable static copy starting there.
 */
package app.config;

public class Defaults {

    public final static int DEFAULT_SIZE = 100;

    public static int defaultSize = DEFAULT_SIZE;

}
