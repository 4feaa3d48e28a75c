/*
 * Runs every inherited StationTest check on the Radio87547 screen, overriding nothing.
 */
package net.mivorio.dev278432.app444400;

/** Radio87547: see StationTest for what each station's test runs. */
public class Radio87547Test extends StationTest {
    public Radio87547Test() {
        super(Radio87547.class);
    }
}
