/*
 * Runs every inherited StationTest check on the Radio87559 screen, overriding nothing.
 */
package net.mivorio.dev278432.app444400;

/** Radio87559: see StationTest for what each station's test runs. */
public class Radio87559Test extends StationTest {
    public Radio87559Test() {
        super(Radio87559.class);
    }
}
