/*
 * Runs every inherited StationTest check on the Radio262791 screen, overriding nothing.
 */
package net.mivorio.dev278432.app444400;

/** Radio262791: see StationTest for what each station's test runs. */
public class Radio262791Test extends StationTest {
    public Radio262791Test() {
        super(Radio262791.class);
    }
}
