/*
 * Supplies only the activity class; every test method is inherited unchanged.
 */
package net.mivorio.dev278432.app444400;

/** Radio100625: see StationTest for what each station's test runs. */
public class Radio100625Test extends StationTest {
    public Radio100625Test() {
        super(Radio100625.class);
    }
}
