/*
 * Instance that exposes a LedData through getData2.
 */
package led.core;

public interface LedDataSource extends Instance {

	LedData getData2();

}
