/*
 * A no-argument factory returning Object; lazy values are built from it.
 */
package app.functional;

public interface Producer {
    Object invoke();
}
