/*
 * Runs every inherited StationTest check on the Radio87568 screen, overriding nothing.
 */
package net.mivorio.dev278432.app444400;

/** Radio87568: see StationTest for what each station's test runs. */
public class Radio87568Test extends StationTest {
    public Radio87568Test() {
        super(Radio87568.class);
    }
}
