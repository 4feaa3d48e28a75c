/*
 * Runs every inherited StationTest check on the Radio209745 screen, overriding nothing.
 */
package net.mivorio.dev278432.app444400;

/** Radio209745: see StationTest for what each station's test runs. */
public class Radio209745Test extends StationTest {
    public Radio209745Test() {
        super(Radio209745.class);
    }
}
