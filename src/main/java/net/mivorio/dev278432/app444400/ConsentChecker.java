/*
 * Holds one static query with a fixed answer; the private constructor keeps the class from being
 * instantiated.
 */
package net.mivorio.dev278432.app444400;

/**
 * Whether the user consented to personalised ads. No consent form is part of this build, so no
 * consent is ever given: ads are requested non-personalised.
 */
public final class ConsentChecker {

    private ConsentChecker() {
    }

    public static boolean isConsentGiven() {
        return false;
    }
}
