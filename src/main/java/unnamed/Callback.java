/*
 * Two callbacks: one receives a Vector of items, the other a RequestMessage.
 */
package unnamed;

import java.util.Vector;

public abstract interface Callback
{
	public abstract void onItemsChanged(Vector items);

	public abstract void onEvent(RequestMessage message);
}
