/*
 * Runs every inherited StationTest check on the Radio87701 screen, overriding nothing.
 */
package net.mivorio.dev278432.app444400;

/** Radio87701: see StationTest for what each station's test runs. */
public class Radio87701Test extends StationTest {
    public Radio87701Test() {
        super(Radio87701.class);
    }
}
