/*
 * Runs every inherited StationTest check on the Radio87557 screen, overriding nothing.
 */
package net.mivorio.dev278432.app444400;

/** Radio87557: see StationTest for what each station's test runs. */
public class Radio87557Test extends StationTest {
    public Radio87557Test() {
        super(Radio87557.class);
    }
}
