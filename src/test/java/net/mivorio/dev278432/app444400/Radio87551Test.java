/*
 * Runs every inherited StationTest check on the Radio87551 screen, overriding nothing.
 */
package net.mivorio.dev278432.app444400;

/** Radio87551: see StationTest for what each station's test runs. */
public class Radio87551Test extends StationTest {
    public Radio87551Test() {
        super(Radio87551.class);
    }
}
