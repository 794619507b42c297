/*
 * Checked exception for XML parse and structure errors, carrying only a message.
 */
package led.xml;

public class LedXmlException extends Exception
{
    private static final long serialVersionUID = 1L;
    public LedXmlException(String cause) {
        super(cause);
    }
}
