/*
 * Runs every inherited StationTest check on the Radio157340 screen, overriding nothing.
 */
package net.mivorio.dev278432.app444400;

/** Radio157340: see StationTest for what each station's test runs. */
public class Radio157340Test extends StationTest {
    public Radio157340Test() {
        super(Radio157340.class);
    }
}
