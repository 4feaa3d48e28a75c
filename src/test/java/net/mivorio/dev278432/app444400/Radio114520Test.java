/*
 * Supplies only the activity class; every test method is inherited unchanged.
 */
package net.mivorio.dev278432.app444400;

/** Radio114520: see StationTest for what each station's test runs. */
public class Radio114520Test extends StationTest {
    public Radio114520Test() {
        super(Radio114520.class);
    }
}
