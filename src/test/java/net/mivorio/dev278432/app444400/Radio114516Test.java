/*
 * Supplies only the activity class; every test method is inherited unchanged.
 */
package net.mivorio.dev278432.app444400;

/** Radio114516: see StationTest for what each station's test runs. */
public class Radio114516Test extends StationTest {
    public Radio114516Test() {
        super(Radio114516.class);
    }
}
