/*
 * Declares an empty final class that carries no fields or behavior.
 */
package asia.jigong.jiying.data;

public final class StateStore$$ExternalSyntheticBackport0 {
}
