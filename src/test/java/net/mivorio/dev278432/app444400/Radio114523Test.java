/*
 * Supplies only the activity class; every test method is inherited unchanged.
 */
package net.mivorio.dev278432.app444400;

/** Radio114523: see StationTest for what each station's test runs. */
public class Radio114523Test extends StationTest {
    public Radio114523Test() {
        super(Radio114523.class);
    }
}
