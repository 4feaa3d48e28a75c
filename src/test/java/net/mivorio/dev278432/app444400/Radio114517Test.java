/*
 * Supplies only the activity class; every test method is inherited unchanged.
 */
package net.mivorio.dev278432.app444400;

/** Radio114517: see StationTest for what each station's test runs. */
public class Radio114517Test extends StationTest {
    public Radio114517Test() {
        super(Radio114517.class);
    }
}
