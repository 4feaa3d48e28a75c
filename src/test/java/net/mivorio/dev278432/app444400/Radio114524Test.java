/*
 * Supplies only the activity class; every test method is inherited unchanged.
 */
package net.mivorio.dev278432.app444400;

/** Radio114524: see StationTest for what each station's test runs. */
public class Radio114524Test extends StationTest {
    public Radio114524Test() {
        super(Radio114524.class);
    }
}
