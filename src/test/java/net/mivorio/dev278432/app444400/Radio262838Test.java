/*
 * Runs every inherited StationTest check on the Radio262838 screen, overriding nothing.
 */
package net.mivorio.dev278432.app444400;

/** Radio262838: see StationTest for what each station's test runs. */
public class Radio262838Test extends StationTest {
    public Radio262838Test() {
        super(Radio262838.class);
    }
}
