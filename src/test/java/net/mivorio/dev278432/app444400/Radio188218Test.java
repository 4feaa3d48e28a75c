/*
 * Runs every inherited StationTest check on the Radio188218 screen, overriding nothing.
 */
package net.mivorio.dev278432.app444400;

/** Radio188218: see StationTest for what each station's test runs. */
public class Radio188218Test extends StationTest {
    public Radio188218Test() {
        super(Radio188218.class);
    }
}
