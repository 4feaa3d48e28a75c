/*
 * Runs every inherited StationTest check on the Radio87554 screen, overriding nothing.
 */
package net.mivorio.dev278432.app444400;

/** Radio87554: see StationTest for what each station's test runs. */
public class Radio87554Test extends StationTest {
    public Radio87554Test() {
        super(Radio87554.class);
    }
}
