/*
 * Runs every inherited StationTest check on the Radio87555 screen, overriding nothing.
 */
package net.mivorio.dev278432.app444400;

/** Radio87555: see StationTest for what each station's test runs. */
public class Radio87555Test extends StationTest {
    public Radio87555Test() {
        super(Radio87555.class);
    }
}
