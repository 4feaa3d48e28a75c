/*
 * Supplies only the activity class; every test method is inherited unchanged.
 */
package net.mivorio.dev278432.app444400;

/** Radio140764: see StationTest for what each station's test runs. */
public class Radio140764Test extends StationTest {
    public Radio140764Test() {
        super(Radio140764.class);
    }
}
