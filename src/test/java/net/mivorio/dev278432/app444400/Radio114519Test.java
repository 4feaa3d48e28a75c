/*
 * Supplies only the activity class; every test method is inherited unchanged.
 */
package net.mivorio.dev278432.app444400;

/** Radio114519: see StationTest for what each station's test runs. */
public class Radio114519Test extends StationTest {
    public Radio114519Test() {
        super(Radio114519.class);
    }
}
