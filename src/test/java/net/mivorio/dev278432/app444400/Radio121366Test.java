/*
 * Supplies only the activity class; every test method is inherited unchanged.
 */
package net.mivorio.dev278432.app444400;

/** Radio121366: see StationTest for what each station's test runs. */
public class Radio121366Test extends StationTest {
    public Radio121366Test() {
        super(Radio121366.class);
    }
}
