/*
 * Runs every inherited StationTest check on the Radio157343 screen, overriding nothing.
 */
package net.mivorio.dev278432.app444400;

/** Radio157343: see StationTest for what each station's test runs. */
public class Radio157343Test extends StationTest {
    public Radio157343Test() {
        super(Radio157343.class);
    }
}
