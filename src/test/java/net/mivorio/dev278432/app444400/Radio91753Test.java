/*
 * Runs every inherited StationTest check on the Radio91753 screen, overriding nothing.
 */
package net.mivorio.dev278432.app444400;

/** Radio91753: see StationTest for what each station's test runs. */
public class Radio91753Test extends StationTest {
    public Radio91753Test() {
        super(Radio91753.class);
    }
}
