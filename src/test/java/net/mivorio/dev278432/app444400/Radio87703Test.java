/*
 * Runs every shared StationTest check on Radio87703, with nothing overridden here.
 */
package net.mivorio.dev278432.app444400;

/**
 * Radio87703, the first station joined whole: see StationTest for what each station's test runs.
 */
public class Radio87703Test extends StationTest {

    public Radio87703Test() {
        super(Radio87703.class);
    }
}
