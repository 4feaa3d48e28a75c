/*
 * Runs every inherited StationTest check on the Radio87710 screen, overriding nothing.
 */
package net.mivorio.dev278432.app444400;

/** Radio87710: see StationTest for what each station's test runs. */
public class Radio87710Test extends StationTest {
    public Radio87710Test() {
        super(Radio87710.class);
    }
}
