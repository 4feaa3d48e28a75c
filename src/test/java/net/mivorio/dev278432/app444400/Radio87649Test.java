/*
 * Runs every inherited StationTest check on the Radio87649 screen, overriding nothing.
 */
package net.mivorio.dev278432.app444400;

/** Radio87649: see StationTest for what each station's test runs. */
public class Radio87649Test extends StationTest {
    public Radio87649Test() {
        super(Radio87649.class);
    }
}
