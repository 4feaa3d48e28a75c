/*
 * Supplies only the activity class; every test method is inherited unchanged.
 */
package net.mivorio.dev278432.app444400;

/** Radio121364: see StationTest for what each station's test runs. */
public class Radio121364Test extends StationTest {
    public Radio121364Test() {
        super(Radio121364.class);
    }
}
