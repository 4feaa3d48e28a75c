/*
 * Runs every inherited StationTest check on the Radio262836 screen, overriding nothing.
 */
package net.mivorio.dev278432.app444400;

/** Radio262836: see StationTest for what each station's test runs. */
public class Radio262836Test extends StationTest {
    public Radio262836Test() {
        super(Radio262836.class);
    }
}
