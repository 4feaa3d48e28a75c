/*
 * Runs every inherited StationTest check on the Radio87565 screen, overriding nothing.
 */
package net.mivorio.dev278432.app444400;

/** Radio87565: see StationTest for what each station's test runs. */
public class Radio87565Test extends StationTest {
    public Radio87565Test() {
        super(Radio87565.class);
    }
}
