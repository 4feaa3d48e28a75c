/*
 * Runs every inherited StationTest check on the Radio87556 screen, overriding nothing.
 */
package net.mivorio.dev278432.app444400;

/** Radio87556: see StationTest for what each station's test runs. */
public class Radio87556Test extends StationTest {
    public Radio87556Test() {
        super(Radio87556.class);
    }
}
