/*
 * Runs every inherited StationTest check on the Radio209739 screen, overriding nothing.
 */
package net.mivorio.dev278432.app444400;

/** Radio209739: see StationTest for what each station's test runs. */
public class Radio209739Test extends StationTest {
    public Radio209739Test() {
        super(Radio209739.class);
    }
}
