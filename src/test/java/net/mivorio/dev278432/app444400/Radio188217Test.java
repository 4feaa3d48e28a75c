/*
 * Runs every inherited StationTest check on the Radio188217 screen, overriding nothing.
 */
package net.mivorio.dev278432.app444400;

/** Radio188217: see StationTest for what each station's test runs. */
public class Radio188217Test extends StationTest {
    public Radio188217Test() {
        super(Radio188217.class);
    }
}
