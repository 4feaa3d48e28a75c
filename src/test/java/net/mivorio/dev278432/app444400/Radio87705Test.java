/*
 * Runs every inherited StationTest check on the Radio87705 screen, overriding nothing.
 */
package net.mivorio.dev278432.app444400;

/** Radio87705: see StationTest for what each station's test runs. */
public class Radio87705Test extends StationTest {
    public Radio87705Test() {
        super(Radio87705.class);
    }
}
