/*
 * Runs every inherited StationTest check on the Radio87699 screen, overriding nothing.
 */
package net.mivorio.dev278432.app444400;

/** Radio87699: see StationTest for what each station's test runs. */
public class Radio87699Test extends StationTest {
    public Radio87699Test() {
        super(Radio87699.class);
    }
}
