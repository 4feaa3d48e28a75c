/*
 * Supplies only the activity class; every test method is inherited unchanged.
 */
package net.mivorio.dev278432.app444400;

/** Radio140757: see StationTest for what each station's test runs. */
public class Radio140757Test extends StationTest {
    public Radio140757Test() {
        super(Radio140757.class);
    }
}
