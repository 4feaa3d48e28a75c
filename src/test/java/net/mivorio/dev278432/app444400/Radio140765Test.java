/*
 * Runs every inherited StationTest check on the Radio140765 screen, overriding nothing.
 */
package net.mivorio.dev278432.app444400;

/** Radio140765: see StationTest for what each station's test runs. */
public class Radio140765Test extends StationTest {
    public Radio140765Test() {
        super(Radio140765.class);
    }
}
