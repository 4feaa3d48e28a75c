/*
 * Runs every inherited StationTest check on the Radio87706 screen, overriding nothing.
 */
package net.mivorio.dev278432.app444400;

/** Radio87706: see StationTest for what each station's test runs. */
public class Radio87706Test extends StationTest {
    public Radio87706Test() {
        super(Radio87706.class);
    }
}
