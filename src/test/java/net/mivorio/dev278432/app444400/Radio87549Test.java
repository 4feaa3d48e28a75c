/*
 * Runs every inherited StationTest check on the Radio87549 screen, overriding nothing.
 */
package net.mivorio.dev278432.app444400;

/** Radio87549: see StationTest for what each station's test runs. */
public class Radio87549Test extends StationTest {
    public Radio87549Test() {
        super(Radio87549.class);
    }
}
