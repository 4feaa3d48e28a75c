/*
 * Runs every inherited StationTest check on the Radio87545 screen, overriding nothing.
 */
package net.mivorio.dev278432.app444400;

/** Radio87545: see StationTest for what each station's test runs. */
public class Radio87545Test extends StationTest {
    public Radio87545Test() {
        super(Radio87545.class);
    }
}
