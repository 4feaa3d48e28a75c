/*
 * Runs every inherited StationTest check on the Radio87558 screen, overriding nothing.
 */
package net.mivorio.dev278432.app444400;

/** Radio87558: see StationTest for what each station's test runs. */
public class Radio87558Test extends StationTest {
    public Radio87558Test() {
        super(Radio87558.class);
    }
}
