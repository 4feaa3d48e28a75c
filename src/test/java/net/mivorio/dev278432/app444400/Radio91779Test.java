/*
 * Runs every inherited StationTest check on the Radio91779 screen, overriding nothing.
 */
package net.mivorio.dev278432.app444400;

/** Radio91779: see StationTest for what each station's test runs. */
public class Radio91779Test extends StationTest {
    public Radio91779Test() {
        super(Radio91779.class);
    }
}
