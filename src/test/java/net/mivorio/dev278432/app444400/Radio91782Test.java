/*
 * Runs every inherited StationTest check on the Radio91782 screen, overriding nothing.
 */
package net.mivorio.dev278432.app444400;

/** Radio91782: see StationTest for what each station's test runs. */
public class Radio91782Test extends StationTest {
    public Radio91782Test() {
        super(Radio91782.class);
    }
}
