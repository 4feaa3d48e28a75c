/*
 * Runs every inherited StationTest check on the Radio87544 screen, overriding nothing.
 */
package net.mivorio.dev278432.app444400;

/** Radio87544: see StationTest for what each station's test runs. */
public class Radio87544Test extends StationTest {
    public Radio87544Test() {
        super(Radio87544.class);
    }
}
