/*
 * Runs every inherited StationTest check on the Radio140766 screen, overriding nothing.
 */
package net.mivorio.dev278432.app444400;

/** Radio140766: see StationTest for what each station's test runs. */
public class Radio140766Test extends StationTest {
    public Radio140766Test() {
        super(Radio140766.class);
    }
}
