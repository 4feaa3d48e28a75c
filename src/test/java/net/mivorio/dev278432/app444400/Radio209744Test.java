/*
 * Runs every inherited StationTest check on the Radio209744 screen, overriding nothing.
 */
package net.mivorio.dev278432.app444400;

/** Radio209744: see StationTest for what each station's test runs. */
public class Radio209744Test extends StationTest {
    public Radio209744Test() {
        super(Radio209744.class);
    }
}
