/*
 * Supplies only the activity class; every test method is inherited unchanged.
 */
package net.mivorio.dev278432.app444400;

/** Radio130588: see StationTest for what each station's test runs. */
public class Radio130588Test extends StationTest {
    public Radio130588Test() {
        super(Radio130588.class);
    }
}
