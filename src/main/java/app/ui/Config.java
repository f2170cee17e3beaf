/*
 * Holds one shared, mutable static integer whose starting value is -1.
 */
package app.ui;

public class Config {
public static int NOT_SET = -1;
}
