/*
 * Runs every inherited StationTest check on the Radio91781 screen, overriding nothing.
 */
package net.mivorio.dev278432.app444400;

/** Radio91781: see StationTest for what each station's test runs. */
public class Radio91781Test extends StationTest {
    public Radio91781Test() {
        super(Radio91781.class);
    }
}
