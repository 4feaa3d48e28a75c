/*
 * Runs every inherited StationTest check on the Radio87569 screen, overriding nothing.
 */
package net.mivorio.dev278432.app444400;

/** Radio87569: see StationTest for what each station's test runs. */
public class Radio87569Test extends StationTest {
    public Radio87569Test() {
        super(Radio87569.class);
    }
}
