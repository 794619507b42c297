/*
 * Single callback that takes a GUI event type with an untyped parameter.
 */
package led.gui;

public interface GuiEventSink
{
	void onGuiEvent(IGUIEventListener.IGUIEvenType type, Object param);
}
