/*
 * Supplies only the activity class; every test method is inherited unchanged.
 */
package net.mivorio.dev278432.app444400;

/** Radio114518: see StationTest for what each station's test runs. */
public class Radio114518Test extends StationTest {
    public Radio114518Test() {
        super(Radio114518.class);
    }
}
