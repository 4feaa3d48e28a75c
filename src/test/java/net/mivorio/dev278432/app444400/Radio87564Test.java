/*
 * Runs every inherited StationTest check on the Radio87564 screen, overriding nothing.
 */
package net.mivorio.dev278432.app444400;

/** Radio87564: see StationTest for what each station's test runs. */
public class Radio87564Test extends StationTest {
    public Radio87564Test() {
        super(Radio87564.class);
    }
}
