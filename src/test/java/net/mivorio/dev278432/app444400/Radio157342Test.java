/*
 * Runs every inherited StationTest check on the Radio157342 screen, overriding nothing.
 */
package net.mivorio.dev278432.app444400;

/** Radio157342: see StationTest for what each station's test runs. */
public class Radio157342Test extends StationTest {
    public Radio157342Test() {
        super(Radio157342.class);
    }
}
