/*
 * Runs every inherited StationTest check on the Radio91783 screen, overriding nothing.
 */
package net.mivorio.dev278432.app444400;

/** Radio91783: see StationTest for what each station's test runs. */
public class Radio91783Test extends StationTest {
    public Radio91783Test() {
        super(Radio91783.class);
    }
}
