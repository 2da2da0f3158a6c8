/*
 * Contract for stored collections that report how many entries they hold.
 */
package unnamed;

public interface Storable
{
	public int getCount();
}
