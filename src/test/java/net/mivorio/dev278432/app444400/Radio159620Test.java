/*
 * Runs every inherited StationTest check on the Radio159620 screen, overriding nothing.
 */
package net.mivorio.dev278432.app444400;

/** Radio159620: see StationTest for what each station's test runs. */
public class Radio159620Test extends StationTest {
    public Radio159620Test() {
        super(Radio159620.class);
    }
}
