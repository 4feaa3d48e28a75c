/*
 * Supplies only the activity class; every test method is inherited unchanged.
 */
package net.mivorio.dev278432.app444400;

/** Radio140762: see StationTest for what each station's test runs. */
public class Radio140762Test extends StationTest {
    public Radio140762Test() {
        super(Radio140762.class);
    }
}
