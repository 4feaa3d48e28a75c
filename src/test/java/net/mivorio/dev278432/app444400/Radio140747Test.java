/*
 * Supplies only the activity class; every test method is inherited unchanged.
 */
package net.mivorio.dev278432.app444400;

/** Radio140747: see StationTest for what each station's test runs. */
public class Radio140747Test extends StationTest {
    public Radio140747Test() {
        super(Radio140747.class);
    }
}
