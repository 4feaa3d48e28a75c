/*
 * Declares an empty final class with no fields, methods or behaviour.
 */
package net.mivorio.dev278432.app444400;

public final class EmptyStub {
}
