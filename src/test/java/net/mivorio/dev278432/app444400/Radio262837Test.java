/*
 * Runs every inherited StationTest check on the Radio262837 screen, overriding nothing.
 */
package net.mivorio.dev278432.app444400;

/** Radio262837: see StationTest for what each station's test runs. */
public class Radio262837Test extends StationTest {
    public Radio262837Test() {
        super(Radio262837.class);
    }
}
