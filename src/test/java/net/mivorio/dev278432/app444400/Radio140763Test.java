/*
 * Supplies only the activity class; every test method is inherited unchanged.
 */
package net.mivorio.dev278432.app444400;

/** Radio140763: see StationTest for what each station's test runs. */
public class Radio140763Test extends StationTest {
    public Radio140763Test() {
        super(Radio140763.class);
    }
}
