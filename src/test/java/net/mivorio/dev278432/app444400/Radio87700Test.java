/*
 * Runs every inherited StationTest check on the Radio87700 screen, overriding nothing.
 */
package net.mivorio.dev278432.app444400;

/** Radio87700: see StationTest for what each station's test runs. */
public class Radio87700Test extends StationTest {
    public Radio87700Test() {
        super(Radio87700.class);
    }
}
