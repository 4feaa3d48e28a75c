/*
 * initialize does nothing, so calling it at start-up has no effect.
 */
package net.mivorio.dev278432.app444400;

/**
 * Start-up of optional features (push notifications). None is part of this build.
 */
final class FeatureInitializer {

    private FeatureInitializer() {
    }

    static void initialize(MivorioApplication app) {
    }
}
