/*
 * Runs every inherited StationTest check on the Radio87563 screen, overriding nothing.
 */
package net.mivorio.dev278432.app444400;

/** Radio87563: see StationTest for what each station's test runs. */
public class Radio87563Test extends StationTest {
    public Radio87563Test() {
        super(Radio87563.class);
    }
}
