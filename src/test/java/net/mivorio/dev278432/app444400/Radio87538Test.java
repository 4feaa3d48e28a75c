/*
 * Runs every inherited StationTest check on the Radio87538 screen, overriding nothing.
 */
package net.mivorio.dev278432.app444400;

/** Radio87538: see StationTest for what each station's test runs. */
public class Radio87538Test extends StationTest {
    public Radio87538Test() {
        super(Radio87538.class);
    }
}
