/*
 * Runs every inherited StationTest check on the Radio87552 screen, overriding nothing.
 */
package net.mivorio.dev278432.app444400;

/** Radio87552: see StationTest for what each station's test runs. */
public class Radio87552Test extends StationTest {
    public Radio87552Test() {
        super(Radio87552.class);
    }
}
