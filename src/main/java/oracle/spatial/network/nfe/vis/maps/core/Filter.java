/*
 * Defines a generic yes-or-no test on an element, with optional extra arguments.
 */
package oracle.spatial.network.nfe.vis.maps.core;

public interface Filter<E> 
{
	boolean accept(E element, Object... args);
}
