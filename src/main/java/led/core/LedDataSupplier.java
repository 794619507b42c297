/*
 * Instance that exposes a LedData through getData3.
 */
package led.core;

public interface LedDataSupplier extends Instance {

	LedData getData3();

}
