/*
 * Runs every inherited StationTest check on the Radio262792 screen, overriding nothing.
 */
package net.mivorio.dev278432.app444400;

/** Radio262792: see StationTest for what each station's test runs. */
public class Radio262792Test extends StationTest {
    public Radio262792Test() {
        super(Radio262792.class);
    }
}
