/*
 * Runs every inherited StationTest check on the Radio87546 screen, overriding nothing.
 */
package net.mivorio.dev278432.app444400;

/** Radio87546: see StationTest for what each station's test runs. */
public class Radio87546Test extends StationTest {
    public Radio87546Test() {
        super(Radio87546.class);
    }
}
