/*
 * Declares an empty public final class with no members or behaviour.
 */
package cat.xoriguer.soci;

public final class LlocReceptor$$ExternalSyntheticBackport0 {}
