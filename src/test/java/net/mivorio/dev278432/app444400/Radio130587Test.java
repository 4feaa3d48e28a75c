/*
 * Supplies only the activity class; every test method is inherited unchanged.
 */
package net.mivorio.dev278432.app444400;

/** Radio130587: see StationTest for what each station's test runs. */
public class Radio130587Test extends StationTest {
    public Radio130587Test() {
        super(Radio130587.class);
    }
}
